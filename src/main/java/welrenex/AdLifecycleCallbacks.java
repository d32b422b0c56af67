/*
 * Receives display, impression and dismissal events for an ad type.
 */
package welrenex;

public interface AdLifecycleCallbacks {

	void onDisplay(final AdType adType);

	void onImpression(final AdType adType);
	
	void onDismiss(final AdType adType);
	
}
