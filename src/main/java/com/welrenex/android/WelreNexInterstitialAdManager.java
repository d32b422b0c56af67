package com.welrenex.android;

import android.app.Activity;
import android.content.Context;

import welrenex.ExecutorAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A callback manager for an interstitial ad space.
 * 
 *
 */
public class WelreNexInterstitialAdManager {


	private final AdEventsListener listener;
	private WelreNexInterstitialAd interstitialAd;
	private Activity activity;
	private final Context appContext;
	/**
	 * A single thread runs attach and detach work off the caller's thread, in submission order.
	 */
	private final Executor callbackExecutor = new ExecutorAdapter(Executors.newSingleThreadExecutor());
	private final String placementId;
	private final Map<String, String> params;
	private WelreNexInterstitialAd lastShownAd;

	/**
	 * Stay null until setGDPRApplies is called and are passed on unchanged.
	 */
	private GDPR gdpr;
	private GDPRConsent gdprConsent;


	/**
	 * @param context
	 *            A valid Android Context; its application context is used.
	 * @param listener
	 * 			  A listener to notify of ad integration events.
	 */
	public WelreNexInterstitialAdManager(Context context, String placementId, AdEventsListener listener) {
	
		appContext = context.getApplicationContext();
		
		this.placementId = placementId;

		this.listener = listener;
		
		this.params = new HashMap<>();

	}

	/**
	 * @param context
	 *            A valid Android Context; its application context is used.
	 * @param listener
	 * 			  A listener to notify of ad integration events.
	 * @param params
	 * 			  Additional parameters for the ad requests.
	 */
	public WelreNexInterstitialAdManager(Context context, String placementId, AdEventsListener listener, Map<String, String> params) {

		// Copied so later changes to the caller's map do not reach requests; a null map throws
		// here.
		this.params = new HashMap<>(params);
		
		appContext = context.getApplicationContext();
		
		this.placementId = placementId;

		this.listener = listener;
	}

	/**
	 * The activity is stored for ads created later, while an existing ad is attached on the
	 * callback thread.
	 */
	public synchronized void onAttached(Activity activity) {
		
		this.activity = activity;
		if(interstitialAd != null){
			final WelreNexInterstitialAd ad = interstitialAd;
			callbackExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					ad.onAttached(activity);
					
				}
			});
		}
		
	}
	
	public synchronized void onDetached() {
		
		this.activity = null;
		// The reference is dropped under the lock; the detach, which also cancels an unpresented
		// load, runs on the callback thread.
		final WelreNexInterstitialAd ad = interstitialAd;
		interstitialAd = null;
		if(ad != null){
			callbackExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					ad.onDetached();
				}
			});		
		}
	
	}
	
	/**
	 * Loads an ad for the default placement id.
	 */
	public synchronized void loadInterstitial() {

		loadInterstitial(null);

	}

	public synchronized void cancel() {
		if(interstitialAd != null) {
			interstitialAd.cancel();
			interstitialAd = null;
		}
	}
	
	/**
	 * Only one pending ad is kept, so calls while one exists are ignored even with a different
	 * placement id; null means the constructor's id.
	 */
	public synchronized void loadInterstitial(String placementId) {
		
		if(placementId == null) {
			placementId = this.placementId;
		}
		if(interstitialAd == null) {

			AdEventsListener listener = new AdEventsListener() {

				@Override public void adFailedToLoad() {

					// Clearing under the lock lets the next loadInterstitial create a fresh ad;
					// only the ad this listener belongs to is cleared. The outer listener is
					// called outside the lock.
					synchronized(WelreNexInterstitialAdManager.this) {

						WelreNexInterstitialAd old = interstitialAd;
						if (old != null && old.listener == this) {
							interstitialAd = null;

							old.cancel();
						}

					}

					WelreNexInterstitialAdManager.this.listener.adFailedToLoad();

				}

				@Override public void adLoaded() { WelreNexInterstitialAdManager.this.listener.adLoaded(); }

				@Override public void videoCompleted(boolean skipped) { WelreNexInterstitialAdManager.this.listener.videoCompleted(skipped); }

				@Override public void videoStarted() { WelreNexInterstitialAdManager.this.listener.videoStarted(); }

				@Override public void adImpression() { WelreNexInterstitialAdManager.this.listener.adImpression(); }

				@Override public void adClicked() { WelreNexInterstitialAdManager.this.listener.adClicked(); }

				@Override public void adDismissed() { WelreNexInterstitialAdManager.this.listener.adDismissed(); }

			};
			lastShownAd = null;
			// The GDPR values current at this call apply; later setGDPRApplies calls affect only
			// ads created afterwards.
			interstitialAd = new WelreNexInterstitialAd(appContext, placementId, listener, activity, params, gdpr, gdprConsent);

		}
		
	}
	
	public synchronized void showInterstitial(){
		// Does nothing unless an ad exists and has loaded.
		if(interstitialAd != null && interstitialAd.isAdLoaded()) {
			WelreNexInterstitialAd ad = interstitialAd;
			lastShownAd = ad;
			// Handed off before presenting so the next load builds a new ad instead of reusing
			// this one.
			interstitialAd = null;
			ad.presentIfLoaded();

		}

	}

	/**
	 * Affects only ads created by later loadInterstitial calls.
	 */
	public void setGDPRApplies(GDPR gdpr, GDPRConsent gdprConsent) {
		this.gdpr = gdpr;
		this.gdprConsent = gdprConsent;
	}
}
