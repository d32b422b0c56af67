package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AdColony SDK's AdColony: configure keeps the app id; an interstitial request fills
 * when an app id is configured and the zone id is non-empty, otherwise it is not filled. The answer
 * is posted to the main looper.
 */
public final class AdColony {
	private static volatile String appId;

	private AdColony() {}

	public static boolean configure(Activity activity, String appId, String... zoneIds) {
		AdColony.appId = appId;
		return appId != null && !appId.isEmpty();
	}

	public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
		return configure(activity, appId, zoneIds);
	}

	public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
		final boolean fill = appId != null && !appId.isEmpty() && zoneId != null && !zoneId.isEmpty();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (fill) listener.onRequestFilled(new AdColonyInterstitial(listener));
			else listener.onRequestNotFilled(new AdColonyZone(zoneId));
		});
		return true;
	}

	public static boolean removeRewardListener() {
		return true;
	}
}
