package welrenex;

/**
 * Controller of a loaded Fullscreen ad: takes the presenter's listener.
 */
public interface FullscreenAdController {

	void setListener(FullscreenAdEvents.FullscreenAdListener listener);
}
