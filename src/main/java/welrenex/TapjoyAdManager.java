/*
 * Wraps one lazily created TapjoyInterstitial and keeps its construction arguments and the latest
 * Activity, so the interstitial can be built and connected in either order. ensureAd builds the
 * interstitial once and connects it at once if an Activity is already known. setActivity records
 * the Activity and connects any existing interstitial. hasFailed and isReady pass through to the
 * interstitial and report false while none exists, and release drops it so the next ensureAd
 * builds a fresh one. The methods that read or write the interstitial or Activity lock on the
 * manager, except getAd.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class TapjoyAdManager {
    private static final LogcatLogger log = LoggerFactory.getLogger(TapjoyAdManager.class);
    private final String placementName;
    private final boolean autoReward;
    private final String appKey;
    private Activity activity;
    private final Context context;
    /**
     * Public, so callers can read or replace the interstitial directly, outside the manager's
     * lock.
     */
    public TapjoyInterstitial tapjoyAd;
    private final Map<String, String> params;
    private final boolean loggingEnabled;
    private final boolean connectOnly;

    public synchronized boolean hasFailed() {
        if (tapjoyAd != null) {
            return tapjoyAd.hasFailed();
        }
        return false;
    }

    public TapjoyInterstitial getAd() {
        return tapjoyAd;
    }

    public TapjoyAdManager(
            final Context context,
            final String appKey,
            final String placementName,
            final boolean autoReward,
            final Map<String, String> params,
            final boolean connectOnly,
            boolean loggingEnabled
    ) {
        this.loggingEnabled = loggingEnabled;
        this.autoReward = autoReward;
        this.placementName = placementName;
        this.context = context;
        this.appKey = appKey;
        this.params = params;
        this.connectOnly = connectOnly;
    }

    /**
     * Calling this repeatedly is harmless: the interstitial's own connecting flag means a later
     * setActivity adds no second SDK connect.
     */
    public synchronized void ensureAd() {
        if (tapjoyAd == null) {
            tapjoyAd = new TapjoyInterstitial(context, appKey, placementName, autoReward, params, connectOnly, loggingEnabled);
            if (activity != null) {
                tapjoyAd.connect(activity);
            }
        }
    }

    /**
     * After release, hasFailed and isReady return false and getAd returns null until ensureAd runs
     * again.
     */
    public synchronized void release() {
        if (tapjoyAd != null) {
            tapjoyAd = null;
        }
    }


    public synchronized void setActivity(final Activity activity) {
        this.activity = activity;
        if (tapjoyAd != null) {
            tapjoyAd.connect(activity);
        }
    }

    public synchronized boolean isReady() {
        if (tapjoyAd != null) {
            return tapjoyAd.isReady();
        }
        return false;
    }

    /**
     * Contract that TapjoyInterstitial reports to. onAdFinished(true) means the ad ended without a
     * reward, and onAdFinished(false) means a reward was granted.
     */
    public interface TapjoyAdListener {

        void onAdFinished(final boolean failed);

        void onAdStarted();

        void onAdDismissed();

        void onPurchaseRequest();
    }
}
