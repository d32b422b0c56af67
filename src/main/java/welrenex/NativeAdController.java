package welrenex;

/**
 * Takes the listener for a native ad's show events.
 */
public interface NativeAdController {

	void setListener(NativeAdEvents.NativeAdListener listener);

}
