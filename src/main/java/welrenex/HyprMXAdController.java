package welrenex;

/**
 * Controller of a loaded HyprMX ad: takes the presenter's listener (compile-only).
 */
public interface HyprMXAdController {

	void setListener(HyprMXAdEvents.HyprMXAdListener listener);
}
