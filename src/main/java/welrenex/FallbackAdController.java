package welrenex;

/**
 * Controller of a loaded Fallback ad: takes the presenter's listener.
 */
public interface FallbackAdController {

	void setListener(FallbackAdEvents.FallbackAdListener listener);
}
