/*
 * Builds Unity ads on demand. createAd parses the current request's semicolon-separated parameters
 * and filters by device type, validity and API level. It then creates a UnitySessionHolder, starts
 * its Unity session and blocks, polling every 10 ms, until the session fails or Unity reports an
 * ad ready. A ready ad comes back as a UnityLoadedAd whose Activity callback shows the ad through
 * the holder; every filter, failure, interrupt or thrown error ends in an EmptyAdResponse instead.
 * Holders are registered weakly in the static sessions set, and onActivityChanged gives live
 * holders the current Activity and prunes collected ones.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import com.welrenex.android.configuration.AdSpec;
import com.unity3d.ads.UnityAds;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class UnityAdLoader implements AdFactory {
    private final DeviceInfo config;
    private final Context context;
    private final AdRequestProvider adSource;
    /**
     * Weak references keep registration from holding holders alive. Both readers and writers
     * synchronize on the set itself.
     */
    public static Set<WeakReference<UnitySessionHolder>> sessions = new HashSet<WeakReference<UnitySessionHolder>>();
    private static final LogcatLogger log = LoggerFactory.getLogger(UnityAdLoader.class);
    private String gameId = null;
    private String placementId = null;
    private boolean nativeMode = false;
    private final ExecutorService executor;
    /**
     * Shared by all loaders: the last Activity passed to onActivityChanged, or null. createAd
     * hands it to each new holder so its session can start at once.
     */
    private static Activity unityActivity;
    private static final Object lock = new Object();

    public UnityAdLoader(Context context, DeviceInfo config, AdRequestProvider adSource, ExecutorService executor) {
        super();
        this.adSource = adSource;
        this.context = context;
        this.config = config;
        this.executor = executor;
    }

    /**
     * Locks in a fixed order: the class monitor, then lock, then sessions. A null Activity clears
     * every live holder's Activity. Collected references are gathered first and removed after the
     * loop, because removing from a HashSet while iterating it would throw
     * ConcurrentModificationException.
     */
    public synchronized static void onActivityChanged(Activity activity) {
        synchronized (lock) {
            unityActivity = activity;
            synchronized (sessions) {
                Set<WeakReference<UnitySessionHolder>> toRem = new HashSet<WeakReference<UnitySessionHolder>>();
                for (WeakReference<UnitySessionHolder> ref : sessions) {
                    UnitySessionHolder holder = ref.get();
                    if (holder == null) {
                        toRem.add(ref);
                    } else if (activity != null && holder != null) {
                        holder.setActivity(activity);
                    } else {
                        log.debug("Unity activity null");
                        if (holder != null) {
                            holder.clearActivity();
                        }
                    }
                }
                sessions.removeAll(toRem);
            }
        }
    }

    /**
     * "a=1;b=2" gives {a=1, b=2}; entries without '=' are skipped and "k=v=w" keeps only v. A pair
     * ending in '=' gives an empty value. A null string throws; createAd catches that into an empty
     * response.
     */
    private static Map<String, String> parseParams(String params) {
        log.info("parsing params " + params);
        Map<String, String> parms = new HashMap<String, String>();
        for (String key_value : params.split(";")) {
            if (key_value.contains("=")) {
                // The -1 limit is what keeps the trailing empty part. With the default limit, "k="
                // would split into one element and reading index 1 would throw.
                String[] key_val = key_value.split("=", -1);
                String key = key_val[0];
                String value = key_val[1];
                parms.put(key, value);
                log.debug("key = " + key);
                log.debug("value = " + value);
            }
        }

        return parms;
    }

    @Override
    public AdResponse createAd(AdSpec spec, Map<String, String> additionalParams) {
        try {
            // A null parameter string makes parseParams throw, and the outer catch turns that into
            // an empty response.
            Map<String, String> params = parseParams(adSource.getRequests().getCurrent().getParameters());

            // The match is exact and case-sensitive, unlike UNITY_DEBUG_MODE below:
            // IGNORE_ON_PHONE=True does not filter.
            if ("true".equals(params.get("IGNORE_ON_PHONE")) && !config.isTablet()) {
                return new EmptyAdResponse() {
                };
            }

            if ("true".equals(params.get("IGNORE_ON_TABLET")) && config.isTablet()) {
                return new EmptyAdResponse() {
                };
            }

            if (!ParamValidator.isValid(params)) {
                return new EmptyAdResponse() {
                };
            }

            // The debug mode is SDK-wide and set on every call, so it follows the most recent
            // request.
            if ("true".equalsIgnoreCase(params.get("UNITY_DEBUG_MODE"))) {
                UnityAds.setDebugMode(true);
            } else {
                UnityAds.setDebugMode(false);
            }

            final String placementId;

            // UNITY_GAMEID wins over UNITY_PLACEMENT_ID. If neither key is present, placementId is
            // null and is passed on as is.
            if (params.containsKey("UNITY_GAMEID")) {
                placementId = params.get("UNITY_GAMEID");
            } else {
                placementId = params.get("UNITY_PLACEMENT_ID");
            }

            String nativeMode = params.get("NATIVE_MODE");

            // NATIVE_MODE can only switch the flag on. Once any request sets it, it stays true for
            // this loader.
            if (nativeMode != null) {
                if (Boolean.parseBoolean(nativeMode)) {
                    this.nativeMode = true;
                }
            }

            gameId = config.getAppId();

            log.debug("UNITY_PLACEMENT_ID = " + placementId);

            // Requests skip devices below API 16 by default. Example: SKIP_VERSIONS_LESS_THAN=21
            // on API 19 returns an empty response. A non-numeric value throws
            // NumberFormatException, which the outer catch also turns into an empty response.
            String skip = params.get("SKIP_VERSIONS_LESS_THAN");
            if (skip == null) {
                skip = "16";
            }


            if (Build.VERSION.SDK_INT < Integer.parseInt(skip)) {
                return new EmptyAdResponse() {
                };
            }

            log.debug("Unity refresh sessionizer == null");

            log.debug("activity = " + unityActivity);
            final UnitySessionHolder sessionizer = new UnitySessionHolder(
                    config,
                    context,
                    placementId,
                    params,
                    spec,
                    executor
            );
            // Registered before the Activity check, so a holder created while no Activity is known
            // still gets one from a later onActivityChanged.
            synchronized (sessions) {
                sessions.add(new WeakReference<UnitySessionHolder>(sessionizer));
            }

            // UnityAdSession.start ignores a null Activity. Without a known Activity, the session
            // created below waits until setActivity supplies one.
            if (unityActivity != null) {
                log.debug("Unity refresh  activity != null");
                sessionizer.setActivity(unityActivity);
            }

            // On a new holder, session is still null, so endSession has nothing to drop and
            // startSession creates and starts the session.
            sessionizer.endSession();

            sessionizer.startSession();

            new EventTracker().start();

            // Poll until the session has either failed or has an ad available
            while (true) {
                log.debug("Unity  refresh while (true)");
                // The loop has no time limit of its own. It ends only on failure, readiness, an
                // interrupt or a thrown error.
                if (sessionizer != null) {
                    // hasFailed is true only after the session reported a Unity error, which yields
                    // an empty response.
                    if (sessionizer.hasFailed()) {
                        return new EmptyAdResponse() {
                        };
                    }

                    // Availability comes from the static UnityAds.isReady(), so it reflects the
                    // SDK as a whole rather than this holder's placement.
                    if (sessionizer.isAdAvailable()) {
                        log.debug("Unity  refresh sessionizer.isAdAvailable()");
                        if (sessionizer.hasFailed()) {
                            log.debug("Unity refresh  sessionizer.failedLoad()");
                            return new EmptyAdResponse() {
                            };
                        }

                        FrameLayout view = new FrameLayout(context);
                        log.debug("Unity  refresh new FrameLayout(context)");
                        AdCallback<Void, AdType> onStart = new AdCallback<Void, AdType>() {
                            @Override
                            public Void call(AdType adType) {
                                log.debug("starting " + adType);
                                return null;
                            }
                        };
                        log.debug("Unity  refresh after onStart");

                        AdView adView = new ViewAdHolder(config, view);

                        AdListener listener = new AdListener() {
                            @Override
                            public void onShown() {

                            }

                            @Override
                            public void onDismissed() {

                            }
                        };

                        return new UnityLoadedAd(
                                System.currentTimeMillis(),
                                onStart,
                                adView,
                                new HashMap<String, String>(params),
                                listener,
                                new AdCallback<Void, Activity>() {
                                    @Override
                                    public Void call(Activity activity) {
                                        log.debug("Unity  refresh callback b4 adavail");
                                        // Shows only if Unity still reports ready when the
                                        // Activity arrives. The holder's onActivity then drops its
                                        // session, so a second call shows nothing.
                                        if (sessionizer != null) {
                                            if (sessionizer.isAdAvailable()) {
                                                log.debug("Unity  refresh sessionizer.isAdAvailable()");
                                                sessionizer.onActivity(activity);
                                            }
                                        }
                                        return null;
                                    }
                                }, sessionizer.getSession()
                        );
                    }
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt during the wait gives up and returns an empty response.
                    return new EmptyAdResponse() {
                    };
                }
            }
        } catch (Throwable t) {
            log.error("failed to load Unity ad " + t.getLocalizedMessage());
            log.error("ERROR: " + t.getMessage(), t);
            return new EmptyAdResponse() {
            };
        }
    }
}
