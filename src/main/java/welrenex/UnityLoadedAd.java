/*
 * Carries a loaded Unity ad to the rest of the SDK: its load time, view, listener, a copy of the
 * ad parameters, and callbacks for impressions and for showing in an Activity. getLoadedParams
 * wraps the impression callback into lifecycle callbacks whose dismiss and display hooks do
 * nothing. onActivity passes the Activity to the show callback.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class UnityLoadedAd implements RefreshedAd {

    private static final LogcatLogger log = LoggerFactory.getLogger(UnityLoadedAd.class);

    private final long loadTime;
    private final AdCallback<Void, AdType> impressionCallback;
    private final AdView adView;
    private final PropertyStates propertyStates;
    private final Map<String, String> adParams;
    private final AdListener listener;
    private final AdCallback<Void, Activity> activityCallback;
    private UnityAdSession session;

    public UnityLoadedAd(
            long loadTime,
            AdCallback<Void, AdType> impressionCallback,
            AdView adView,
            Map<String, String> adParams,
            AdListener listener,
            AdCallback<Void, Activity> activityCallback,
            UnityAdSession session
    ) {
        this.session = session;
        this.activityCallback = activityCallback;
        this.listener = listener;
        // PropertyStates and adParams each get their own copy, so changes to the caller's map
        // after construction reach neither.
        this.propertyStates = new PropertyStates(new HashMap<>(adParams));
        this.adView = adView;
        this.loadTime = loadTime;
        this.impressionCallback = impressionCallback;
        this.adParams = new HashMap<String, String>(adParams);
    }

    @Override
    public AdListener getListener() {
        return (listener);
    }

    @Override
    public LoadedParams getLoadedParams() {
        // A new LoadedParams is built on each call, all sharing the same load time and impression
        // callback.
        return new LoadedParams(loadTime, new AdLifecycleCallbacks() {
            @Override
            public void onImpression(AdType adType) {
                log.debug("post impresssion");
                impressionCallback.call(adType);
            }

            @Override
            public void onDismiss(AdType adType) {
            }

            @Override
            public void onDisplay(AdType adType) {
            }
        });
    }

    @Override
    public boolean expires() {
        // Only the presence of the key matters, not its value. Example: NOT_EXPIRING_AD=false
        // still makes the ad non-expiring.
        return !adParams.containsKey("NOT_EXPIRING_AD");
    }

    @Override
    public AdView adView() {
        return adView;
    }

    @Override
    public PropertyStates getPropertyStates() {
        return propertyStates;
    }

    public void onActivity(Activity activity) {
        activityCallback.call(activity);
    }

    public UnityAdSession getSession() {
        return session;
    }
}
