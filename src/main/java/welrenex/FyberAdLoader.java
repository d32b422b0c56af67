/*
 * Turns ad requests into Fyber (Inneractive SDK) ad responses. createAd reads the GDPR flags,
 * parses the current request's parameter string, filters by device form factor and dispatches by
 * AdSpec to a fullscreen holder, a native request or a banner request. The current Activity is
 * static, shared by all loaders under activityLock and set from outside through setActivity;
 * without one, each load path returns an empty response. SDK init is posted to the UI thread and
 * the ad request is posted after it, while the calling thread polls or waits in short steps until
 * a result arrives.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdRequestWithNative;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveNativeAdUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUserConfig;
import com.welrenex.android.configuration.AdSpec;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FyberAdLoader implements AdFactory {

    private static final Logger log = LoggerFactory.getLogger(FyberAdLoader.class);
    private final DeviceInfo provider;
    private final AdRequestProvider config;
    private final Context context;
    /**
     * Set on the UI thread, after InneractiveAdManager.initialize returns without throwing, and
     * cleared when setActivity destroys the SDK.
     */
    private static boolean initialized;
    /**
     * The activity each load uses; read and written only while holding activityLock, and pushed to
     * live holders by setActivity.
     */
    private static Activity currentActivity;
    /**
     * Fullscreen holders created by createAd, held weakly so one no longer referenced elsewhere
     * can be collected; setActivity drops cleared references. Access it inside synchronized
     * (activeAds).
     */
    public static Set<WeakReference<FullscreenAdHolder>> activeAds = new HashSet<>();

    public FyberAdLoader(Context context, DeviceInfo p, AdRequestProvider config){
        this.config = config;
        this.context = context;
        this.provider = p;
    }

    /**
     * Guards currentActivity; readers copy the field inside it so one load keeps using one
     * activity.
     */
    private static final Object activityLock = new Object();

    /**
     * Passing null while the current activity is finishing destroys the InneractiveAdManager and
     * clears the init flag, so the next request initializes it again.
     * Every live holder then receives the new activity, or has its activity cleared when null is
     * passed. Locks are taken in this order: class monitor, activityLock, activeAds.
     */
    public static synchronized void setActivity(Activity activity) {
        synchronized (activityLock) {
            // Passing null while the current activity is not finishing clears the field but keeps
            // the SDK alive.
            if (activity == null && currentActivity != null && currentActivity.isFinishing()) {
                InneractiveAdManager.destroy();
                initialized = false;
            }
            currentActivity = activity;
            synchronized (activeAds){
                // Cleared references are gathered first and removed after the loop, because
                // removing from the HashSet while iterating it would throw
                // ConcurrentModificationException.
                Set<WeakReference<FullscreenAdHolder>> dead = new HashSet<>();
                for (WeakReference<FullscreenAdHolder> ad : activeAds) {
                    FullscreenAdHolder holder = ad.get();
                    if (holder == null) {
                        dead.add(ad);
                    } else {
                        // A non-null activity is forwarded; a null one clears the holder's
                        // activity instead.
                        if (activity != null && holder != null) {
                            holder.setActivity(activity);
                        } else {
                            log.debug("YuMe activity null");
                            if (holder != null) {
                                holder.clearActivity();
                            }
                        }
                    }
                }
                activeAds.removeAll(dead);
            }
        }
    }

    /**
     * Splits on ';' and each pair at '=' keeping empty trailing fields, then uses the first two
     * pieces. Example: "FYBER_APP_ID=42;BANNER_MODE=true;x" gives two entries and skips "x"; "k="
     * maps k to ""; "a=b=c" maps a to b. A later duplicate key overwrites an earlier one. A null
     * string throws NullPointerException, which createAd catches.
     */
    private static Map<String, String> parseParams(String parameters) {
        log.info("parsing params " + parameters);
        Map<String, String> params = new HashMap<String, String>();
        String[] pairs = parameters.split(";");
        for (String pair : pairs) {
            if (pair.contains("=")) {
                String[] kvpArray = pair.split("=", -1);
                String key = kvpArray[0];
                String value = kvpArray[1];
                params.put(key, value);
                log.debug("key = " + key);
                log.debug("value = " + value);
            }
        }
        return params;
    }

    @Override
    public AdResponse createAd(final AdSpec spec, Map<String, String> additionalParams) {
        try {
            // Missing keys count as false, since Boolean.parseBoolean(null) returns false.
            String hasGdpr = additionalParams.get("GDPR_CONSENT_AVAILABLE");
            boolean gdpr = Boolean.parseBoolean(hasGdpr);
            String inEu = additionalParams.get("GDPR_APPLIES");
            boolean euActive = Boolean.parseBoolean(inEu);
            setGdpr(euActive, gdpr);

            // Ad parameters come from the request provider's current AdConfig; additionalParams
            // only supply consent and user data.
            final AdConfig ad = config.getRequests().getCurrent();

            Map<String, String> params = parseParams(ad.getParameters());
            if (!ParamValidator.isValid(params)) {
                return new EmptyAdResponse() {
                };
            }
            // IGNORE_ON_PHONE=true gives no ad on a non-tablet and IGNORE_ON_TABLET=true gives
            // none on a tablet, so both set give none on any device.
            if ("true".equals(params.get("IGNORE_ON_PHONE"))) {
                if (!provider.isTablet()) {
                    return new EmptyAdResponse() {
                    };
                }
            }
            if ("true".equals(params.get("IGNORE_ON_TABLET"))) {
                if (provider.isTablet()) {
                    return new EmptyAdResponse() {
                    };
                }
            }
            String appIdString = params.get("FYBER_APP_ID");
            String spotId = params.get("FYBER_SPOT_ID");
            String keywords = params.get("FYBER_KEYWORDS");
            boolean banner = false;
            String bannerString = params.get("BANNER_MODE");
            if (bannerString != null) {
                banner = Boolean.parseBoolean(bannerString);
            }
            boolean banner2 = false;
            bannerString = params.get("BANNER_MODE_TWO");
            if (bannerString != null) {
                banner2 = Boolean.parseBoolean(bannerString);
            }
            // NATIVE_MODE=true, matched without regard to case, sends the fullscreen specs to
            // loadNativeAd instead of a holder.
            boolean nativeMode = false;
            bannerString = params.get("NATIVE_MODE");
            if (bannerString != null) {
                nativeMode = Boolean.parseBoolean(bannerString);
            }

            // A missing app id ends the request; a missing spot id is passed on as null.
            if (appIdString == null) {
                log.debug("no APP_ID " + appIdString);
                return new EmptyAdResponse() {
                };
            }

            Activity activity;
            // Copied under the lock so this request uses one activity even if setActivity runs
            // meanwhile.
            synchronized (activityLock) {
                activity = currentActivity;
            }
            if (activity == null) {
                log.debug("activity null 1");
                return new EmptyAdResponse() {
                };
            }

            //init
            initFyber(activity, appIdString);

            // initFyber only posts the init, so the code below can run before the SDK is
            // initialized; the requests are posted after it.
            log.debug("ZONE_ID APP_ID " + appIdString + " " + spotId);
            // Video and static interstitial specs load fullscreen ads, medium rectangle and banner
            // specs go to loadBannerAd, and any other spec reaches the empty response after the
            // switch.
            switch (spec) {
                case VIDEO:
                case VIDEO_TABLET:
                case STATIC_INTERSTITIAL:
                    if(nativeMode) {
                        return loadNativeAd(params, additionalParams);
                    } else {
                        // The fourth argument is true only for the two video specs.
                        final FullscreenAdHolder holder = new FullscreenAdHolder(context, appIdString,  spotId,
                                spec == AdSpec.VIDEO_TABLET || spec == AdSpec.VIDEO,
                                additionalParams, keywords);

                        // Registered before the activity is attached, so activity changes made by
                        // setActivity reach this holder while it loads.
                        synchronized (activeAds) {
                            activeAds.add(new WeakReference<FullscreenAdHolder>(holder));
                        }

                        // The delegate is recreated before the activity is given, and getDelegate
                        // below hands that delegate to the ad unit.
                        holder.destroyDelegate();
                        holder.createDelegate();
                        holder.setActivity(activity);

                        new ThreadCheck().check();
                        // poll until the holder has either loaded or failed
                        while (holder == null || !holder.hasFailed()) {
                            // Checked every 10 ms; a loaded holder returns a unit at once, while a
                            // failure or an interrupt leaves the loop for the empty response.
                            if (holder != null && holder.isLoaded()) {

                                // An empty container serves as the unit's view.
                                final FrameLayout frameLayout = new FrameLayout(FyberAdLoader.this.context);

                                // The impression callback only logs.
                                AdCallback<Void, AdType> ignore = new AdCallback<Void, AdType>() {
                                    @Override
                                    public Void call(AdType a) {
                                        log.debug("starting " + a);
                                        return null;
                                    }
                                };

                                // Params are copied so the unit's extras do not share this map.
                                return new InterstitialAdUnit(System.currentTimeMillis(), ignore,
                                        new ViewAdHolder(provider, frameLayout),
                                        new HashMap<>(params), new AdListener() {
                                    @Override
                                    public void onDismissed() {
                                    }

                                    @Override
                                    public void onShown() {
                                    }
                                }, new AdCallback<Void, Activity>() {
                                    // Re-checks isLoaded at show time and shows on the activity
                                    // passed then, not the one used for loading.
                                    @Override
                                    public Void call(Activity input) {
                                        log.debug("Showing ad " + holder);
                                        if (holder != null && holder.isLoaded()) {
                                            log.debug("Showing ad2 " + holder);
                                            holder.showAd(input);
                                        }
                                        return null;
                                    }
                                }, holder.getDelegate());
                            }

                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException exception) {
                                // An interrupt stops the polling and yields no ad.
                                break;
                            }
                        }
                        return new EmptyAdResponse() {
                        };


                    }
                // The fullscreen case returns on each branch, so control never falls through into
                // these cases.
                case STATIC_MED_RECT:
                case STATIC_BANNER:
                    return loadBannerAd(params, additionalParams);
                default:
                    break;
            }

        } catch (Throwable throwable) {
            log.error("ERROR:", throwable);
            return new EmptyAdResponse() {
            };
        }
        return new EmptyAdResponse() {
        };
    }

    /**
     * The runnable passes currentActivity as read when it runs; the activity argument only
     * supplies the UI thread. If initialize throws, the flag stays false and the next createAd
     * tries again.
     */
    private void initFyber(Activity activity, String appIdString) {
        log.debug("fyber init");

        activity.runOnUiThread(new Runnable() {
            public void run() {
            try {
                if (!initialized) {
                    InneractiveAdManager.initialize(currentActivity, appIdString);
                    initialized = true;
                }
            } catch (Exception e ) {
                log.error("ERRRO",e);
            }
            }
        });
    }

    /**
     * With consent info available the EU flag is passed through; otherwise consent is set to true.
     * Example: GDPR_CONSENT_AVAILABLE=true with GDPR_APPLIES=false calls setGdprConsent(false);
     * both keys absent call setGdprConsent(true).
     */
    public void setGdpr(boolean euActive, boolean gdpr) {
        if(gdpr){
            InneractiveAdManager.setGdprConsent(euActive);
        } else {
            InneractiveAdManager.setGdprConsent(true);
        }
    }

    /**
     * Builds a view-unit request on the calling thread, posts it to the UI thread, then blocks
     * until the request listener stores a BannerAdUnit or an empty response, or the thread is
     * interrupted.
     */
    private AdResponse loadBannerAd(Map<String, String> configValues, Map<String, String> userData) {
        log.info("static banner type");
        // set is synchronized and notifies in finally, so the thread waiting on this object wakes
        // as soon as a result is stored, even if storing throws.
        final ResultHolder<AdResponse> result = new ResultHolder<AdResponse>() {
            @Override
            public synchronized void set(AdResponse input) {
                try {
                    super.set(input);
                } finally {
                    notifyAll();
                }
            }
        };
        final ResultHolder<Action> actionHolder = new ResultHolder<>();
        final ResultHolder<Boolean> stopHolder = new ResultHolder<>();
        stopHolder.set(false);

        Activity activity;
        synchronized (activityLock) {
            activity = currentActivity;
        }
        // Checked before any SDK object is created.
        if (activity == null) {
            log.info("activity null returning no ad");
            return new EmptyAdResponse() {
            };
        }


        final InneractiveAdSpot adSpot = InneractiveAdSpotManager.get().createSpot();

        final InneractiveAdViewUnitController unitController = new InneractiveAdViewUnitController();
        adSpot.addUnitController(unitController);
        String appId = configValues.get("FYBER_APP_ID");
        String spotId = configValues.get("FYBER_SPOT_ID");
        String keywords = configValues.get("FYBER_KEYWORDS");

        InneractiveAdRequest request = new InneractiveAdRequest(spotId);
        InneractiveUserConfig userParams = new InneractiveUserConfig();
        // Gender "m" or "f" in any case maps to male or female; other values are ignored. A
        // non-numeric age is logged and left unset.
        if(userData.containsKey("USER_DATA_GENDER")) {
            if (userData.get("USER_DATA_GENDER").equalsIgnoreCase("m")) {
                userParams.setGender(InneractiveUserConfig.Gender.MALE);
            } else if (userData.get("USER_DATA_GENDER").equalsIgnoreCase("f")) {
                userParams.setGender(InneractiveUserConfig.Gender.FEMALE);
            }
        }
        if(userData.containsKey("USER_DATA_AGE")) {
            try {
                userParams.setAge(Integer.parseInt(userData.get("USER_DATA_AGE")));
            } catch (Exception e){
                log.error("ERROR", e);
            }
        }
        request.setUserParams(userParams);

        if (keywords != null) {
            request.setKeywords(keywords);
        }

        // Built from the application context and filled by bindView when the impression callback
        // runs.
        final LinearLayout layout = new LinearLayout(activity.getApplicationContext());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        layout.setLayoutParams(layoutParams);




            adSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
                @Override
                public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                    log.debug("loaded fyber");
                    log.debug("created not null");

                    // Runs as the impression callback through BannerAdUnit.getLoadedParams,
                    // binding the ad view into the layout only if the spot reports ready.
                    AdCallback<Void, AdType> adTypeAdCallback = new AdCallback<Void, AdType>() {
                        @Override
                        public Void call(AdType a) {
                            log.debug("onStart fyber banner");
                            if (adSpot.isReady()) {
                                ((InneractiveAdViewUnitController) adSpot.getSelectedUnitController()).bindView(layout);
                            }
                            return null;
                        }
                    };

                    long currentTimeMillis = System.currentTimeMillis();
                    // The same PropertyStates goes to the unit, so the AD_CLICKED entry the click
                    // listener sets is visible through getPropertyStates.
                    PropertyStates propertyStates = new PropertyStates(new HashMap<>(configValues));

                    //handle click trigger
                    unitController.setEventsListener(new InneractiveAdViewEventsListener() {
                        @Override
                        public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                        }

                        @Override
                        public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                            propertyStates.setProperty("AD_CLICKED", "true");
                        }

                        @Override
                        public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                        }

                        @Override
                        public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                        }

                        @Override
                        public void onAdExpanded(InneractiveAdSpot inneractiveAdSpot) {
                        }

                        @Override
                        public void onAdResized(InneractiveAdSpot inneractiveAdSpot) {
                        }

                        @Override
                        public void onAdCollapsed(InneractiveAdSpot inneractiveAdSpot) {
                        }
                    });

                    BannerAdUnit adUnit = new BannerAdUnit(currentTimeMillis, adTypeAdCallback,
                            new ViewAdHolder(provider, layout), propertyStates,
                            new AdListener() {
                                @Override
                                public void onDismissed() {
                                }

                                @Override
                                public void onShown() {
                                }
                            });

                    result.set(adUnit);
                }

                @Override
                public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                    log.debug("failed fyber");
                    // A failed request stores an empty response, which also wakes the waiting
                    // thread.
                    result.set(new EmptyAdResponse() {
                    });
                }
            });
            // Posted behind the init that initFyber posted, so the SDK is initialized first.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    adSpot.requestAd(request);
                }
            });

        // wait releases the monitor so the listener's synchronized set can run; the result is read
        // again after each 20 ms timeout or wake-up, with no overall time limit.
        synchronized (result) {
            while(true) {
                if(result.get() == null) {
                    boolean interrupted = false;
                    try {
                        result.wait(20l);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                    // On interrupt the stop flag is raised, a stored action runs if present, and
                    // no ad is returned.
                    if (interrupted) {
                        stopHolder.set(true);
                        Action action = actionHolder.get();
                        if (action != null) {
                            action.invoke();
                        }
                        log.error("Interrupted during refresh");
                        return new EmptyAdResponse() {
                        };
                    }
                } else {
                    break;
                }
            }
        }

        AdResponse ad = result.get();
        log.debug("returning ad unit " + ad);
        return result.get();
    }

    /**
     * Follows the same flow as loadBannerAd with a native unit controller; on success the result
     * is an InneractiveLoadedAd that holds the spot.
     */
    private AdResponse loadNativeAd(Map<String, String> configData, Map<String, String> userData) {
        Activity activity = null;
        synchronized (activityLock) {
            activity = currentActivity;
        }
        if (activity == null) {
            log.info("activity null returning no ad");
            return new EmptyAdResponse() {
            };
        }

        final ResultHolder<AdResponse> result = new ResultHolder<AdResponse>() {
            @Override
            public synchronized void set(AdResponse input) {
                try {
                    super.set(input);
                } finally {
                    notifyAll();
                }
            }
        };
        final ResultHolder<Action> actionHolder = new ResultHolder<>();
        final ResultHolder<Boolean> stopHolder = new ResultHolder<>();
        stopHolder.set(false);

        final InneractiveAdSpot adSpot = InneractiveAdSpotManager.get().createSpot();
        InneractiveNativeAdUnitController adUnit = new InneractiveNativeAdUnitController();
        adSpot.addUnitController(adUnit);

        String appId = configData.get("FYBER_APP_ID");
        String spotId = configData.get("FYBER_SPOT_ID");
        String keywords = configData.get("FYBER_KEYWORDS");

        InneractiveAdRequestWithNative request = new InneractiveAdRequestWithNative(spotId);
        // The request is in-feed, requires title, icon and description, leaves the action
        // optional, and asks for a main asset of at least 300 by 250 and an icon of at least 30 by
        // 30.
        request.setIsInFeed(true)
                .setTitleAssetMode(InneractiveAdRequestWithNative.NativeAssetMode.REQUIRED)
                .setActionAssetMode(InneractiveAdRequestWithNative.NativeAssetMode.OPTIONAL)
                .setIconAssetMode(InneractiveAdRequestWithNative.NativeAssetMode.REQUIRED)
                .setDescriptionAssetMode(InneractiveAdRequestWithNative.NativeAssetMode.REQUIRED)
                        .setMainAssetMinSize(300, 250).setIconMinSize(30, 30)
                .setMode(InneractiveAdRequestWithNative.Mode.NATIVE_AD_ALL);

        InneractiveUserConfig userParams = new InneractiveUserConfig();
        if(userData.containsKey("USER_DATA_GENDER")) {
            if (userData.get("USER_DATA_GENDER").equalsIgnoreCase("m")) {
                userParams.setGender(InneractiveUserConfig.Gender.MALE);
            } else if (userData.get("USER_DATA_GENDER").equalsIgnoreCase("f")) {
                userParams.setGender(InneractiveUserConfig.Gender.FEMALE);
            }
        }
        if(userData.containsKey("USER_DATA_AGE")) {
            try {
                userParams.setAge(Integer.parseInt(userData.get("USER_DATA_AGE")));
            } catch (Exception e){
                log.error("ERROR", e);
            }
        }
        request.setUserParams(userParams);

        if (keywords != null) {
            request.setKeywords(keywords);
        }

        adSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
            @Override
            public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {

                // Built from the loader's context, unlike the banner layout; configData is handed
                // to the unit without a copy, and the impression callback does nothing.
                RelativeLayout layout = new RelativeLayout(context);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                layout.setLayoutParams(layoutParams);
                AdCallback<Void, AdType> adTypeAdCallback = new AdCallback<Void, AdType>() {
                    @Override
                    public Void call(AdType a) {
                        return null;
                    }
                };

                InneractiveLoadedAd inneractiveLoadedAd = new InneractiveLoadedAd(System.currentTimeMillis(), adTypeAdCallback, new ViewAdHolder(provider, layout), configData, new AdListener() {
                    @Override
                    public void onDismissed() {
                    }
                    @Override
                    public void onShown() {
                    }
                }, adSpot);

                result.set(inneractiveLoadedAd);
            }

            @Override
            public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                result.set(new EmptyAdResponse() {
                });
            }

        });

        // Posted behind the init that initFyber posted, so the SDK is initialized first.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                adSpot.requestAd(request);
            }
        });

        // The same bounded-step wait as loadBannerAd, ending on a stored result or an interrupt.
        synchronized (result) {
            while(true) {
                if(result.get() == null) {
                    boolean interrupted = false;
                    try {
                        result.wait(20l);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                    if (interrupted) {
                        stopHolder.set(true);
                        Action action = actionHolder.get();
                        if (action != null) {
                            action.invoke();
                        }
                        log.error("Interrupted during refresh");
                        return new EmptyAdResponse() {
                        };
                    }
                } else {
                    break;
                }
            }
        }

        AdResponse ad = result.get();
        log.debug("returning ad unit " + ad);
        return result.get();

    }
}
