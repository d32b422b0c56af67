/*
 * Holds a loaded interstitial as a RefreshedAd: besides the view, properties and impression
 * callback it keeps a show callback and the loader it was built from. Showing goes through
 * show(Activity), which hands the Activity to that callback; the callback createAd supplies shows
 * the slot only if it can still be shown.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitialAd implements RefreshedAd {

    private static final LogcatLogger log = LoggerFactory.getLogger(InMobiInterstitialAd.class);

    private final AdView view;

    private final PropertyStates propertyStates;

    private final AdListener listener;

    private final long timestamp;

    private final AdCallback<Void, AdType> onImpression;

    private final AdCallback<Void, Activity> showCallback;

    private final Map<String, String> params;

    private final InMobiInterstitialAdapter loader;


    public InMobiInterstitialAd(
            long timestamp,
            AdCallback<Void, AdType> onImpression,
            AdView view,
            Map<String, String> params,
            AdListener listener,
            AdCallback<Void, Activity> showCallback,
            InMobiInterstitialAdapter loader
    ) {
        this.loader = loader;
        this.showCallback = showCallback;
        this.listener = listener;
        // Property states and the expiry map each get their own copy of params, so later changes
        // to either one are invisible to the other and to the caller's map.
        this.propertyStates = new PropertyStates(new HashMap<String, String>(params));
        this.view = view;
        this.timestamp = timestamp;
        this.onImpression = onImpression;
        this.params = new HashMap<String, String>(params);

    }

    @Override
    public AdListener getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // Builds a new LoadedParams on each call; only the impression event reaches the
        // onImpression callback.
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
        // The ad expires unless NOT_EXPIRING_AD was among the params at construction, whatever its
        // value.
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

    /**
     * Delegates entirely to the show callback passed at construction.
     */
    public void show(Activity c) {
        showCallback.call(c);
    }

    /**
     * Returns the loader passed in; createAd supplies the slot's getAd() result.
     */
    public InMobiInterstitialAdapter getLoader() {
        return loader;
    }
}
