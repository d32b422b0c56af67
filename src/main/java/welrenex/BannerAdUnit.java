/*
 * Wraps a loaded banner as a RefreshedAd, holding its view, creation time, shared property state
 * and an impression callback for the engine. getLoadedParams sends only the impression event to
 * that callback and ignores dismiss and display.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

public class BannerAdUnit implements RefreshedAd {

    private static final Logger log = LoggerFactory.getLogger(BannerAdUnit.class);
    private final AdListener listener;
    private final long timestamp;
    private final AdCallback<Void, AdType> impressionCallback;
    private final AdView view;
    private final Map<String, String> extras;
    private final PropertyStates propertyStates;

    public BannerAdUnit(long timestamp, AdCallback<Void, AdType> adImpressionPixel, AdView view, PropertyStates extras, AdListener listener) {
        this.listener = listener;
        this.propertyStates = extras;
        this.view = view;
        this.timestamp = timestamp;
        this.impressionCallback = adImpressionPixel;
        // Copied now, so properties set on propertyStates later, such as AD_CLICKED after a click,
        // do not change what expires() sees.
        this.extras = new HashMap<>(extras.getProperties());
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
        // Expires unless the properties held NOT_EXPIRING_AD at construction; the value of that
        // key is not read.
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

}
