/*
 * Pairs an ad's load time with the lifecycle callbacks to run as the ad is displayed, seen and
 * dismissed.
 */
package welrenex;

public class LoadedParams {

	private final AdLifecycleCallbacks callbacks;
	private final long loadTime;
	
	public LoadedParams(long loadTime, AdLifecycleCallbacks callbacks) {

		this.callbacks = callbacks;
		this.loadTime = loadTime;
		
	}
	
	public AdLifecycleCallbacks getCallbacks() {

		return callbacks;
			
	}
	
}
