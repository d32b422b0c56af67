/*
 * Holds a filled AdColony interstitial together with its load time, view, parameters and listener,
 * so the pipeline can treat it as a RefreshedAd. Of the lifecycle events, only the impression does
 * anything: it forwards the ad type to the callback given at construction. show passes display to
 * the interstitial itself.
 */
package welrenex;

import com.adcolony.sdk.AdColonyInterstitial;

import java.util.HashMap;
import java.util.Map;

public class AdColonyLoadedAd implements RefreshedAd {
    private static final LogcatLogger log = LoggerFactory.getLogger(AdColonyLoadedAd.class);
    private final AdView adView;
    private final long loadTime;
    private final AdCallback<Void, AdType> callback;
    private final PropertyStates propertyStates;
    private final Map<String, String> params;
    private final AdListener listener;
    private final AdColonyInterstitial interstitial;

    public AdColonyLoadedAd(final long loadTime, final AdCallback<Void, AdType> callback, final AdView adView,
                            final Map<String, String> params, final AdListener listener,
                            final AdColonyInterstitial interstitial) {
        this.interstitial = interstitial;
        this.listener = listener;
        // PropertyStates and params each get their own copy, so later changes to the caller's map
        // affect neither.
        this.propertyStates = new PropertyStates(new HashMap<String, String>(params));
        this.adView = adView;
        this.loadTime = loadTime;
        this.callback = callback;
        this.params = new HashMap<String, String>(params);
    }

    @Override
    public AdListener getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // A new LoadedParams and callbacks object is built on each call; they share only loadTime
        // and the callback.
        return new LoadedParams(loadTime, new AdLifecycleCallbacks() {

            @Override
            public void onDisplay(AdType adType) {
            }

            @Override
            public void onImpression(AdType adType) {
                log.debug("post impresssion");
                callback.call(adType);
            }

            @Override
            public void onDismiss(AdType adType) {
            }
        });
    }
    @Override
    public boolean expires() {
        // The key's presence alone counts: NOT_EXPIRING_AD with any value, even an empty one,
        // makes the ad non-expiring.
        return !params.containsKey("NOT_EXPIRING_AD");
    }
    @Override
    public AdView adView() {
        return this.adView;
    }

    @Override
    public PropertyStates getPropertyStates() {
        return propertyStates;
    }


    public void show() {
        interstitial.show();
    }

    public AdColonyInterstitial getInterstitial() {
        return interstitial;
    }

}
