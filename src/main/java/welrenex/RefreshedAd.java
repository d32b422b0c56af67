/*
 * A loaded ad response with its view, callbacks, properties, listener and expiry rule.
 */
package welrenex;

public interface RefreshedAd extends AdResponse {

	LoadedParams getLoadedParams();
	
	boolean expires();
	
	AdView adView();
	
	PropertyStates getPropertyStates();

	AdListener getListener();
}
