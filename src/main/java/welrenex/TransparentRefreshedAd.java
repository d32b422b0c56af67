package welrenex;

/**
 * Marks a loaded ad whose host activity must stay see-through.
 */
public interface TransparentRefreshedAd {
}
