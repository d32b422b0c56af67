/*
 * Represents an Inneractive ad that has been loaded and exposes its view, creation time, property
 * states and the spot it came from. getLoadedParams pairs the creation time with lifecycle
 * callbacks, and only the impression callback acts, passing the ad type to the supplied callback.
 * The parameter map is copied when the object is built, so later changes to the caller's map do
 * not affect expiry or property states.
 */
package welrenex;

import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.welrenex.android.context.module.inmobi.InMobiRefreshedNativeAd;

import java.util.HashMap;
import java.util.Map;

public class InneractiveLoadedAd implements RefreshedAd{

    private static final LogcatLogger log = LoggerFactory.getLogger(InMobiRefreshedNativeAd.class);
    private final AdCallback<Void, AdType> adCallback;
    private final AdView view;
    private final long timestamp;
    private final PropertyStates propertyStates;
    private final Map<String, String> params;
    private final AdListener listener;
    private final InneractiveAdSpot spot;


    public InneractiveLoadedAd(final long creationTime,
                               final AdCallback<Void, AdType> callback,
                               final AdView adView,
                               final Map<String, String> p,
                               AdListener listener,
                               final InneractiveAdSpot spotToInfluence) {
        this.spot = spotToInfluence;
        this.listener = listener;
        // PropertyStates and params each get their own HashMap copy of p.
        propertyStates = new PropertyStates(new HashMap<String, String>(p));
        view = adView;
        timestamp = creationTime;
        adCallback = callback;
        params = new HashMap<>(p);
    }

    @Override
    public AdListener getListener(){
        return listener;
    }
    @Override
    public LoadedParams getLoadedParams() {
        AdLifecycleCallbacks callbacks = new AdLifecycleCallbacks() {
            @Override
            public void onDisplay(AdType type) {

            }

            @Override
            public void onImpression(AdType at) {
                log.debug("post impresssion");
                adCallback.call(at);
            }

            @Override
            public void onDismiss(AdType type) {

            }
        };

        return new LoadedParams(timestamp, callbacks);
    }

    @Override
    public boolean expires() {
        // Only the presence of NOT_EXPIRING_AD matters, not its value, so even "false" makes the
        // ad non-expiring.
        return !params.containsKey("NOT_EXPIRING_AD");
    }

    @Override
    public AdView adView() {
        return view;
    }

    @Override
    public PropertyStates getPropertyStates() {
        return propertyStates;
    }

    public InneractiveAdSpot getSpot() {
        return spot;
    }


}
