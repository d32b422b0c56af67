/*
 * Holds what TapjoyLoader produces for a ready interstitial: load time, impression callback, view
 * holder, params, listener and the callback that shows the ad. getLoadedParams passes on the load
 * time and forwards only impressions to the callback; dismiss and display do nothing. adParams and
 * PropertyStates each get their own copy of the caller's map, so later changes to that map do not
 * reach this ad.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * A loaded Tapjoy ad: show runs the callback built in TapjoyLoader, which shows its TapjoyInterstitial.
 */
public class TapjoyLoadedAd implements RefreshedAd {
	private final long loadTime;
	private final AdCallback<Void, AdType> impressionCallback;
	private final AdView adView;
	private final PropertyStates propertyStates;
	private final Map<String, String> adParams;
	private final AdListener listener;
	private final AdCallback<Void, Activity> showCallback;
	private final TapjoyInterstitial controller;

	public TapjoyLoadedAd(long loadTime, AdCallback<Void, AdType> impressionCallback, AdView adView,
			Map<String, String> adParams, AdListener listener, AdCallback<Void, Activity> showCallback,
			TapjoyInterstitial controller) {
		this.loadTime = loadTime;
		this.impressionCallback = impressionCallback;
		this.adView = adView;
		// Separate copies keep anything PropertyStates does to its map from changing what expires
		// reads.
		this.propertyStates = new PropertyStates(new HashMap<>(adParams));
		this.adParams = new HashMap<>(adParams);
		this.listener = listener;
		this.showCallback = showCallback;
		this.controller = controller;
	}

	@Override
	public LoadedParams getLoadedParams() {
		return new LoadedParams(loadTime, new AdLifecycleCallbacks() {
			@Override
			public void onImpression(AdType adType) {
				impressionCallback.call(adType);
			}

			@Override
			public void onDismiss(AdType adType) {
			}

			@Override
			public void onDisplay(AdType adType) {
			}
		});
	}

	@Override
	public boolean expires() {
		// Only the presence of the key counts, not its value: params with NOT_EXPIRING_AD=false
		// still give false here.
		return !adParams.containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public AdView adView() {
		return adView;
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}

	@Override
	public AdListener getListener() {
		return listener;
	}

	public TapjoyInterstitial getController() {
		return controller;
	}

	public void show(Activity activity) {
		// In TapjoyLoader this callback calls show on the TapjoyInterstitial with this activity.
		showCallback.call(activity);
	}
}
