/*
 * Turns an ad request into an AdResponse backed by the InMobi SDK. createAd reads consent flags
 * and the current request's semicolon-separated parameters, filters by device type and makes sure
 * an Activity is known. It then initialises the SDK on the UI thread and picks a loader by ad type
 * and mode flags. The banner, native and static-banner loaders start a load on another thread and
 * block the caller on a ResultHolder until a listener fills it, a timeout passes or the thread is
 * interrupted; the interstitial path polls an InterstitialSlot instead. setActivity must be called
 * before any ad can load, because createAd returns an empty response while the shared static
 * Activity is null, and the static initialized flag and activeAds set are shared by all instances.
 */
package welrenex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequest;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiNative;
import com.inmobi.commons.core.utilities.Logger;
import com.inmobi.sdk.InMobiSdk;
import com.welrenex.android.configuration.AdSpec;
import com.welrenex.android.context.module.inmobi.InMobiRefreshedNativeAd;
import com.welrenex.engine.CoreValues;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiAdNetwork implements AdFactory {


    private static final LogcatLogger log = LoggerFactory.getLogger(InMobiAdNetwork.class);

    /**
     * Supplies the current request whose parameter string drives every createAd call; the orig map
     * passed to createAd only supplies consent and user data.
     */
    private final AdRequestProvider config;
    private final Context context;


    public InMobiAdNetwork(
            Context context,
            DeviceInfo di,
            AdRequestProvider requestProvider
    ) {
        this.config = requestProvider;
        this.context = context;
        this.deviceInfo = di;
    }


    /**
     * Weak references to every interstitial slot created by createAd, so setActivity can move them
     * to a new Activity without keeping finished slots alive. Cleared references are pruned only
     * inside setActivity, and all access synchronises on the set itself.
     */
    public static Set<WeakReference<InterstitialSlot>> activeAds = new HashSet<WeakReference<InterstitialSlot>>();


    /**
     * Latest Activity from setActivity; loaders need it to create SDK views and to reach its UI
     * thread, and createAd and loadNativeAd read it under activityLock.
     */
    private static Activity activity;

    private static final Object activityLock = new Object();

    /**
     * Stores the new Activity and moves every still-live interstitial slot to it, or detaches them
     * all when ac is null. Slots whose weak reference has been cleared are collected first and
     * removed after the loop, since removing from the HashSet while iterating it would throw
     * ConcurrentModificationException.
     */
    public static synchronized void setActivity(Activity ac) {
        synchronized (activityLock) {
            activity = ac;
            synchronized (activeAds) {
                Set<WeakReference<InterstitialSlot>> toRemove = new HashSet<WeakReference<InterstitialSlot>>();

                for (WeakReference<InterstitialSlot> r : activeAds) {
                    InterstitialSlot next = r.get();
                    if (next == null) {
                        toRemove.add(r);
                    } else {
                        if (ac == null || next == null) {
                            log.info("YuMe activity null");
                            if (next != null) {
                                next.detachActivity();
                            }
                        } else {
                            next.attachActivity(ac);
                        }
                    }
                }

                activeAds.removeAll(toRemove);
            }
        }
    }


    /**
     * Splits a string like "A=1;B;C=" into {A=1, C=""}: pieces without '=' are dropped, and the -1
     * limit keeps an empty value after a trailing '='. Only the text between the first and second
     * '=' is kept, so "K=a=b" gives "a", and a repeated key keeps its last value.
     */
    private static Map<String, String> parseParams(String params) {
        log.debug("parsing params " + params);
        String[] splits = params.split(";");

        Map<String, String> toRet = new HashMap<String, String>();

        for (String s : splits) {
            if (s.contains("=")) {

                String[] kv = s.split("=", -1);

                String key = kv[0];
                String val = kv[1];

                toRet.put(key, val);

                log.info("key = " + key);
                log.info("value = " + val);

            }
        }

        return toRet;
    }

    /**
     * Static, so SDK initialisation happens at most once per process across all instances; it is
     * set on the UI thread inside initSdk, not on the caller's thread.
     */
    private static boolean initialized = false;

    @Override
    public AdResponse createAd(AdSpec typ, final Map<String, String> orig) {
        try {
            // A missing key parses as false, so absent consent data means no personalised ads and
            // GDPR not applying.
            boolean canShowPersonalizedAds = Boolean.parseBoolean(orig.get("GDPR_CONSENT_AVAILABLE"));
            boolean gdprApplies = Boolean.parseBoolean(orig.get("GDPR_APPLIES"));

            // Sent on every call, even before the SDK has been initialised, so consent changes
            // reach the SDK between requests.
            updateGdprConsent(canShowPersonalizedAds, gdprApplies);

            final Map<String, String> parsed;

            parsed = parseParams(config.getRequests().getCurrent().getParameters());

            // The device filters accept only the exact lower-case string "true"; any other value
            // leaves the request on both device types.
            if ("true".equals(parsed.get("IGNORE_ON_PHONE")) && !deviceInfo.isTablet()) {
                return new EmptyAdResponse() {
                };
            }

            if ("true".equals(parsed.get("IGNORE_ON_TABLET")) && deviceInfo.isTablet()) {
                return new EmptyAdResponse() {
                };
            }

            if (!ParamValidator.isValid(parsed)) {
                return new EmptyAdResponse() {
                };
            }


            final String appId = parsed.get("INMOBI_ACCOUNT_ID");

            final String placementId = parsed.get("INMOBI_PLACEMENT_ID");

            // Both ids are required for every ad type; an absent key yields null here and ends
            // with an empty response.
            if (appId == null || placementId == null) {
                log.info("no ZONE_ID or APP_ID " + appId + " " + placementId);

                return new EmptyAdResponse() {
                };
            }


            // Each mode flag stays false unless its key is present and parses as true, ignoring
            // case.
            String banner = parsed.get("BANNER_MODE");
            boolean bannerMode = false;
            if (banner != null) {
                bannerMode = Boolean.parseBoolean(banner);
            }


            String banner2 = parsed.get("BANNER_MODE_TWO");
            boolean bannerModeTwo = false;
            if (banner2 != null) {
                bannerModeTwo = Boolean.parseBoolean(banner2);
            }


            String native1 = parsed.get("NATIVE_MODE");
            boolean nativeMode = false;
            if (native1 != null) {
                nativeMode = Boolean.parseBoolean(native1);
            }


            final Activity act;

            // One snapshot of the Activity is used for the whole request, so a concurrent
            // setActivity cannot swap it midway.
            synchronized (activityLock) {
                act = activity;
            }

            if (act == null) {
                log.info("activity null 1");
                return new EmptyAdResponse() {
                };
            }

            // Captured before initSdk, because initSdk's UI-thread task may set initialized at any
            // moment after this.
            boolean firstIter = !initialized;
            initSdk(act, appId, parsed, orig, gdprApplies, canShowPersonalizedAds);


            long sleepTime = 0;

            // INMOBI_SLEEP_TIME overrides the pause: "skip" in any case returns no ad, and a
            // number is used as milliseconds. A non-numeric or negative value throws and ends in
            // the empty response through the outer catch. Without the key the pause is 1 ms on the
            // first request and 500 ms afterwards.
            if (parsed.containsKey("INMOBI_SLEEP_TIME")) {
                String sleepTimeValue = parsed.get("INMOBI_SLEEP_TIME");
                if (sleepTimeValue.equalsIgnoreCase("skip")) {
                    return new EmptyAdResponse() {
                    };
                }
                sleepTime = Long.parseLong(sleepTimeValue);
            } else {
                if (!firstIter) {
                    sleepTime = 500;
                } else {
                    sleepTime = 1;
                }
            }

            // An interrupt during this sleep also ends in the empty response through the outer
            // catch.
            Thread.sleep(sleepTime);

            log.info("ZONE_ID APP_ID " + appId + " " + placementId);
            switch (typ) {
                case STATIC_MED_RECT:
                case STATIC_BANNER:

                    // Tablets get a 728x90 slot and phones 320x50; STATIC_MED_RECT uses the same
                    // sizes as STATIC_BANNER.
                    if (deviceInfo.isTablet()) {
                        return loadStaticBanner(728, 90, parsed);
                    }

                    return loadStaticBanner(320, 50, parsed);


                case VIDEO:
                case STATIC_INTERSTITIAL:
                    // For full-screen types the mode flags are checked in this order, so
                    // BANNER_MODE wins when several are true; with none set the interstitial slot
                    // path below runs.
                    if (bannerMode) {
                        return loadBannerAd(320, 480, parsed);
                    } else if (bannerModeTwo) {
                        return loadStaticBanner(320, 480, parsed);
                    } else if (nativeMode) {
                        return loadNativeAd(parsed);

                    }

                    InterstitialSlot slot = new InterstitialSlot(context, appId, placementId);

                    // Registered before loading, so a setActivity call made while this request is
                    // still polling also reaches the slot.
                    synchronized (activeAds) {

                        activeAds.add(new WeakReference<InterstitialSlot>(slot));
                    }

                    slot.destroy();
                    slot.load();
                    slot.attachActivity(act);

                    EventTracker eventTracker = new EventTracker();

                    eventTracker.start();

                    // Polls every 10 ms with no timeout. The first poll that sees canShow()
                    // returns an ad. If hasFailed() becomes true before that, the loop ends and
                    // control falls through to default, giving an empty response. An interrupt
                    // also gives an empty response.
                    while (slot == null || !slot.hasFailed()) {
                        if (!(slot == null || !slot.canShow())) {
                            // An empty FrameLayout serves as the holder view; the interstitial
                            // itself is displayed through the show callback passed below, not
                            // through this view.
                            final FrameLayout mView = new FrameLayout(context);

                            AdCallback<Void, AdType> onImp = new AdCallback<Void, AdType>() {
                                @Override
                                public Void call(AdType param) {
                                    log.info("starting " + param);

                                    return null;
                                }

                            };

                            // The params map is copied, so later changes to parsed do not reach
                            // the ad.
                            return new InMobiInterstitialAd(
                                    System.currentTimeMillis(),
                                    onImp,
                                    new ViewAdHolder(deviceInfo, mView),
                                    new HashMap<String, String>(parsed),
                                    new AdListener() {
                                        @Override
                                        public void onShown() {

                                        }

                                        @Override
                                        public void onDismissed() {
                                        }

                                    },
                                    new AdCallback<Void, Activity>() {
                                        @Override
                                        public Void call(Activity act) {
                                            log.info("Showing ad " + slot);
                                            // Checks canShow again at show time, so a show request
                                            // made after the slot stopped being showable does
                                            // nothing.
                                            if (!(slot == null || !slot.canShow())) {
                                                log.info("Showing ad2 " + slot);
                                                slot.show(act);
                                            }

                                            return null;
                                        }
                                    },
                                    slot.getAd()
                            );

                        }


                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return new EmptyAdResponse() {
                            };
                        }
                    }

                // Reached for unlisted ad types and when the interstitial slot reports failure;
                // both end in the empty response below.
                default:
                    break;
            }

        } catch (Throwable t) {
            // Any throwable, such as a bad number in the parameters or an interrupted sleep, is
            // logged and turned into the empty response.
            log.error("ERROR:", t);
        }

        return new EmptyAdResponse() {
        };
    }

    private final DeviceInfo deviceInfo;

    /**
     * Posts all setup to the UI thread and returns at once, so the SDK may not be ready when this
     * returns. ENABLE_INMOBI_LOGGING turns on debug logging whenever the key is present, whatever
     * its value.
     */
    private void initSdk(final Activity act, final String appId, final Map<String, String> params, final Map<String, String> extra, final boolean gdprApplies, final boolean canShowPersonalizedAds) {


        log.info("doing init");


        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    log.info("doing init 2");

                    if (params.containsKey("ENABLE_INMOBI_LOGGING")) {
                        InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
                        Logger.a(Logger.InternalLogLevel.INTERNAL);
                    }


                    // init runs only on the first pass; initialized is set even when init threw,
                    // so a failed init is not retried.
                    if (!initialized) {
                        try {
                            JSONObject consentObject = null;
                            try {
                                consentObject = new JSONObject();
                                consentObject.put("gdpr_consent_available", canShowPersonalizedAds);
                                consentObject.put("gdpr", gdprApplies ? "1" : "0");

                                // The consent object uses the same keys and "1"/"0" encoding as
                                // updateGdprConsent.
                                InMobiSdk.init(act, appId, consentObject);
                            } catch (JSONException e) {
                                log.error("ERROR", e);

                                // Falls back to initialising without consent data if the JSON
                                // object could not be built.
                                InMobiSdk.init(act, appId);
                            }
                        } catch (Exception e) {
                            log.error("ERROR", e);
                        }
                        initialized = true;
                    }

                    try {
                        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                        // Either location permission is enough; getLastKnownLocation can return
                        // null when no GPS fix exists, and any error here is logged without
                        // stopping the gender and age steps.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            InMobiSdk.setLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                        }
                    } catch (Throwable t) {
                        log.error("ERROR from getLocation(): ", t);
                    }


                    if (extra.containsKey("USER_DATA_GENDER")) {
                        // Only "m" and "f", in any case, set a gender; other values are ignored.
                        if (extra.get("USER_DATA_GENDER").equalsIgnoreCase("m")) {
                            InMobiSdk.setGender(InMobiSdk.Gender.MALE);
                        } else if (extra.get("USER_DATA_GENDER").equalsIgnoreCase("f")) {
                            InMobiSdk.setGender(InMobiSdk.Gender.FEMALE);
                        }
                    }

                    if (extra.containsKey("USER_DATA_AGE")) {
                        try {
                            // A non-numeric age is logged and skipped.
                            InMobiSdk.setAge(Integer.parseInt(extra.get("USER_DATA_AGE")));
                        } catch (NumberFormatException e) {
                            log.error("error", e);
                        }

                    }
                } catch (Exception e) {
                    log.error("ERROR", e);

                }
            }
        });
    }

    /**
     * Requests a banner of the given size on deviceInfo's executor and blocks the caller until the
     * request listener posts a result, LOAD_TIMEOUT_MS (default 3500) passes, or the thread is
     * interrupted; the last two return an empty response.
     */
    private AdResponse loadBannerAd(final int width, final int height, final Map<String, String> params) {
        final String appId = params.get("INMOBI_ACCOUNT_ID");

        final String placementId = params.get("INMOBI_PLACEMENT_ID");

        // set is overridden to call notifyAll under the holder's monitor, waking the waiting loop
        // below as soon as a result arrives instead of at its next 20 ms timeout.
        ResultHolder<AdResponse> responseHolder = new ResultHolder<AdResponse>() {
            @Override
            public synchronized void set(AdResponse t) {
                try {
                    super.set(t);
                } finally {
                    notifyAll();
                }
            }

        };


        // Invoked on timeout or interrupt if an action has been stored; timedOut records that the
        // wait ended without a result.
        ResultHolder<Action> cancelAction = new ResultHolder<Action>();

        ResultHolder<Boolean> timedOut = new ResultHolder<Boolean>();

        timedOut.set(false);


        final Activity act = activity;

        if (act == null) {
            log.debug("activity null returning no ad");
            return new EmptyAdResponse() {
            };
        }


        // The request is built and sent off the calling thread; the listener can set
        // responseHolder from whatever thread the SDK calls back on, which is why set synchronises
        // on the holder.
        deviceInfo.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                log.info("doing request");
                final InMobiAdRequest request = new InMobiAdRequest.Builder(Long.parseLong(placementId)).setSlotSize(width, height).build();

                InMobiBanner.BannerAdRequestListener bannerAdRequestListener = new InMobiBanner.BannerAdRequestListener() {
                    @Override
                    public void onAdRequestCompleted(InMobiAdRequestStatus status, InMobiBanner inMobiBanner) {
                        log.info("request completeed");
                        // Only a NO_ERROR status with a banner counts as success; anything else
                        // stores an empty response, so the waiter returns at once rather than
                        // running out its timeout.
                        if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_ERROR && inMobiBanner != null) {
                            log.info("created not null");
                            AdCallback<Void, AdType> onStart = new AdCallback<Void, AdType>() {
                                @Override
                                public Void call(AdType param) {
                                    log.info("onStart");

                                    return null;
                                }

                            };
                            long timestamp = System.currentTimeMillis();

                            // Gets its own copy of params; a click later sets AD_CLICKED on these
                            // property states.
                            PropertyStates propertyStates = new PropertyStates(new HashMap<String, String>(params));


                            InMobiBannerAd bannerAd = null;
                            // Replaces the listener with one whose only effect is recording
                            // clicks.
                            inMobiBanner.setListener(new InMobiBanner.BannerAdListener() {
                                @Override
                                public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {

                                }

                                @Override
                                public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {

                                }

                                @Override
                                public void onAdDisplayed(InMobiBanner inMobiBanner) {

                                }

                                @Override
                                public void onAdDismissed(InMobiBanner inMobiBanner) {

                                }

                                @Override
                                public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {

                                    propertyStates.setProperty("AD_CLICKED", "true");
                                }

                                @Override
                                public void onUserLeftApplication(InMobiBanner inMobiBanner) {

                                }

                                @Override
                                public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {

                                }
                            });


                            bannerAd = new InMobiBannerAd(timestamp, onStart, new ViewAdHolder(deviceInfo, inMobiBanner), propertyStates, new AdListener() {
                                        @Override
                                        public void onShown() {
                                        }

                                        @Override
                                        public void onDismissed() {
                                        }

                                    }
                            );

                            responseHolder.set(bannerAd);
                        } else {
                            log.debug("ad null returning no ad");
                            responseHolder.set(new EmptyAdResponse() {
                            });
                        }


                    }


                };


                InMobiBanner.requestAd(act, request, bannerAdRequestListener);
            }
        });


        // A LOAD_TIMEOUT_MS that is not a number throws out of this method into createAd's catch,
        // giving no ad.
        long timeout = 3500;


        if (params.containsKey("LOAD_TIMEOUT_MS")) {
            timeout = Long.parseLong(params.get("LOAD_TIMEOUT_MS"));
        }

        EventTracker eventTracker = new EventTracker();
        eventTracker.start();

        synchronized (responseHolder) {
            boolean loaded = false;

            // wait(20) releases the holder's monitor so set can enter, and each pass checks the
            // holder before the deadline, so a result stored just before expiry still wins. With
            // timeout 3500 the loop gives up on the first check where elapsed exceeds 3500, at
            // most one 20 ms wait later.
            while (!loaded) {
                if (responseHolder.get() != null) {
                    loaded = true;
                    continue;
                }

                boolean stop = false;
                try {
                    responseHolder.wait(20);
                } catch (InterruptedException e) {
                    stop = true;
                }

                if (timeout < eventTracker.elapsed()) {
                    log.debug("TIMEOUT EXPIRED");
                    stop = true;
                }

                if (stop) {
                    timedOut.set(true);
                    Action cancelIt = cancelAction.get();
                    if (cancelIt != null) {
                        cancelIt.invoke();
                    }

                    log.error("Interrupted during refresh");
                    return new EmptyAdResponse() {
                    };
                }
            }


            AdResponse ret = responseHolder.get();
            log.info("returning ad unit " + ret);
            return responseHolder.get();
        }


    }

    /**
     * Loads a native ad on the UI thread and waits for its listener the same way loadBannerAd
     * does. Success wraps the SDK object in an InMobiRefreshedNativeAd with a full-size
     * RelativeLayout as its view, failure gives an empty response, and LOAD_TIMEOUT_MS or an
     * interrupt ends the wait with no ad.
     */
    private AdResponse loadNativeAd(final Map<String, String> params) {
        ResultHolder<AdResponse> responseHolder = new ResultHolder<AdResponse>() {
            @Override
            public synchronized void set(AdResponse t) {
                try {
                    super.set(t);
                } finally {
                    notifyAll();
                }
            }

        };

        final String appId = params.get("INMOBI_ACCOUNT_ID");

        final String placementId = params.get("INMOBI_PLACEMENT_ID");

        ResultHolder<Action> cancelAction = new ResultHolder<Action>();

        ResultHolder<Boolean> timedOut = new ResultHolder<Boolean>();

        timedOut.set(false);

        final Activity act;
        synchronized (activityLock) {
            act = activity;
        }

        if (act == null) {
            log.debug("activity null returning no ad");
            return new EmptyAdResponse() {
            };
        }


        final Context con = context;

        // Only onAdLoadSucceeded and onAdLoadFailed fill the holder; the other callbacks log or do
        // nothing.
        InMobiNative.NativeAdListener nativeAdListener = new InMobiNative.NativeAdListener() {
            @Override
            public void onAdLoadSucceeded(@NonNull InMobiNative inMobiNative) {
                log.info("Succeeded to load inmobi native");

                final RelativeLayout mView = new RelativeLayout(con);

                mView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT)
                );


                AdCallback<Void, AdType> onStart = new AdCallback<Void, AdType>() {
                    @Override
                    public Void call(AdType param) {


                        return null;
                    }
                };
                long timestamp = System.currentTimeMillis();

                // Receives the caller's params map itself rather than a copy.
                InMobiRefreshedNativeAd loadedAd = new InMobiRefreshedNativeAd(
                        timestamp,
                        onStart,
                        new ViewAdHolder(deviceInfo, mView),
                        params, new AdListener() {
                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onDismissed() {

                    }

                },
                        inMobiNative
                );


                responseHolder.set(loadedAd);


            }

            @Override
            public void onAdLoadFailed(@NonNull InMobiNative inMobiNative, @NonNull InMobiAdRequestStatus loadError) {
                log.info("failed to load inmobi native " + loadError.getMessage());
                responseHolder.set(new EmptyAdResponse() {
                });
            }

            @Override
            public void onAdFullScreenDismissed(@NonNull InMobiNative inMobiNative) {

            }

            @Override
            public void onAdFullScreenWillDisplay(@NonNull InMobiNative inMobiNative) {

            }

            @Override
            public void onAdFullScreenDisplayed(@NonNull InMobiNative inMobiNative) {

            }

            @Override
            public void onUserWillLeaveApplication(@NonNull InMobiNative inMobiNative) {

            }

            @Override
            public void onAdImpressed(@NonNull InMobiNative inMobiNative) {
                log.info("inmobi native ad impression");
            }

            @Override
            public void onAdClicked(@NonNull InMobiNative inMobiNative) {
                log.info("inmobi native ad clicked");
            }

            @Override
            public void onMediaPlaybackComplete(@NonNull InMobiNative inMobiNative) {
                log.info("inmobi native media playback complete");
            }

            @Override
            public void onAdStatusChanged(@NonNull InMobiNative inMobiNative) {
                log.info("inmobi native ad status changed");

            }

            @Override
            public void onUserSkippedMedia(@NonNull InMobiNative inMobiNative) {

            }
        };

        // The native object is created and loaded on the Activity's UI thread; if this method is
        // already on that thread, runOnUiThread runs it immediately.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InMobiNative nativeAd = new InMobiNative(act, Long.parseLong(placementId), nativeAdListener);

                nativeAd.load();
            }
        });


        long timeout = 3500;


        if (params.containsKey("LOAD_TIMEOUT_MS")) {
            timeout = Long.parseLong(params.get("LOAD_TIMEOUT_MS"));
        }

        EventTracker eventTracker = new EventTracker();
        eventTracker.start();

        synchronized (responseHolder) {
            boolean loaded = false;

            while (!loaded) {
                if (responseHolder.get() != null) {
                    loaded = true;
                    continue;
                }

                boolean stop = false;
                try {
                    responseHolder.wait(20);
                } catch (InterruptedException e) {
                    stop = true;
                }

                if (timeout < eventTracker.elapsed()) {
                    log.debug("TIMEOUT EXPIRED");
                    stop = true;
                }

                if (stop) {
                    timedOut.set(true);
                    Action cancelIt = cancelAction.get();
                    if (cancelIt != null) {
                        cancelIt.invoke();
                    }

                    log.error("Interrupted during refresh");
                    return new EmptyAdResponse() {
                    };
                }
            }


            AdResponse ret = responseHolder.get();
            log.info("returning ad unit " + ret);
            return responseHolder.get();
        }


    }

    /**
     * Creates and loads a banner view on the main looper, with auto-refresh off and the requested
     * size, then blocks until the banner listener reports success or failure. Unlike the other
     * loaders, only an interrupt ends this wait early.
     */
    private AdResponse loadStaticBanner(final int width, final int height, final Map<String, String> params) {

        log.debug("static banner type");
        ResultHolder<AdResponse> responseHolder = new ResultHolder<AdResponse>() {
            @Override
            public synchronized void set(AdResponse t) {
                try {
                    super.set(t);
                } finally {
                    notifyAll();
                }
            }

        };


        ResultHolder<Action> cancelAction = new ResultHolder<Action>();

        ResultHolder<Boolean> timedOut = new ResultHolder<Boolean>();

        timedOut.set(false);

        final Activity act = activity;

        if (act == null) {
            log.debug("activity null returning no ad");
            return new EmptyAdResponse() {
            };
        }


        // Posting to the main looper keeps view creation on the UI thread whatever thread calls
        // this method.
        SafeHandler handler = new SafeHandler(Looper.getMainLooper());

        final String appId = params.get("INMOBI_ACCOUNT_ID");

        final String placementId = params.get("INMOBI_PLACEMENT_ID");

        handler.post(new Runnable() {
            @Override
            public void run() {


                InMobiBanner banner = new InMobiBanner(act, Long.parseLong(placementId));

                Map<Object, Object> extras = new HashMap<Object, Object>();

                // The extras are attached before load so they accompany this request.
                extras.put("tp", "c_welrenex");
                extras.put("tp-ver", String.valueOf(CoreValues.getCV()));

                banner.setExtras(extras
                );
                banner.setListener(new InMobiBanner.BannerAdListener() {
                    @Override
                    public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                        log.debug("loaded success");


                        if (inMobiBanner != null) {
                            log.info("created not null");
                            AdCallback<Void, AdType> onStart = new AdCallback<Void, AdType>() {
                                @Override
                                public Void call(AdType param) {
                                    log.info("onStart");

                                    return null;
                                }

                            };
                            long timestamp = System.currentTimeMillis();

                            PropertyStates propertyStates = new PropertyStates(new HashMap<String, String>(params));


                            InMobiBannerAd bannerAd = null;
                            // After a successful load the listener is swapped for one that only
                            // marks AD_CLICKED, so later callbacks no longer touch responseHolder.
                            banner.setListener(new InMobiBanner.BannerAdListener() {
                                @Override
                                public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {

                                }

                                @Override
                                public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {

                                }

                                @Override
                                public void onAdDisplayed(InMobiBanner inMobiBanner) {

                                }

                                @Override
                                public void onAdDismissed(InMobiBanner inMobiBanner) {

                                }

                                @Override
                                public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {

                                    propertyStates.setProperty("AD_CLICKED", "true");
                                }

                                @Override
                                public void onUserLeftApplication(InMobiBanner inMobiBanner) {

                                }

                                @Override
                                public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {

                                }
                            });


                            bannerAd = new InMobiBannerAd(timestamp, onStart, new ViewAdHolder(deviceInfo, banner), propertyStates, new AdListener() {
                                        @Override
                                        public void onShown() {
                                        }

                                        @Override
                                        public void onDismissed() {
                                        }

                                    }
                            );

                            responseHolder.set(bannerAd);
                        } else {
                            log.debug("ad null returning no ad");
                            responseHolder.set(new EmptyAdResponse() {
                            });
                        }


                    }


                    @Override
                    public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus
                            inMobiAdRequestStatus) {
                        log.debug("onAdLoadFailed " + inMobiAdRequestStatus.getMessage());

                        // Failure also fills the holder, which is the only way apart from an
                        // interrupt for the wait below to end.
                        responseHolder.set(new EmptyAdResponse() {
                        });
                    }

                    @Override
                    public void onAdDisplayed(InMobiBanner inMobiBanner) {
                        log.debug("onAdDisplayed ");
                    }

                    @Override
                    public void onAdDismissed(InMobiBanner inMobiBanner) {
                        log.debug("onAdDisplayed ");
                    }

                    @Override
                    public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                        log.debug("onAdDisplayed ");
                    }

                    @Override
                    public void onUserLeftApplication(InMobiBanner inMobiBanner) {
                        log.debug("onAdDisplayed ");
                    }

                    @Override
                    public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                        log.debug("onAdDisplayed ");
                    }
                });


                // Listener, auto-refresh setting and size are all applied before load, so the
                // first load uses them.
                banner.setEnableAutoRefresh(false);
                banner.setBannerSize(width, height);

                banner.load();

            }
        });

        // no timeout here: waits until the banner reports success or failure
        synchronized (responseHolder) {
            boolean loaded = false;

            while (!loaded) {
                if (responseHolder.get() != null) {
                    loaded = true;
                    continue;
                }

                boolean stop = false;
                try {
                    responseHolder.wait(20);
                } catch (InterruptedException e) {
                    stop = true;
                }

                if (stop) {
                    timedOut.set(true);
                    Action cancelIt = cancelAction.get();
                    if (cancelIt != null) {
                        cancelIt.invoke();
                    }

                    log.error("Interrupted during refresh");
                    return new EmptyAdResponse() {
                    };
                }
            }


            AdResponse ret = responseHolder.get();
            log.info("returning ad unit " + ret);
            return responseHolder.get();
        }

    }


    /**
     * Pushes consent to the SDK as a JSON object; for example (true, false) sends
     * gdpr_consent_available true and gdpr "0". A JSON error is logged and nothing is sent.
     */
    public void updateGdprConsent(boolean consent, boolean gdprApplies) {
        try {
            JSONObject consentObject = new JSONObject();
            consentObject.put("gdpr_consent_available", consent);
            consentObject.put("gdpr", gdprApplies ? "1" : "0");

            InMobiSdk.updateGDPRConsent(consentObject);
        } catch (JSONException e) {
            log.info("JSON ERROR", e);
        }
    }
}
