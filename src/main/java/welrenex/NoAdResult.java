package welrenex;

/**
 * A load that ended without an ad.
 */
public class NoAdResult extends AdError {
}
