package welrenex;

/**
 * Controller of a loaded Fallback ad: takes the presenter's listener (compile-only).
 */
public interface FallbackAdController {

	void setListener(FallbackAdEvents.FallbackAdListener listener);
}
