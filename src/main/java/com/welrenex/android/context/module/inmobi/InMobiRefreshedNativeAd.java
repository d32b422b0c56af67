/*
 * Wraps an InMobi native ad so the waterfall can treat it like any other refreshed ad. It returns
 * the given view and listener unchanged, and it builds lifecycle callbacks that forward only
 * impressions. Expiry and property states both come from private copies of the params.
 */
package com.welrenex.android.context.module.inmobi;

import com.inmobi.ads.InMobiNative;

import java.util.HashMap;
import java.util.Map;

import welrenex.AdCallback;
import welrenex.AdLifecycleCallbacks;
import welrenex.AdListener;
import welrenex.AdType;
import welrenex.AdView;
import welrenex.RefreshedAd;
import welrenex.LoadedParams;
import welrenex.PropertyStates;

/**
 * A loaded InMobi native ad: its container view, a copy of its params and the native object.
 */
public class InMobiRefreshedNativeAd implements RefreshedAd {

	private final long timestamp;
	private final AdCallback<Void, AdType> onImpression;
	private final AdView view;
	private final Map<String, String> params;
	private final PropertyStates propertyStates;
	private final AdListener listener;
	private final InMobiNative ad;

	public InMobiRefreshedNativeAd(long timestamp, AdCallback<Void, AdType> onImpression, AdView view,
			Map<String, String> params, AdListener listener, InMobiNative ad) {
		this.timestamp = timestamp;
		this.onImpression = onImpression;
		this.view = view;
		// This is its own copy, so later changes to the caller's map cannot change what expires()
		// reports.
		this.params = new HashMap<String, String>(params);
		// This is a second copy, separate from params, so whatever PropertyStates does with its
		// map cannot affect expires().
		this.propertyStates = new PropertyStates(new HashMap<String, String>(params));
		this.listener = listener;
		this.ad = ad;
	}

	@Override
	public AdListener getListener() {
		return listener;
	}

	@Override
	public LoadedParams getLoadedParams() {
		// A new LoadedParams is made on each call, but all share this timestamp and impression
		// callback; display and dismiss do nothing.
		return new LoadedParams(timestamp, new AdLifecycleCallbacks() {

			@Override
			public void onDisplay(AdType type) {
			}

			@Override
			public void onImpression(AdType type) {
				onImpression.call(type);
			}

			@Override
			public void onDismiss(AdType type) {
			}
		});
	}

	@Override
	public boolean expires() {
		// Only the key's presence counts, so "NOT_EXPIRING_AD" with any value makes the ad
		// non-expiring.
		return !params.containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public AdView adView() {
		return view;
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}

}
