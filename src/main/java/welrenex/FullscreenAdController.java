package welrenex;

/**
 * Controller of a loaded Fullscreen ad: takes the presenter's listener (compile-only).
 */
public interface FullscreenAdController {

	void setListener(FullscreenAdEvents.FullscreenAdListener listener);
}
