package welrenex;

/**
 * Marks an ad's image.
 */
public interface AdImage {
}
