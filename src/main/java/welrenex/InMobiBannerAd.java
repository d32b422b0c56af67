/*
 * Wraps a loaded banner view with its property states, load time and impression callback so it can
 * be handled as a RefreshedAd. Of the lifecycle events only the impression does anything,
 * forwarding to the callback given at construction.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

public class InMobiBannerAd implements RefreshedAd {

    private static final LogcatLogger log = LoggerFactory.getLogger(InMobiBannerAd.class);

    private final AdView view;

    private final PropertyStates propertyStates;

    private final AdListener listener;

    private final long timestamp;

    private final AdCallback<Void, AdType> onImpression;

    /**
     * Copied from the properties at construction, so properties set later, such as AD_CLICKED, do
     * not change what expires() sees.
     */
    private final Map<String, String> params;


    public InMobiBannerAd(
            long timestamp,
            AdCallback<Void, AdType> onImpression,
            AdView view,
            PropertyStates propertyStates,
            AdListener listener
    ) {
        this.listener = listener;
        this.propertyStates = propertyStates;
        this.view = view;
        this.timestamp = timestamp;
        this.onImpression = onImpression;
        this.params = new HashMap<String, String>(propertyStates.getProperties());

    }

    @Override
    public AdListener getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // Builds a new LoadedParams on each call; display and dismiss events are ignored.
        return new LoadedParams(
                timestamp,
                new AdLifecycleCallbacks() {

                    @Override
                    public void onDisplay(AdType type) {

                    }

                    @Override
                    public void onImpression(AdType type) {

                        log.info("post impresssion");
                        onImpression.call(type);
                    }

                    @Override
                    public void onDismiss(AdType type) {

                    }
                }

        );
    }

    @Override
    public boolean expires() {
        // The ad expires unless NOT_EXPIRING_AD is present, whatever its value.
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

}
