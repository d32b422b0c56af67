/*
 * Holds an AdMob native ad loaded for a banner slot, together with its view, listener and property
 * states, and exposes them through the RefreshedAd interface. Its loaded params forward only
 * impressions, to the handler given at construction, while display and dismiss are ignored.
 * Whether it expires is decided from a snapshot of the properties taken in the constructor.
 */
package com.welrenex.android.context.module.admob;

import com.google.android.gms.ads.formats.NativeAd;

import welrenex.AdCallback;
import welrenex.AdLifecycleCallbacks;
import welrenex.AdListener;
import welrenex.AdType;
import welrenex.AdView;
import welrenex.RefreshedAd;
import welrenex.LoadedParams;
import welrenex.LogcatLogger;
import welrenex.LoggerFactory;
import welrenex.PropertyStates;

import java.util.HashMap;
import java.util.Map;

public class AdMobRefreshedBannerAd implements RefreshedAd {

    private static final LogcatLogger logger = LoggerFactory.getLogger(AdMobRefreshedBannerAd.class);

    private final NativeAd nativeAd;
    private final AdListener listener;
    private final PropertyStates propertyStates;
    /**
     * Copied at construction, so later changes in propertyStates do not affect expires().
     */
    private final Map<String, String> adProperties;
    private final AdView bannerView;
    private final AdCallback<Void, AdType> impressionHandler;
    /**
     * Passed into every LoadedParams this ad builds.
     */
    private final long loadId;

    public AdMobRefreshedBannerAd(long loadId, AdCallback<Void, AdType> impressionHandler,
                                  AdView bannerView, PropertyStates propertyStates, AdListener listener, NativeAd nativeAd) {
        super();
        this.nativeAd = nativeAd;
        this.listener = listener;
        this.propertyStates = propertyStates;
        this.bannerView = bannerView;
        this.loadId = loadId;
        this.impressionHandler = impressionHandler;
        adProperties = new HashMap<String, String>(propertyStates.getProperties());
    }

    public NativeAd getAd() {
        return nativeAd;
    }

    @Override public AdListener getListener() { return listener; }

    @Override
    public LoadedParams getLoadedParams() {
        // Each call builds a new LoadedParams, all sharing the same loadId and impression handler.
        return new LoadedParams(loadId, new AdLifecycleCallbacks() {

            @Override
            public void onDisplay(AdType adType) {
            }

            @Override
            public void onImpression(final AdType adType) {
                logger.debug("post impresssion");
                // The Void result of the handler is ignored.
                impressionHandler.call(adType);
            }

            @Override
            public void onDismiss(AdType adType) {
            }
        });
    }

    @Override
    public boolean expires() {
        // Only the presence of the key counts, not its value, so even an empty value marks the ad
        // as non-expiring.
        return !adProperties.containsKey("NOT_EXPIRING_AD");
    }

    @Override
    public AdView adView() {
        return bannerView;
    }

    @Override
    public PropertyStates getPropertyStates() {
        return propertyStates;
    }
}
