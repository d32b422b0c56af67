package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Unity Ads SDK's UnityAds: initialize with a non-empty game id makes a video ready
 * (reported under that id), an empty one fails; show consumes it and reports start, then finish.
 * Callbacks are posted to the main looper and go to the listener set last.
 */
public class UnityAds {
	public enum FinishState { ERROR, SKIPPED, COMPLETED }

	public enum UnityAdsError { INITIALIZE_FAILED }

	private static volatile IUnityAdsListener listener;
	private static volatile String placement;
	private static volatile boolean ready;

	public static void initialize(Activity activity, String gameId, IUnityAdsListener l) {
		listener = l;
		post(() -> {
			if (gameId == null || gameId.isEmpty()) {
				listener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "game id is empty");
				return;
			}
			placement = gameId;
			ready = true;
			listener.onUnityAdsReady(gameId);
		});
	}

	public static void setListener(IUnityAdsListener l) {
		listener = l;
	}

	public static boolean isReady() {
		return ready;
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void show(Activity activity) {
		final boolean shown = ready;
		final String id = placement;
		ready = false;
		if (shown) {
			post(() -> listener.onUnityAdsStart(id));
		}
		post(() -> listener.onUnityAdsFinish(id, shown ? FinishState.COMPLETED : FinishState.ERROR));
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
