/*
 * Wraps one interstitial placement: the constructor builds its own engine holder, hands it to
 * AdEngine, creates a presenter for the placement and starts loading at once. Once the engine
 * reports the presenter as loaded, presentIfLoaded registers the presenter and listener under an
 * integer key and launches InterstitialActivity with that key. The static attach and detach push
 * the current Activity into, or clear it from, a series of holders and network modules, each
 * guarded on its own, and then notify the engine if AdEngine.getInstance(null) returns one. cancel
 * asks the engine to drop the pending request, but only until the ad has been presented.
 */
package com.welrenex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.engine.AdEngine;
import com.welrenex.engine.loader.LoadedAd;
import com.ironsource.mediationsdk.IronSource;

import welrenex.ActivityAttachment;
import welrenex.ActivityBinder;
import welrenex.ActivityBridge;
import welrenex.ActivityContext;
import welrenex.ActivityHolder;
import welrenex.ActivityHost;
import welrenex.ActivityObserver;
import welrenex.ActivityProvider;
import welrenex.ActivityReference;
import welrenex.ActivityRegistry;
import welrenex.ActivitySession;
import welrenex.ActivityTracker;
import welrenex.AdError;
import welrenex.AdEventsDispatcher;
import welrenex.AdFactoryHolder;
import welrenex.AdSpaceRegistry;
import welrenex.ChartboostLoadedAd;
import welrenex.ContextHolder;
import welrenex.FyberProvider;
import welrenex.InMobiAdNetwork;
import welrenex.InterstitialAdLogTag;
import welrenex.InterstitialAdPresenter;
import welrenex.IronSourceModule;
import welrenex.LogcatLogger;
import welrenex.LoggerFactory;
import welrenex.StateTracker;
import welrenex.TapjoyProvider;
import welrenex.TrackingExecutorService;
import welrenex.TransparentRefreshedAd;
import welrenex.UnityProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A class used for managing arbitrary interstitial ad spaces.
 *
 */
public class WelreNexInterstitialAd {
	/**
	 * Static because the static attach and detach log through it too.
	 */
	private static final LogcatLogger logger = LoggerFactory.getLogger(InterstitialAdLogTag.class);

	private final Context appContext;
	private final String placementId;
	/**
	 * Holder passed to every AdEngine.getInstance call made by this instance.
	 */
	private final ContextHolder engine;
	/**
	 * Acts as the request key for loadAd, isAdLoaded, cancel and AdSpaceRegistry.register.
	 */
	private final InterstitialAdPresenter adRequest;
	/**
	 * Set once presentIfLoaded launches the activity and never reset, so any later cancel does
	 * nothing.
	 */
	private boolean presented;
	/**
	 * Package-visible so the manager can compare it with its own wrapper listener and clear only
	 * the ad that failed.
	 */
	final AdEventsListener listener;
	private Activity activity;


	/**
	 * Constructor for an anonymous delegate. To be used if one doesn't care about
	 * ad events.
	 */
	public WelreNexInterstitialAd(Context context, String placementId) {
		// Every callback of this listener is empty, so all ad events are dropped.
		this(context, placementId, new AdEventsListener() {

			@Override
			public void adFailedToLoad() {

			}

			@Override
			public void adClicked() {

			}

			@Override
			public void adImpression() {

			}

			@Override
			public void videoCompleted(boolean skipped) {

			}

			@Override
			public void videoStarted() {

			}

			@Override
			public void adLoaded() {

			}

			@Override
			public void adDismissed() {

			}

		});
	}

	public WelreNexInterstitialAd(Context context, String placementId,
			AdEventsListener listener) {
		// The cast selects the constructor taking an Activity rather than the one taking a Map;
		// with a null activity, attach does nothing.
		this(context, placementId, listener, (Activity) null);
	}

	public WelreNexInterstitialAd(Context context, String placementId,
			AdEventsListener listener, Map<String, String> params) {
		// Null activity, so the attach step in the full constructor is skipped.
		this(context, placementId, listener, null, params, GDPR.DOES_NOT_APPLY, GDPRConsent.DOES_NOT_CONSENT);
	}

	public WelreNexInterstitialAd(Context context, String placementId,
			AdEventsListener listener, Activity activity) {
		this(context, placementId, listener, activity, new HashMap<String, String>(), GDPR.DOES_NOT_APPLY, GDPRConsent.DOES_NOT_CONSENT);
	}

	/**
	 * The engine is handed to AdEngine before the presenter is built, and the activity is attached
	 * before loadAd, so the activity holders are already set when the load starts.
	 */
	public WelreNexInterstitialAd(Context context, String placementId,
			AdEventsListener listener, final Activity activity, Map<String, String> params, GDPR gdprApplies, GDPRConsent hasConsent) {
		this.listener = listener;

		// Each instance builds its own engine holder with a pool whose threads end after a minute
		// without work.
		engine = new ContextHolder(
				context.getApplicationContext(),
				new TrackingExecutorService(Executors.newCachedThreadPool()));

		// The returned instance is discarded; the call is made only for its effect with this
		// holder.
		AdEngine.getInstance(engine);

		this.appContext = context.getApplicationContext();
		this.placementId = placementId;

		StateTracker.track();

		adRequest = new InterstitialAdPresenter(engine, context, 
				placementId, new AdEventsDispatcher(this.listener), params, gdprApplies, hasConsent);

		// A null activity makes this a no-op.
		onAttached(activity);

		AdEngine.getInstance(engine).loadAd(adRequest);
	}

