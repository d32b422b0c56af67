/*
 * Requests one AdColony interstitial for a zone and records whether it was filled or not filled.
 * The first configure call with a non-null activity posts work to the main looper. That work
 * configures the SDK, applies privacy options when GDPR applies, and then asks for an
 * interstitial; later configure calls only replace the stored activity. The SDK listener writes
 * the interstitial or the failed flag, and callers on other threads poll isReady and hasFailed to
 * learn the outcome.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

public class AdColonyController {
    private static final LogcatLogger log = LoggerFactory.getLogger(AdColonyController.class);
    private final String appId;
    private final String zoneId;
    private final Context context;

    private final AdCallback<Void, Void> failureCallback;

    /**
     * Volatile so that a value set from the SDK listener is seen by threads that poll hasFailed
     * and isReady.
     */
    private volatile boolean failed;

    private Activity activity;
    private AdColonyWrapper.Listener listener = new AdColonyWrapper.Listener() {};
    /**
     * Static, so the zone list goes to AdColony.configure at most once per process, however many
     * controllers exist. It is only read and written inside the runnable posted to the main
     * looper.
     */
    private static boolean configured;
    /**
     * Set before posting, so a second configure call with an activity never sends a second request
     * from this instance.
     */
    private boolean requested;
    private final String zoneIds;
    private final boolean gdprApplies;
    private final boolean gdprConsentAvailable;
    public AdColonyController(Context context, String zoneId, String zoneIds, String appId, boolean gdprConsentAvailable, boolean gdprApplies,final AdCallback<Void, Void> failureCallback) {

        this.context = context;

        this.gdprApplies = gdprApplies;
        this.gdprConsentAvailable = gdprConsentAvailable;
        this.failureCallback = failureCallback;
        this.zoneId = zoneId;
        this.appId = appId;
        // When no zone list is given, the single zone id is configured instead.
        this.zoneIds =zoneIds != null ? zoneIds : zoneId;
    }
    public void configure(Activity activity) {
        this.activity = activity;
        final Handler mainHandler = new SafeHandler(Looper.getMainLooper());

        // A null activity is only stored, and nothing is posted.
        if (activity != null && !requested) {
            requested = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    log.debug("AdColony configure " + appId + " " +zoneId);
                    if (!configured) {
                        configured = true;
                        AdColony.configure(activity, appId, new String[]{zoneIds});
                    }
                    if (gdprApplies){
                        // Each privacy option is the inverse of consent: when consent is
                        // unavailable all three are true, and when consent is available all three
                        // are false.
                        AdColonyAppOptions options = new AdColonyAppOptions()
                                .setOption("forget_device", !gdprConsentAvailable)
                                .setOption("disable_processing", !gdprConsentAvailable)
                                .setOption("disable_storage", !gdprConsentAvailable);
                        AdColony.configure(activity,options,appId, new String[]{zoneId});

                    }
                    AdColonyInterstitialListener interstitialListener = new AdColonyInterstitialListener() {
                        @Override
                        public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                            log.debug("ADCOLONY AVAILABLE " + adColonyInterstitial);
                            interstitial = adColonyInterstitial;
                        }

                        @Override
                        public void onRequestNotFilled(AdColonyZone zone) {
                            failed = true;
                        }
                    };

                    com.adcolony.sdk.AdColony.requestInterstitial(zoneId,
                            interstitialListener);
                }
            });

        }
    }

    public void destroy() {
        com.adcolony.sdk.AdColony.removeRewardListener();
        clearListeners();
    }

    private void clearListeners() {}

    public boolean isReady(boolean ignore) {
        return interstitial != null && !failed;
    }

    public boolean hasFailed() {
        return failed;
    }
    private volatile AdColonyInterstitial interstitial;

    public AdColonyInterstitial getInterstitial() {
        return interstitial;
    }

}
