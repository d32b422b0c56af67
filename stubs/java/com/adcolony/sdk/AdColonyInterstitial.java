package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AdColony SDK's AdColonyInterstitial: a filled request. show() works once and
 * posts onOpened, then onClosed, to the current listener (the request's, unless setListener replaced it).
 */
public class AdColonyInterstitial {
	private volatile AdColonyInterstitialListener listener;
	private boolean shown;

	AdColonyInterstitial(AdColonyInterstitialListener listener) {
		this.listener = listener;
	}

	public void setListener(AdColonyInterstitialListener listener) {
		this.listener = listener;
	}

	public synchronized boolean show() {
		if (shown) return false;
		shown = true;
		Handler h = new Handler(Looper.getMainLooper());
		h.post(() -> listener.onOpened(this));
		h.post(() -> listener.onClosed(this));
		return true;
	}
}
