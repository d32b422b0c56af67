package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the InMobi SDK's InMobiInterstitial: load() fills a positive placement id (received,
 * then load succeeded) or fails with NO_FILL; show() reports will display, displayed, reward action
 * completed, then dismissed. All callbacks are posted to the main looper.
 */
public class InMobiInterstitial {
	/** Interstitial load and show events. */
	public interface InterstitialAdListener2 {
		void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);
		void onAdReceived(InMobiInterstitial ad);
		void onAdLoadSucceeded(InMobiInterstitial ad);
		void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);
		void onAdDisplayFailed(InMobiInterstitial ad);
		void onAdWillDisplay(InMobiInterstitial ad);
		void onAdDisplayed(InMobiInterstitial ad);
		void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);
		void onAdDismissed(InMobiInterstitial ad);
		void onUserLeftApplication(InMobiInterstitial ad);
	}

	private final long placementId;
	private final InterstitialAdListener2 listener;

	public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
		this.placementId = placementId;
		this.listener = listener;
	}

	public void setExtras(Map<String, String> extras) {}

	public void load() {
		InMobiAdRequestStatus status = InMobiAdRequestStatus.of(placementId);
		Handler h = new Handler(Looper.getMainLooper());
		if (status.getStatusCode() != InMobiAdRequestStatus.StatusCode.NO_ERROR) {
			h.post(() -> listener.onAdLoadFailed(this, status));
			return;
		}
		h.post(() -> listener.onAdReceived(this));
		h.post(() -> listener.onAdLoadSucceeded(this));
	}

	public void show() {
		Handler h = new Handler(Looper.getMainLooper());
		h.post(() -> listener.onAdWillDisplay(this));
		h.post(() -> listener.onAdDisplayed(this));
		h.post(() -> listener.onAdRewardActionCompleted(this, new HashMap<Object, Object>()));
		h.post(() -> listener.onAdDismissed(this));
	}
}
