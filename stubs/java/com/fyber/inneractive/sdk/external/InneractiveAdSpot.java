package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Fyber SDK's InneractiveAdSpot: holds one unit controller. requestAd posts success
 * (and the spot becomes ready) when the SDK is initialized and the request has a non-empty spot id,
 * else INVALID_INPUT.
 */
public class InneractiveAdSpot {
	/** The answer to requestAd. */
	public interface RequestListener {
		void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);
		void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode code);
	}

	private volatile boolean ready;
	private volatile RequestListener listener;
	private InneractiveUnitController controller;

	InneractiveAdSpot() {}

	public void addUnitController(InneractiveUnitController controller) {
		controller.spot = this;
		this.controller = controller;
	}

	public void setRequestListener(RequestListener listener) {
		this.listener = listener;
	}

	public void requestAd(InneractiveAdRequest request) {
		final boolean fill = InneractiveAdManager.appId != null && request.spotId != null && !request.spotId.isEmpty();
		post(() -> {
			ready = fill;
			if (fill) listener.onInneractiveSuccessfulAdRequest(this);
			else listener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.INVALID_INPUT);
		});
	}

	public boolean isReady() {
		return ready;
	}

	public InneractiveUnitController getSelectedUnitController() {
		return controller;
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
