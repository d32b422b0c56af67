/*
 * Wraps a loaded fullscreen Fyber ad as a RefreshedAd: besides the view, timestamp and impression
 * callback, it carries a callback that shows the ad on a given activity and the delegate behind
 * it. Dismiss and display events are ignored; impressions go to the callback.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdUnit implements RefreshedAd {

    private static final Logger log = LoggerFactory.getLogger(InterstitialAdUnit.class);
    private final AdListener listener;
    private final long timestamp;
    private final AdCallback<Void, AdType> impressionCallback;
    private final AdView view;
    private final Map<String, String> extras;
    private final PropertyStates propertyStates;
    private final InneractiveFullscreenAd fullscreenAd;
    private final AdCallback<Void, Activity> activityCallback;

    public InterstitialAdUnit(long timestamp, AdCallback<Void, AdType> adImpressionPixel, AdView view, Map<String, String> extras, AdListener listener, AdCallback<Void, Activity> activityCallback, InneractiveFullscreenAd fullscreenAd) {
        this.fullscreenAd = fullscreenAd;
        this.activityCallback = activityCallback;
        this.listener = listener;
        // Property state and the extras map are built from two separate copies, so properties set
        // later never change what expires() reads.
        this.propertyStates = new PropertyStates(new HashMap<>(extras));
        this.view = view;
        this.timestamp = timestamp;
        this.impressionCallback = adImpressionPixel;
        this.extras = new HashMap<>(extras);
    }


    @Override
    public AdListener getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        return new LoadedParams(timestamp, new AdLifecycleCallbacks() {
            @Override
            public void onDismiss(AdType adType) {

            }

            @Override
            public void onDisplay(AdType adType) {

            }

            @Override
            public void onImpression(AdType adType) {
                log.debug("post impresssion");
                impressionCallback.call(adType);
            }
        });
    }
    @Override
    public boolean expires() {
        // Expires unless extras has NOT_EXPIRING_AD, whatever its value.
        return !extras.containsKey("NOT_EXPIRING_AD");
    }

    @Override
    public AdView adView() {
        return view;
    }
    @Override
    public PropertyStates getPropertyStates() {
        return propertyStates;
    }

    /**
     * Delegates to the callback given at construction; for units from FyberAdLoader it shows the
     * holder only if it is still loaded.
     */
    public void showAd(Activity input) {
        activityCallback.call(input);
    }

    public InneractiveFullscreenAd getFullscreenAd() {
        return fullscreenAd;
    }
}
