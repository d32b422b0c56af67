package welrenex;

/**
 * Controller of a loaded HyprMX ad: takes the presenter's listener.
 */
public interface HyprMXAdController {

	void setListener(HyprMXAdEvents.HyprMXAdListener listener);
}
