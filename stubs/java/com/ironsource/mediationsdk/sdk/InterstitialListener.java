/*
 * Unlike IronSource's InterstitialListener, this one has no onInterstitialAdShowSucceeded
 * callback.
 */
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

/** Stand-in for the IronSource SDK's InterstitialListener. */
public interface InterstitialListener {
	void onInterstitialAdReady();
	void onInterstitialAdLoadFailed(IronSourceError error);
	void onInterstitialAdOpened();
	void onInterstitialAdShowFailed(IronSourceError error);
	void onInterstitialAdClicked();
	void onInterstitialAdClosed();
}
