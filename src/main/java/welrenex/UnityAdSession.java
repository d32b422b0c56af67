/*
 * Runs one Unity Ads initialization for a placement and relays Unity's callbacks. start posts
 * UnityAds.initialize and setListener to the main thread once, and only with a non-null Activity.
 * The listener records readiness and the zone ID, marks failure on a Unity error, and maps each
 * finish state to onAdFinished and onAdDismissed on the session listener. isReady asks the SDK
 * directly, and showAd posts UnityAds.show to the main thread.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welrenex.android.configuration.AdSpec;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class UnityAdSession {

    private static final LogcatLogger log = LoggerFactory.getLogger(UnityAdSession.class);
    private final AdSpec adSpec;
    private final String placementId;
    private final Context context;
    /**
     * Written on the main thread by onUnityAdsReady with the zone Unity reports as ready. Stays
     * null until then.
     */
    public String zoneId;
    /**
     * Set before the runnable is posted, so a second start is ignored even with a different
     * Activity. A null Activity returns before setting it, so a later call with a real Activity
     * still starts.
     */
    private boolean started;
    private final Map<String, String> params;
    private final ExecutorService executor;


    /**
     * Starts as a no-op so Unity callbacks have a target before setSessionListener runs. A null
     * listener set later is checked for in each callback.
     */
    private UnitySessionHolder.UnitySessionListener sessionListener = new UnitySessionHolder.UnitySessionListener() {
        @Override
        public void onAdFinished(boolean failed) {

        }

        @Override
        public void onAdStarted() {

        }

        @Override
        public void onAdDismissed() {

        }
    };
    /**
     * Set by onUnityAdsReady. isReady reports UnityAds.isReady() instead of this flag.
     */
    private boolean ready;
    private boolean failed;

    public UnityAdSession(DeviceInfo config, AdSpec adSpec, Context context, String placementId, Map<String, String> params, ExecutorService executor) {
        this.adSpec = adSpec;
        this.params = params;
        this.context = context;
        this.placementId = placementId;
        this.executor = executor;
    }

    public void start(final Activity activity) {
        if (started || activity == null) {
            return;
        }
        started = true;
        final Handler mainHandler = new SafeHandler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                log.debug("starting Unity request with placement ID: " + placementId);
                IUnityAdsListener listener = new IUnityAdsListener() {
                    public void onUnityAdsReady(String zoneId) {
                        log.debug("Unity onUnityAdsReady zone ID = " + zoneId);
                        UnityAdSession.this.zoneId = zoneId;
                        ready = true;
                    }

                    @Override
                    public void onUnityAdsStart(String startedPlacement) {
                        log.debug("Unity onVideoStart");
                        final UnitySessionHolder.UnitySessionListener adListener = sessionListener;
                        if (adListener != null) {
                            adListener.onAdStarted();
                        }
                    }

                    public void onUnityAdsFinish(String finishedPlacement, UnityAds.FinishState result) {
                        log.debug("Unity onUnityAdsFinish");
                        final UnitySessionHolder.UnitySessionListener adListener = sessionListener;
                        if (adListener != null) {

                            // ERROR and SKIPPED both report onAdFinished(true), meaning no reward;
                            // only COMPLETED reports false. Each case is followed by
                            // onAdDismissed, and any other state calls nothing.
                            switch (result) {
                                case ERROR:
                                    adListener.onAdFinished(true);
                                    adListener.onAdDismissed();
                                    break;
                                case SKIPPED:
                                    adListener.onAdFinished(true);
                                    adListener.onAdDismissed();
                                    break;
                                case COMPLETED:
                                    adListener.onAdFinished(false);
                                    adListener.onAdDismissed();
                                    break;
                            }
                        }
                    }

                    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                        log.debug("Unity onUnityAdsError");
                        // failed is only ever set, never cleared; UnitySessionHolder.hasFailed
                        // reports it.
                        failed = true;
                    }
                };


                // Both calls run inside the posted runnable, so initialization happens on the main
                // thread after start has already returned.
                UnityAds.initialize(activity, placementId, listener);
                UnityAds.setListener(listener);
                log.debug("Unity after Load");
            }
        });
    }

    public boolean isReady() {
        log.debug("Unity", "UnityAds.isReady():" + UnityAds.isReady());
        return UnityAds.isReady();
    }

    public boolean hasFailed() {
        return failed;
    }

    public void setSessionListener(UnitySessionHolder.UnitySessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * Does not check readiness itself. The caller in UnityAdLoader checks isAdAvailable before
     * this is reached.
     */
    public void showAd(final Activity activity) {
        log.debug("Unity", "ShowAd() Called");
        final Handler mainHandler = new SafeHandler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                UnityAds.show(activity);
            }
        });

    }
}
