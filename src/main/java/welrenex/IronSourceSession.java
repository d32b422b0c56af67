/*
 * Runs one IronSource ad through load, availability check and show, using the classic or the
 * demand-only API. Which API is used is fixed in the constructor from the spec, the instance id
 * and the shared adUnits set. The session registers itself as the SDK listener before loading and
 * again before showing. SDK callbacks flow into a few helpers: load callbacks set the
 * loaded/failed flags, and show callbacks reach the presenter's listener, ending with the host
 * activity being finished.
 */
package welrenex;

import android.app.Activity;
import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.welrenex.android.configuration.AdSpec;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One IronSource request: an interstitial (STATIC_INTERSTITIAL) or a rewarded video (VIDEO), demand-only
 * when an instance id is given and its unit was initialised demand-only. SDK callbacks set the
 * loaded/failed flags and reach the listener set by the presenter.
 */
public class IronSourceSession implements InterstitialListener, RewardedVideoListener,
		ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener {
	private static final LogcatLogger log = LoggerFactory.getLogger(IronSourceSession.class);
	/** Units initialised demand-only. */
	public static final Set<IronSource.AD_UNIT> adUnits = Collections.synchronizedSet(new HashSet<IronSource.AD_UNIT>());
	private final boolean video;
	private final boolean demandOnly;
	private final String instanceId;
	/**
	 * Both flags start false, which means still pending; after any load callback exactly one of
	 * them is true.
	 */
	private volatile boolean loaded;
	private volatile boolean failed;
	/**
	 * Once set, this keeps closed() from reporting a second completion after the reward already
	 * reported one.
	 */
	private boolean rewarded;
	/**
	 * Set on the main looper when showing; while it is non-null, rewarded availability changes no
	 * longer touch the load flags.
	 */
	private Activity shownIn;
	/**
	 * A no-op default, so callbacks that arrive before setListener are dropped instead of failing
	 * on null.
	 */
	private volatile IronSourceAdEvents.IronSourceListener listener = new IronSourceAdEvents.IronSourceListener() {
		public void onVideoStarted() {
		}

		public void onVideoCompleted(boolean skipped) {
		}

		public void onAdDismissed() {
		}

		public void onAdClicked() {
		}
	};

	public IronSourceSession(String instanceId, AdSpec spec) {
		this.instanceId = instanceId;
		video = spec == AdSpec.VIDEO;
		// An empty or null id never goes demand-only. Any spec other than VIDEO is treated as an
		// interstitial, so STATIC_INTERSTITIAL with an id goes demand-only only if INTERSTITIAL is
		// in adUnits.
		demandOnly = instanceId != null && !instanceId.isEmpty()
				&& adUnits.contains(video ? IronSource.AD_UNIT.REWARDED_VIDEO : IronSource.AD_UNIT.INTERSTITIAL);
	}

	public void load() {
		log.debug("IronSource load video=" + video + " demandOnly=" + demandOnly);
		// Registering before the load call makes this session receive the load callbacks.
		register();
		if (video) {
			if (demandOnly) IronSource.loadISDemandOnlyRewardedVideo(instanceId);
			else IronSource.loadRewardedVideo();
		} else {
			if (demandOnly) IronSource.loadISDemandOnlyInterstitial(instanceId);
			else IronSource.loadInterstitial();
		}
	}

	/** The SDK keeps one listener per unit, so the session registers again before it shows. */
	private void register() {
		if (video) {
			if (demandOnly) IronSource.setISDemandOnlyRewardedVideoListener(this);
			else IronSource.setRewardedVideoListener(this);
		} else {
			if (demandOnly) IronSource.setISDemandOnlyInterstitialListener(this);
			else IronSource.setInterstitialListener(this);
		}
	}

	public boolean failedLoad() {
		return failed;
	}

	public boolean isAdAvailable() {
		// Both checks must pass: this session's own ready flag first, then the SDK's current
		// availability for the matching unit and mode.
		if (!loaded) return false;
		if (video) {
			return demandOnly ? IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId) : IronSource.isRewardedVideoAvailable();
		}
		return demandOnly ? IronSource.isISDemandOnlyInterstitialReady(instanceId) : IronSource.isInterstitialReady();
	}

	public void setListener(IronSourceAdEvents.IronSourceListener l) {
		listener = l;
	}

	/** Posts the show to the main looper; the activity is finished when the ad closes. */
	public void showAd(final Activity activity) {
		new SafeHandler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// shownIn is set before register and the show call, so close callbacks can finish
				// the activity.
				shownIn = activity;
				register();
				if (video) {
					if (demandOnly) IronSource.showISDemandOnlyRewardedVideo(instanceId);
					else IronSource.showRewardedVideo();
				} else {
					if (demandOnly) IronSource.showISDemandOnlyInterstitial(instanceId);
					else IronSource.showInterstitial();
				}
			}
		});
	}

	private void ready(boolean ok) {
		loaded = ok;
		failed = !ok;
	}

	private void opened() {
		listener.onVideoStarted();
	}

	private void rewarded() {
		rewarded = true;
		// A reward counts as a completed, unskipped video.
		listener.onVideoCompleted(false);
	}

	/** An interstitial that closes counts as seen; a video closed without reward as skipped. */
	private void closed(boolean showFailed) {
		// A normal interstitial close gives closed(false), which reports onVideoCompleted(false).
		// A video closed without a reward reports true (skipped), as does any failed show. A
		// rewarded video reports no second completion.
		if (!rewarded) listener.onVideoCompleted(video || showFailed);
		listener.onAdDismissed();
		// The activity passed to showAd is finished once the ad is dismissed.
		if (shownIn != null) shownIn.finish();
	}

	private void failed(IronSourceError e) {
		// Only logs; the callers set the flags or close the ad.
		log.debug("IronSource error " + (e == null ? null : e.getErrorMessage()));
	}

	/**
	 * Callbacks of the classic interstitial API.
	 */
	@Override public void onInterstitialAdReady() { ready(true); }
	@Override public void onInterstitialAdLoadFailed(IronSourceError e) { failed(e); ready(false); }
	@Override public void onInterstitialAdOpened() { opened(); }
	@Override public void onInterstitialAdShowFailed(IronSourceError e) { failed(e); closed(true); }
	@Override public void onInterstitialAdClicked() { listener.onAdClicked(); }
	@Override public void onInterstitialAdClosed() { closed(false); }

	/**
	 * Rewarded videos report availability rather than a load result; it sets the flags only before
	 * a show has begun.
	 */
	@Override public void onRewardedVideoAvailabilityChanged(boolean available) { if (shownIn == null) ready(available); }
	@Override public void onRewardedVideoAdOpened() { opened(); }
	@Override public void onRewardedVideoAdShowFailed(IronSourceError e) { failed(e); closed(true); }
	@Override public void onRewardedVideoAdClicked(Placement p) { listener.onAdClicked(); }
	@Override public void onRewardedVideoAdRewarded(Placement p) { rewarded(); }
	@Override public void onRewardedVideoAdClosed() { closed(false); }

	/**
	 * Demand-only callbacks carry an instance id, which is not compared with this session's id.
	 */
	@Override public void onInterstitialAdReady(String id) { ready(true); }
	@Override public void onInterstitialAdLoadFailed(String id, IronSourceError e) { failed(e); ready(false); }
	@Override public void onInterstitialAdOpened(String id) { opened(); }
	@Override public void onInterstitialAdShowFailed(String id, IronSourceError e) { failed(e); closed(true); }
	@Override public void onInterstitialAdClicked(String id) { listener.onAdClicked(); }
	@Override public void onInterstitialAdClosed(String id) { closed(false); }

	@Override public void onRewardedVideoAdLoadSuccess(String id) { ready(true); }
	@Override public void onRewardedVideoAdLoadFailed(String id, IronSourceError e) { failed(e); ready(false); }
	@Override public void onRewardedVideoAdOpened(String id) { opened(); }
	@Override public void onRewardedVideoAdShowFailed(String id, IronSourceError e) { failed(e); closed(true); }
	@Override public void onRewardedVideoAdClicked(String id) { listener.onAdClicked(); }
	@Override public void onRewardedVideoAdRewarded(String id) { rewarded(); }
	@Override public void onRewardedVideoAdClosed(String id) { closed(false); }
}
