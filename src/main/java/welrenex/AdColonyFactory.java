/*
 * Builds AdColony interstitial ads. createAd reads the current request's parameter string and
 * rejects it for the wrong device class or for invalid or missing settings. Otherwise it creates a
 * wrapper, registers it by weak reference, attaches the last known activity, and blocks, polling
 * every 10 ms, until the interstitial is filled or the request fails. setActivity pushes a new or
 * cleared activity to every live wrapper, so a wrapper created before any activity existed starts
 * its request once one arrives. Each rejection, failure or exception yields an EmptyAdResponse.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.adcolony.sdk.AdColonyInterstitial;
import com.welrenex.android.configuration.AdSpec;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdColonyFactory implements AdFactory {
    private static final LogcatLogger log = LoggerFactory.getLogger(AdColonyFactory.class);
    private final AdRequestProvider requestProvider;
    private final Context context;
    private final DeviceInfo owner;
    /**
     * Last activity given to setActivity, shared by all factories and applied to each wrapper when
     * it is created.
     */
    private static Activity activity;
    /**
     * Holds weak references, so registration does not keep wrappers alive; the set itself is the
     * monitor for every access shown here.
     */
    public static Set<WeakReference<AdColonyWrapper>> wrappers = new HashSet<WeakReference<AdColonyWrapper>>();
    private static final Object lock = new Object();

    public AdColonyFactory(Context context, DeviceInfo owner, AdRequestProvider requestProvider) {

        this.requestProvider = requestProvider;
        this.context = context;
        this.owner = owner;

    }

    public static synchronized void setActivity(Activity act) {
        synchronized (lock) {

            activity = act;
            synchronized (wrappers) {
                Set<WeakReference<AdColonyWrapper>> bad = new HashSet<WeakReference<AdColonyWrapper>>();
                for (WeakReference<AdColonyWrapper> ref : wrappers) {
                    AdColonyWrapper wrapper = ref.get();
                    if (wrapper == null) {
                        bad.add(ref);
                    } else {
                        if (activity != null && wrapper != null) {
                            wrapper.setActivity(activity);
                        } else {
                            log.debug("YuMe activity null");

                            if (wrapper != null) {
                                wrapper.clearActivity();
                            }
                        }
                    }
                }

                // Dead references are collected first and removed after the loop, because removing
                // while iterating a HashSet would throw ConcurrentModificationException.
                wrappers.removeAll(bad);

            }

        }
    }

    /**
     * "A=1;B=2" gives {A=1, B=2}. Pieces without "=" are skipped. "A=b=c" keeps only "b". "A="
     * gives A an empty value. A null input throws NullPointerException, which createAd catches and
     * returns an empty response.
     */
    private static Map<String, String> parseParams(final String params) {

        log.info("parsing params " + params);
        final Map<String, String> paramsMap = new HashMap<String, String>();
        final String[] splits = params.split(";");

        for (String s : splits) {

            if (s.contains("=")) {
                // The limit of -1 keeps trailing empty strings, so "A=" splits into "A" and "" and
                // index 1 exists; without the limit, index 1 would throw.
                String[] splits2 = s.split("=", -1);
                String name = splits2[0];
                String value = splits2[1];
                paramsMap.put(name, value);
                log.debug("key = " + name);
                log.debug("value = " + value);
            }

        }

        return paramsMap;
    }

    @Override
    public AdResponse createAd(final AdSpec spec, Map<String, String> params) {

        try {

            final Map<String, String> paramsMap = parseParams(requestProvider.getRequests().getCurrent().getParameters());
            // Only the exact string "true" enables this filter; any other value, or a missing key,
            // lets the request through.
            if ("true".equals(paramsMap.get("IGNORE_ON_PHONE"))) {
                if (!owner.isTablet()) {
                    return new EmptyAdResponse() {
                    };
                }
            }

            if ("true".equals(paramsMap.get("IGNORE_ON_TABLET"))) {
                if (owner.isTablet()) {
                    return new EmptyAdResponse() {
                    };
                }
            }
            if (!ParamValidator.isValid(paramsMap)) {
                return new EmptyAdResponse() {
                };
            }
            final String zoneId = paramsMap.get("AD_COLONY_ZONE_ID");
            final String zoneIds = paramsMap.get("AD_COLONY_ZONE_IDS");
            final String appId = paramsMap.get("AD_COLONY_APP_ID");

            // Only the app id is required here; a null zone id still goes on to the wrapper.
            if (appId == null) {
                log.debug("no ZONE_ID or APP_ID " + zoneId + " " + appId);
                return new EmptyAdResponse() {
                };
            } else {
                log.debug("ZONE_ID APP_ID " + zoneId + " " + appId);
            }

            // These flags come from the params argument, not from the parsed request string. A
            // missing key parses as false, and a null params map throws and ends as an empty
            // response.
            boolean gdprConsentAvailable = Boolean.parseBoolean(params.get("GDPR_CONSENT_AVAILABLE"));
            boolean gdprApplies = Boolean.parseBoolean(params.get("GDPR_APPLIES"));
            final AdColonyWrapper wrapper = new AdColonyWrapper(context, zoneId, zoneIds, appId, gdprApplies, gdprConsentAvailable);
            synchronized (wrappers) {
                wrappers.add(new WeakReference<AdColonyWrapper>(wrapper));
            }

            wrapper.destroy();
            // A fresh wrapper has no activity yet, so create only builds the controller. The
            // request is posted by setActivity below, or later by the static setActivity if no
            // activity is known yet.
            wrapper.create();

            if (activity != null) {
                wrapper.setActivity(activity);
            }

            final EventTracker eventTracker = new EventTracker();

            eventTracker.start();

            // Poll until the interstitial is loaded or the request fails.
            while (!wrapper.hasFailed()) {

                // The loop waits on a request posted to the main looper, so createAd must run off
                // the main thread. If no activity is ever set, hasFailed stays false and the loop
                // ends only by interruption.
                if (wrapper.isReady(false)) {

                    final long loadTime = System.currentTimeMillis();

                    // An empty container backs the ad view; the interstitial itself is displayed
                    // through AdColonyLoadedAd.show.
                    final FrameLayout container = new FrameLayout(context);

                    final AdCallback<Void, AdType> callback = new AdCallback<Void, AdType>() {

                        @Override
                        public Void call(AdType adType) {

                            log.debug("starting " + adType);

                            return null;
                        }
                    };

                    final AdColonyInterstitial interstitial = wrapper.getInterstitial();

                    return new AdColonyLoadedAd(loadTime, callback,
                            new ViewAdHolder(
                                    owner,
                                    container),
                            new HashMap<String, String>(paramsMap),
                            new AdListener() {

                                @Override
                                public void onDismissed() {

                                }

                                @Override
                                public void onShown() {

                                }
                            },
                            interstitial);
                }

                try {

                    Thread.sleep(10L);

                } catch (InterruptedException ignore) {

                    // An interrupt ends polling, and an empty response is returned.
                    break;

                }

            }

            return new EmptyAdResponse() {
            };

        } catch (Throwable t) {
            // Any Throwable, including a NullPointerException from a null parameter string, is
            // logged and becomes the empty response below.
            log.error("ERROR:", t);
        }

        return new EmptyAdResponse() {
        };
    }

}
