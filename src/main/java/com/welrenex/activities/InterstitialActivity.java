/*
 * Runs a full-screen interstitial for the ad whose session number arrives in the intent's
 * LOADED_AD extra, finishing at once when that number or its registered presenter is missing.
 * onCreate builds the ad view, takes the presenter and listener from AdSpaceRegistry, attaches the
 * view and asks AdEngine to present the ad if it is loaded. Chartboost lifecycle calls are
 * forwarded only when the loaded ad is a ChartboostLoadedAd, and AdColonyFactory holds this
 * activity while it is resumed. The exit button, an allowed back press and a handled HyperMX
 * activity result dispose the presenter and close the screen. Pause and destroy do the same unless
 * a HyperMxListener is set or the IronSource or Chartboost flag is on.
 */
package com.welrenex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.chartboost.sdk.Chartboost;
import com.welrenex.android.AdEventsListener;
import com.welrenex.engine.AdEngine;
import com.welrenex.engine.loader.LoadedAd;
import com.ironsource.mediationsdk.IronSource;

import welrenex.AdColonyFactory;
import welrenex.AdError;
import welrenex.AdSpaceRegistry;
import welrenex.ChartboostLoadedAd;
import welrenex.ContextHolder;
import welrenex.HyperMxListener;
import welrenex.InterstitialAdPresenter;
import welrenex.LogcatLogger;
import welrenex.LoggerFactory;
import welrenex.ResourceIds;
import welrenex.SafeHandler;
import welrenex.TrackingExecutorService;
import welrenex.ViewBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InterstitialActivity extends Activity {

	private static final LogcatLogger logger = LoggerFactory.getLogger(InterstitialActivity.class);
	/**
	 * Intent extra key for the int session under which AdSpaceRegistry keeps the presenter and
	 * listener; -1, the default when the extra is absent, closes the screen.
	 */
	public static final String LOADED_AD = "LOADED_AD";
	private InterstitialAdPresenter adSpace;
	private AdEventsListener listener;
	/**
	 * Set through setHyperMXListener; while non-null, activity results go through it and pause and
	 * destroy leave the presenter undisposed.
	 */
	private HyperMxListener hyperMxListener;
	/**
	 * Set through setIronSource; while true, pause and destroy neither dispose nor finish.
	 */
	private boolean ironSourceActive;
	/**
	 * True only when onCreate found a LoadedAd whose refreshed ad is a ChartboostLoadedAd; it
	 * gates every Chartboost forward and also blocks disposal on pause and destroy.
	 */
	private boolean chartboostActive;
	// This screen's own pool, shut down in onDestroy.
	private ExecutorService pool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Window features must be requested before any content is set, so this precedes
			// setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			int session = getIntent().getIntExtra(LOADED_AD, -1);
			logger.debug("loaded ad session " + session);
			if (session == -1) {
				logger.debug("session -1");
				finish();
			} else {
				// Five threads shared by the view builder and the engine context through the
				// tracking wrapper.
				pool = Executors.newFixedThreadPool(5);
				final TrackingExecutorService executor = new TrackingExecutorService(pool);
				ViewGroup vg = new ViewBuilder(getApplicationContext(), executor).build();
				vg.findViewById(ResourceIds.EXIT).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The exit listener is attached before the presenter lookup, so adSpace
						// can still be null here; a dispose error is only logged so finish always
						// runs.
						if (adSpace != null) {
							try {
								adSpace.dispose();
							} catch (Throwable t) {
								logger.error("ERROR:", t);
							}
						}
						finish();
					}
				});
				adSpace = AdSpaceRegistry.getAdSpace(session);
				if (adSpace == null) {
					logger.debug("space was null");
					finish();
				} else {
					listener = AdSpaceRegistry.getListener(session);
					// Content is set before attachView and presentIfLoaded, so the ad is bound to
					// views already in this window.
					setContentView(vg);
					adSpace.attachView(vg, this);
					
					AdEngine.getInstance(new ContextHolder(getApplicationContext(), executor)).presentIfLoaded(adSpace);
				
					// Any other result, including a failed one, leaves chartboostActive false and
					// the Chartboost calls skipped.
					AdError result = adSpace.getAdData().getResult();
					if(result instanceof LoadedAd && ((LoadedAd) result).getRefreshedAd() instanceof ChartboostLoadedAd){
						chartboostActive = true;
						try{
							Chartboost.onCreate(this);
						}catch(Exception e){
							logger.error("ERROR",e);
						}
					}
				}
			}
		} catch (Throwable t) {
			// Any failure during setup closes the screen rather than leaving it empty.
			logger.error("ERROR:", t);
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		logger.debug("onPause");
		// The dispose check runs in a later main-thread message, so a listener or IronSource flag
		// set before that message runs still keeps the ad open.
		SafeHandler sh = new SafeHandler(Looper.getMainLooper());
		sh.post(new Runnable() {

			@Override
			public void run() {
				logger.error("ironSource = " + ironSourceActive);

				try {
					// Called on every pause, whether or not ironSourceActive is set.
					IronSource.onPause(InterstitialActivity.this);
				} catch (Throwable t) {
					logger.error("ERROR:", t);
				}

				logger.debug("listener " + hyperMxListener + " " + ironSourceActive + " " + chartboostActive);
				if (hyperMxListener == null && ironSourceActive == false && chartboostActive == false) {
					try {
						adSpace.dispose();
					} catch (Throwable t) {
						logger.error("ERROR:", t);
					}
					finish();
				}

				try {
					// Undoes the registration made in onResume.
					AdColonyFactory.setActivity(null);
				} catch (Throwable t) {
					logger.error("ERROR:", t);
				}
			}

		});

		try{
			if(chartboostActive)
				Chartboost.onPause(this);
		}catch(Exception e){
			logger.error("ERROR",e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		logger.debug("onResume");
		try {
			AdColonyFactory.setActivity(this);
		} catch (Throwable t) {
			logger.error("ERROR:", t);
		}
		try{
			if(chartboostActive)
				Chartboost.onResume(this);
		}catch(Exception e){
			logger.error("ERROR",e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try{
			if(chartboostActive)
				Chartboost.onStart(this);
		}catch(Exception e){
			logger.error("ERROR",e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logger.debug("onDestroy");
		if (pool != null) {
			// shutdown lets tasks already submitted finish but accepts no new ones.
			pool.shutdown();
		}
		if (hyperMxListener == null && ironSourceActive == false && chartboostActive == false) {
			logger.debug("onDestroy2");
			try {
				adSpace.dispose();
			} catch (Throwable t) {
				logger.error("ERROR:", t);
			}
			finish();
		}
		try{
			if(chartboostActive) {
			}
		}catch(Exception e){
			logger.error("ERROR",e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try{
			if(chartboostActive)
				Chartboost.onStop(this);
		}catch(Exception e){
			logger.error("ERROR",e);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored unless the presenter allows it; Chartboost still receives the press when
		// active.
		if (adSpace != null && adSpace.isBackAllowed()) {
			try {
				adSpace.dispose();
			} catch (Throwable t) {
				logger.error("ERROR:", t);
			}
			super.onBackPressed();
		}
		try{
			if(chartboostActive)
				Chartboost.onBackPressed();
		}catch(Exception e){
			logger.error("ERROR",e);
		}
	}

	public void setHyperMXListener(final HyperMxListener listener) {
		hyperMxListener = listener;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int responseCode, final Intent data) {
		super.onActivityResult(requestCode, responseCode, data);
		if (hyperMxListener != null) {
			// Once the listener has handled the result the ad is done, so the presenter is
			// disposed and the screen closed; with no listener the result is ignored here.
			HyperMxListener.handleActivityResult(this, requestCode, responseCode, data, hyperMxListener);
			if (adSpace != null) {
				try {
					adSpace.dispose();
				} catch (Throwable t) {
					logger.error("ERROR:", t);
				}
				finish();
			}
		}
	}

	public void setIronSource(boolean active) {
		this.ironSourceActive = active;
	}

}
