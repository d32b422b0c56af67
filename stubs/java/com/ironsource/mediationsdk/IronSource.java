/*
 * Mediation and demand-only calls share one set of loaded keys: load judges the app key and
 * instance id when called and posts the outcome; show removes the key and posts its events in
 * order, so a second show without a new load fails.
 */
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
import java.util.function.Consumer;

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
	private static volatile ISDemandOnlyInterstitialListener demandOnlyIsListener;
	private static volatile ISDemandOnlyRewardedVideoListener demandOnlyRvListener;

	public static void init(Activity activity, String key, AD_UNIT... units) {
		appKey = key;
	}

	public static void initISDemandOnly(Activity activity, String key, AD_UNIT... units) {
		appKey = key;
	}

	/**
	 * Consent and the lifecycle hooks below are ignored in this stub.
	 */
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
		load("IS", loadError(false, null), () -> isListener.onInterstitialAdReady(),
				e -> isListener.onInterstitialAdLoadFailed(e));
	}

	public static boolean isInterstitialReady() {
		return loaded.contains("IS");
	}

	public static void showInterstitial() {
		show("IS", e -> isListener.onInterstitialAdShowFailed(e),
				() -> isListener.onInterstitialAdOpened(),
				() -> isListener.onInterstitialAdClosed());
	}

	public static void setRewardedVideoListener(RewardedVideoListener l) {
		rvListener = l;
	}

	public static void loadRewardedVideo() {
		load("RV", loadError(false, null), () -> rvListener.onRewardedVideoAvailabilityChanged(true),
				e -> rvListener.onRewardedVideoAvailabilityChanged(false));
	}

	public static boolean isRewardedVideoAvailable() {
		return loaded.contains("RV");
	}

	public static void showRewardedVideo() {
		show("RV", e -> rvListener.onRewardedVideoAdShowFailed(e),
				() -> rvListener.onRewardedVideoAdOpened(),
				() -> rvListener.onRewardedVideoAdRewarded(new Placement()),
				() -> rvListener.onRewardedVideoAdClosed());
	}

	public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener l) {
		demandOnlyIsListener = l;
	}

	public static void loadISDemandOnlyInterstitial(String id) {
		load("IS:" + id, loadError(true, id), () -> demandOnlyIsListener.onInterstitialAdReady(id),
				e -> demandOnlyIsListener.onInterstitialAdLoadFailed(id, e));
	}

	public static boolean isISDemandOnlyInterstitialReady(String id) {
		return loaded.contains("IS:" + id);
	}

	public static void showISDemandOnlyInterstitial(String id) {
		show("IS:" + id, e -> demandOnlyIsListener.onInterstitialAdShowFailed(id, e),
				() -> demandOnlyIsListener.onInterstitialAdOpened(id),
				() -> demandOnlyIsListener.onInterstitialAdClosed(id));
	}

	public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener l) {
		demandOnlyRvListener = l;
	}

	public static void loadISDemandOnlyRewardedVideo(String id) {
		load("RV:" + id, loadError(true, id), () -> demandOnlyRvListener.onRewardedVideoAdLoadSuccess(id),
				e -> demandOnlyRvListener.onRewardedVideoAdLoadFailed(id, e));
	}

	public static boolean isISDemandOnlyRewardedVideoAvailable(String id) {
		return loaded.contains("RV:" + id);
	}

	public static void showISDemandOnlyRewardedVideo(String id) {
		show("RV:" + id, e -> demandOnlyRvListener.onRewardedVideoAdShowFailed(id, e),
				() -> demandOnlyRvListener.onRewardedVideoAdOpened(id),
				() -> demandOnlyRvListener.onRewardedVideoAdRewarded(id),
				() -> demandOnlyRvListener.onRewardedVideoAdClosed(id));
	}

	/** Posts ready (after marking the unit loaded) when error is null, else failed. */
	private static void load(String unit, IronSourceError error, Runnable ready, Consumer<IronSourceError> failed) {
		post(() -> {
			if (error == null) {
				loaded.add(unit);
				ready.run();
			} else {
				failed.accept(error);
			}
		});
	}

	/** Uses the loaded unit up and posts its events in order, or posts showFailed when none is loaded. */
	private static void show(String unit, Consumer<IronSourceError> showFailed, Runnable... events) {
		// remove both checks and uses up the ad, so isInterstitialReady is false right after
		// showInterstitial, before any event runs.
		if (!loaded.remove(unit)) {
			post(() -> showFailed.accept(noAd()));
			return;
		}
		for (Runnable event : events) {
			post(event);
		}
	}

	/**
	 * Evaluated when load is called, not when its post runs: loadInterstitial before init fails
	 * even if init follows before the callback.
	 */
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
