/*
 * load() posts success for a placement id above zero, else a NO_FILL failure; no other listener
 * method is ever called.
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the InMobi SDK's InMobiNative: load() posts success for a positive placement id,
 * otherwise a NO_FILL failure. It holds no assets.
 */
public class InMobiNative {
	/** Native ad events. */
	public interface NativeAdListener {
		void onAdLoadSucceeded(InMobiNative ad);
		void onAdLoadFailed(InMobiNative ad, InMobiAdRequestStatus status);
		void onAdFullScreenDismissed(InMobiNative ad);
		void onAdFullScreenWillDisplay(InMobiNative ad);
		void onAdFullScreenDisplayed(InMobiNative ad);
		void onUserWillLeaveApplication(InMobiNative ad);
		void onAdImpressed(InMobiNative ad);
		void onAdClicked(InMobiNative ad);
		void onMediaPlaybackComplete(InMobiNative ad);
		void onAdStatusChanged(InMobiNative ad);
		void onUserSkippedMedia(InMobiNative ad);
	}

	private final long placementId;
	private final NativeAdListener listener;

	public InMobiNative(Context context, long placementId, NativeAdListener listener) {
		this.placementId = placementId;
		this.listener = listener;
	}

	public void load() {
		final InMobiAdRequestStatus status = InMobiAdRequestStatus.of(placementId);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_ERROR) listener.onAdLoadSucceeded(this);
			else listener.onAdLoadFailed(this, status);
		});
	}
}
