/*
 * Keeps the zone, app and privacy settings needed to build an AdColonyController, and forwards
 * activity changes and readiness queries to it. create builds a controller only when none exists,
 * and destroy drops it, so the next create sends a fresh request. When no controller exists,
 * isReady and hasFailed both answer false, so a poller sees the request as still pending.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import com.adcolony.sdk.AdColonyInterstitial;

/**
 * Owns at most one controller at a time, and every method is synchronized.
 */
public class AdColonyWrapper {
    private static final LogcatLogger log = LoggerFactory.getLogger(AdColonyWrapper.class);
    private final Context context;
    private final String appId;
    private final String zoneId;
    private final boolean gdprApplies;
    private final boolean gdprConsentAvailable;

    private AdColonyController controller;
    private Activity activity;
    /**
     * Returns null when there is no controller or no fill yet.
     */
    public synchronized AdColonyInterstitial getInterstitial() {
        if (controller != null) {

            return controller.getInterstitial();

        }

        return null;

    }
    private final String zoneIds;
    public AdColonyWrapper(Context context, String zoneId, String zoneIds, String appId, boolean gdprApplies, boolean gdprConsentAvailable) {
        this.gdprApplies = gdprApplies;
        this.gdprConsentAvailable = gdprConsentAvailable;
        this.context = context;
        this.zoneId = zoneId;
        this.zoneIds = zoneIds;
        this.appId = appId;
    }

    public synchronized void create() {
        if (controller == null) {

            // The controller takes consent before applies, the reverse of this class's constructor
            // order; the arguments here follow the controller's order.
            controller = new AdColonyController(
                    context,
                    zoneId,
                    zoneIds,
                    appId,
                    gdprConsentAvailable,
                    gdprApplies,
                    new AdCallback<Void, Void>() {

                        @Override
                        public Void call(Void data) {
                            log.debug("INIT FAILED DISABLING");
                            // Runs destroy, which needs this object's monitor, so a call from
                            // another thread waits for any synchronized method in progress.
                            AdColonyWrapper.this.destroy();
                            return null;
                        }

                    });
            // Without a stored activity, nothing is requested until setActivity runs.
            if (activity != null) {
                controller.configure(activity);
            }

        }

    }

    public synchronized void destroy() {
        if (controller != null) {

            controller.destroy();
            controller = null;

        }
    }

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
        if (controller != null) {
            controller.configure(activity);
        }

    }

    /**
     * The controller only stores the null activity; a request that was already posted is not
     * withdrawn.
     */
    public synchronized void clearActivity() {


        this.activity = null;
        if (controller != null) {
            controller.configure(null);
        }

    }

    public synchronized boolean isReady(boolean video) {


        if (controller != null) {

            return controller.isReady(video);

        } else {

            return false;

        }

    }

    public synchronized boolean hasFailed() {


        if (controller != null) {

            return controller.hasFailed();

        } else {

            return false;

        }

    }

    public interface Listener {}


}
