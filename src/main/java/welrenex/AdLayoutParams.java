package welrenex;

/**
 * Marker for the layout parameters of an ad view.
 */
public interface AdLayoutParams {
}
