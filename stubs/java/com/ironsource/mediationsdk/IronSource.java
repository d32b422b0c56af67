package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the IronSource SDK's IronSource: a load fills when init gave a non-empty app key
 * (and, demand-only, the instance id is non-empty), else fails; show uses the ad up and reports
 * opened, rewarded (videos), then closed, or show-failed when nothing is loaded. Callbacks are
 * posted to the main looper and go to the listener set at that time.
 */
public class IronSource {
	public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

	private static volatile String appKey;
	/** Loaded ads: "IS", "RV", or "IS:"/"RV:" + instance id for demand-only. */
	private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<>());
	private static volatile InterstitialListener isListener;
	private static volatile RewardedVideoListener rvListener;
	private static volatile ISDemandOnlyInterstitialListener dIsListener;
	private static volatile ISDemandOnlyRewardedVideoListener dRvListener;

	public static void init(Activity activity, String key, AD_UNIT... units) {
		appKey = key;
	}

	public static void initISDemandOnly(Activity activity, String key, AD_UNIT... units) {
		appKey = key;
	}

	public static void setConsent(boolean consent) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void setInterstitialListener(InterstitialListener l) {
		isListener = l;
	}

	public static void loadInterstitial() {
		IronSourceError e = loadError(false, null);
		post(() -> {
			if (e == null) {
				loaded.add("IS");
				isListener.onInterstitialAdReady();
			} else {
				isListener.onInterstitialAdLoadFailed(e);
			}
		});
	}

	public static boolean isInterstitialReady() {
		return loaded.contains("IS");
	}

	public static void showInterstitial() {
		if (!loaded.remove("IS")) {
			post(() -> isListener.onInterstitialAdShowFailed(noAd()));
			return;
		}
		post(() -> isListener.onInterstitialAdOpened());
		post(() -> isListener.onInterstitialAdClosed());
	}

	public static void setRewardedVideoListener(RewardedVideoListener l) {
		rvListener = l;
	}

	public static void loadRewardedVideo() {
		IronSourceError e = loadError(false, null);
		post(() -> {
			if (e == null) {
				loaded.add("RV");
			}
			rvListener.onRewardedVideoAvailabilityChanged(e == null);
		});
	}

	public static boolean isRewardedVideoAvailable() {
		return loaded.contains("RV");
	}

	public static void showRewardedVideo() {
		if (!loaded.remove("RV")) {
			post(() -> rvListener.onRewardedVideoAdShowFailed(noAd()));
			return;
		}
		post(() -> rvListener.onRewardedVideoAdOpened());
		post(() -> rvListener.onRewardedVideoAdRewarded(new Placement()));
		post(() -> rvListener.onRewardedVideoAdClosed());
	}

	public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener l) {
		dIsListener = l;
	}

	public static void loadISDemandOnlyInterstitial(String id) {
		IronSourceError e = loadError(true, id);
		post(() -> {
			if (e == null) {
				loaded.add("IS:" + id);
				dIsListener.onInterstitialAdReady(id);
			} else {
				dIsListener.onInterstitialAdLoadFailed(id, e);
			}
		});
	}

	public static boolean isISDemandOnlyInterstitialReady(String id) {
		return loaded.contains("IS:" + id);
	}

	public static void showISDemandOnlyInterstitial(String id) {
		if (!loaded.remove("IS:" + id)) {
			post(() -> dIsListener.onInterstitialAdShowFailed(id, noAd()));
			return;
		}
		post(() -> dIsListener.onInterstitialAdOpened(id));
		post(() -> dIsListener.onInterstitialAdClosed(id));
	}

	public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener l) {
		dRvListener = l;
	}

	public static void loadISDemandOnlyRewardedVideo(String id) {
		IronSourceError e = loadError(true, id);
		post(() -> {
			if (e == null) {
				loaded.add("RV:" + id);
				dRvListener.onRewardedVideoAdLoadSuccess(id);
			} else {
				dRvListener.onRewardedVideoAdLoadFailed(id, e);
			}
		});
	}

	public static boolean isISDemandOnlyRewardedVideoAvailable(String id) {
		return loaded.contains("RV:" + id);
	}

	public static void showISDemandOnlyRewardedVideo(String id) {
		if (!loaded.remove("RV:" + id)) {
			post(() -> dRvListener.onRewardedVideoAdShowFailed(id, noAd()));
			return;
		}
		post(() -> dRvListener.onRewardedVideoAdOpened(id));
		post(() -> dRvListener.onRewardedVideoAdRewarded(id));
		post(() -> dRvListener.onRewardedVideoAdClosed(id));
	}

	private static IronSourceError loadError(boolean demandOnly, String id) {
		if (appKey == null || appKey.isEmpty()) {
			return new IronSourceError(1, "no app key: call init first");
		}
		return demandOnly && (id == null || id.isEmpty()) ? new IronSourceError(1, "empty instance id") : null;
	}

	private static IronSourceError noAd() {
		return new IronSourceError(2, "no ad loaded");
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
