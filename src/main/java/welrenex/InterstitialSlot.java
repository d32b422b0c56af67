/*
 * Holds at most one InMobiInterstitialAdapter and the current activity, with every method
 * synchronized on the slot. load creates an adapter when none exists and starts it if an activity
 * is attached; attachActivity starts a pending one later. show hands the ad off and drops it, so
 * the next load builds a fresh adapter.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

public class InterstitialSlot {

    private final String placementId;
    private final String appId;
    private static final Logger log = LoggerFactory.getLogger(InterstitialSlot.class);
    private final Context context;
    private Activity activity;
    private InMobiInterstitialAdapter adInstance;
    private boolean disabled;

    /**
     * Callbacks the adapter forwards from the InMobi listener.
     */
    public interface InterstitialListener {
        void onAdClicked();
        void onAdDismissed();
        void onAdShown();
        void onRewardEarned(boolean shown);
    }

    public synchronized void show(Activity activity) {
        if (adInstance != null) {
            adInstance.show(activity);
            // Dropped right after show, so canShow and hasFailed return false until load runs
            // again.
            adInstance = null;
        }
    }

    public synchronized boolean hasFailed() {
        if (adInstance != null) {
            return adInstance.hasFailed();
        }
        return false;
    }

    public InterstitialSlot(Context context, String appId, String placementId) {
        this.context = context;
        this.appId = appId;
        this.placementId = placementId;
    }

    public synchronized InMobiInterstitialAdapter getAd() {
        return adInstance;
    }

    public synchronized void attachActivity(Activity activity) {
        this.activity = activity;
        if (adInstance != null) {
            adInstance.load(activity);
        }
    }

    public synchronized void load() {
        if (adInstance == null && !disabled) {
            adInstance = new InMobiInterstitialAdapter(context, appId, placementId);
            if (activity != null) {
                adInstance.load(activity);
            }
        }
    }

    public synchronized void destroy() {
        if (adInstance != null) {
            adInstance.reset();
            adInstance = null;
        }
    }

    public synchronized void detachActivity() {
        activity = null;
        if (adInstance != null) {
            // The adapter ignores a null activity, so only the stored activity is cleared.
            adInstance.load(null);
        }
    }

    /**
     * False without an adapter or before its ad has loaded.
     */
    public synchronized boolean canShow() {
        if (adInstance != null) {
            return adInstance.isReady();
        } else {
            return false;
        }
    }

}
