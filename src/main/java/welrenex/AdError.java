package welrenex;

/**
 * Base of a load's results (loaded, skipped, no ad); not a Throwable.
 */
public class AdError {
}