	public boolean isAdLoaded() {
		return AdEngine.getInstance(engine).isAdLoaded(adRequest);
	}

	/**
	 * If the ad is not loaded nothing happens and no listener callback is fired from here.
	 */
	public void presentIfLoaded() {
		StateTracker.track();
		if (isAdLoaded()) {
			presented = true;

			// Only this int key, not the presenter, travels to the activity in the intent extra.
			int key = AdSpaceRegistry.register(adRequest, listener);

			boolean transparentActivity = false;
			// Only a LoadedAd result is checked for a transparent core; any other result leaves
			// transparentActivity false, so the extra flags are added.
			AdError ad = adRequest.getAdData().getResult();
			if (ad instanceof LoadedAd) {
				Object core = ((LoadedAd) ad).getRefreshedAd();
				transparentActivity = core instanceof TransparentRefreshedAd
						|| core instanceof ChartboostLoadedAd;
			}

			Intent adIntent = new Intent(appContext,
					InterstitialActivity.class);
			adIntent.putExtra("LOADED_AD", key);
			// Required because the activity is started from the application context rather than
			// from an Activity.
			adIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Non-transparent ads are hidden from recents and kept out of the history
			if (!transparentActivity) {
				adIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				adIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}

			appContext.startActivity(adIntent);
		}
	}
	
	/**
	 * A null activity is ignored entirely and the engine is not notified. Each step has its own
	 * catch of Throwable, so a failing or missing network class (even a NoClassDefFoundError) is
	 * logged and the remaining holders are still set.
	 */
	public static void attach(Activity activity) {
		if(activity != null) {

			logger.debug("attaching");

			try {
				AdFactoryHolder.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}
			try {
				ActivityBinder.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}

			try {
				ActivityTracker.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}

			try {
				ActivityReference.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}

			try {
				ActivityHolder.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}


			try {
				TapjoyProvider.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}

			try {
				ActivityProvider.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}

			try {
				ActivitySession.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}

			try {
				IronSourceModule.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}

			try {
				// The only step that calls a network SDK's lifecycle method directly instead of a
				// setter.
				IronSource.onResume(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}

			try {
				UnityProvider.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}

			try {
				ActivityAttachment.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}

			try {
				ActivityRegistry.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}

			try {
				ActivityContext.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}
			
			try {
				ActivityHost.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}
			
			try {
				ActivityObserver.setActivity(activity);
			} catch(Throwable t) {
				logger.error("ERROR");
			}

			try {
				FyberProvider.setActivity(activity);
			} catch (Throwable t) {
				logger.error("ERROR");
			}

			try {
				ActivityBridge.setActivity(activity);
			} catch (Throwable t) {
				logger.error("ERROR");
			}
			try {
				InMobiAdNetwork.setActivity(activity);
			} catch (Throwable t) {
				logger.error("ERROR");
			}

			// Passing null fetches the existing engine without supplying a holder; a null result
			// skips the notification.
			AdEngine engine = AdEngine.getInstance(null);

			if(engine != null) {
				engine.attached();
			}

		}
	}

	
	/**
	 * Ignores instance state and just forwards to the static attach.
	 */
	public void onAttached(Activity activity) {
		attach(activity);
	}

	/**
	 * Clears the holders by passing null, each guarded as in attach; unlike attach it runs even
	 * when no activity was attached.
	 */
	public static void detach() {

		logger.debug("onDetached");
		try {
			AdFactoryHolder.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}
		try {
			ActivityBinder.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}

		try {
			ActivityTracker.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}

		try {
			ActivityReference.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}

		try {
			ActivityHolder.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}

		try {
			TapjoyProvider.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}

		try {
			ActivityProvider.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}

		try {
			ActivitySession.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}

		try {
			IronSourceModule.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}

		try {
			UnityProvider.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}

		try {
			ActivityAttachment.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}

		try {
			ActivityContext.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}

		try {
			ActivityRegistry.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}
		try {
			ActivityHost.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}
		try {
			ActivityObserver.setActivity(null);
		} catch(Throwable t) {
			logger.error("ERROR");
		}
		try {
			FyberProvider.setActivity(null);
		} catch (Throwable t) {
			logger.error("ERROR");
		}

		try {
			ActivityBridge.setActivity(null);
		} catch (Throwable t) {
			logger.error("ERROR");
		}
		try {
			InMobiAdNetwork.setActivity(null);
		} catch (Throwable t) {
			logger.error("ERROR");
		}


		AdEngine engine = AdEngine.getInstance(null);

		if(engine != null) {
			engine.detached();
		}

	}
	
	/**
	 * Because detach works through static setters, it clears the activity for every ad, not just
	 * this one, before cancelling this ad's request.
	 */
	public void onDetached() {
		detach();
		logger.debug("onDetached");
		activity = null;
		cancel();
	}
	
	/**
	 * After presentation this is a no-op; otherwise any failure from the engine is only logged.
	 */
	public void cancel() {
		if(!presented) {
			try {
				if(adRequest != null) {
					AdEngine.getInstance(engine).cancel(adRequest);
				}
			} catch(Throwable t) {
				logger.error("ERROR");
			}
		}
	}
}
