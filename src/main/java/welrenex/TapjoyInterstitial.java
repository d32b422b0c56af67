/*
 * Connects to the Tapjoy SDK on the main thread, requests one placement, and turns the SDK's
 * placement, video and currency callbacks into calls on a TapjoyAdListener. connect posts the SDK
 * connect call once per instance. On success it registers the Activity, creates the placement with
 * its listeners and requests content; a connect or request failure sets the flag that hasFailed
 * reads. show polls on the main looper until content is available, then shows it. The video start,
 * error and reward callbacks reach the listener only when autoReward is on, and the shared
 * rewardGranted flag lets only the first reward path report onAdFinished(false).
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;
import java.util.Map;

public class TapjoyInterstitial {

    private static final LogcatLogger log = LoggerFactory.getLogger(TapjoyInterstitial.class);
    /**
     * Bound to the main looper, so show's polling and the showContent call run on the UI thread
     * whatever thread calls show.
     */
    private final SafeHandler handler = new SafeHandler(Looper.getMainLooper());
    private final String placementName;
    private final boolean autoReward;
    private final String appKey;
    private final Context context;
    private TJPlacement placement;
    private final Map<String, String> params;
    /**
     * Set to true by whichever reward path fires first, either video complete or earned currency.
     * Nothing here clears it, so one instance reports at most one reward, and the delayed dismiss
     * check treats it as proof the user was rewarded.
     */
    boolean rewardGranted;
    /**
     * Set after a connect failure, after a content request failure, or after a connect-only
     * success, and never cleared. TapjoyAdManager.hasFailed reports it.
     */
    private boolean failed;
    private final boolean loggingEnabled;
    /**
     * Starts as a no-op listener so early callbacks have a target. setListener may still store
     * null, which is why each callback copies the field to a local and checks it before calling.
     */
    private TapjoyAdManager.TapjoyAdListener listener = new TapjoyAdManager.TapjoyAdListener() {
        @Override
        public void onAdFinished(final boolean b) {

        }

        @Override
        public void onAdStarted() {

        }

        @Override
        public void onAdDismissed() {

        }

        @Override
        public void onPurchaseRequest() {

        }
    };
    private final boolean connectOnly;
    private final long startTime;

    public TapjoyInterstitial(
            final Context context,
            final String appKey,
            final String placementName,
            final boolean autoReward,
            final Map<String, String> params,
            final boolean connectOnly,
            final boolean loggingEnabled
    ) {
        this.loggingEnabled = loggingEnabled;
        this.connectOnly = connectOnly;
        this.autoReward = autoReward;
        this.placementName = placementName;
        this.appKey = appKey;
        this.params = params;
        this.context = context;
        startTime = System.currentTimeMillis();
    }

    /**
     * Set before the connect runnable is posted and never reset, so repeated connect calls post at
     * most one SDK connect. A failed connect is not tried again by this instance.
     */
    private boolean connecting;

    public void connect(final Activity activity) {
        // Each connect call makes its own main-looper handler. The dismiss callbacks capture this
        // one for their delayed checks.
        final Handler mainHandler = new SafeHandler(Looper.getMainLooper());
        // A null Activity returns without touching connecting, so a later call with a real
        // Activity still connects.
        if (activity != null && !connecting) {
            connecting = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
                    connectFlags.put("TJC_OPTION_ENABLE_LOGGING", loggingEnabled);
                    // The four privacy flags are added when DO_NOT_TRACK is missing or equals
                    // "true" in any case. Only an explicit other value, such as "false", leaves
                    // them out. Example: no DO_NOT_TRACK gives all four flags; DO_NOT_TRACK=TRUE
                    // also gives them; DO_NOT_TRACK=false gives only the logging flag.
                    if (params.get("DO_NOT_TRACK") == null || "true".equalsIgnoreCase(params.get("DO_NOT_TRACK"))) {
                        connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", true);
                        connectFlags.put("TJC_OPTION_DISABLE_AUTOMATIC_SESSION_TRACKING", true);
                        connectFlags.put("TJC_OPTION_DISABLE_ANDROID_ID_AS_ANALYTICS_ID", true);
                        connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", true);
                    }

                    Tapjoy.connect(context,
                            appKey,
                            connectFlags,
                            new TJConnectListener() {
                                @Override
                                public void onConnectSuccess() {
                                    // Uses the Activity captured when connect was called, not a
                                    // later one from setActivity. Those later calls do not connect
                                    // again once connecting is set.
                                    Tapjoy.setActivity(activity);
                                    // In connect-only mode a successful connect still sets failed
                                    // and returns before any placement exists. hasFailed then
                                    // reports true and isReady stays false.
                                    if (connectOnly) {
                                        failed = true;
                                        return;
                                    }
                                    TJPlacementListener placementListener = new TJPlacementListener() {
                                        @Override
                                        public void onRequestSuccess(TJPlacement tjPlacement) {
                                        }

                                        @Override
                                        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                                            failed = true;
                                        }

                                        @Override
                                        public void onContentReady(TJPlacement tjPlacement) {
                                        }

                                        @Override
                                        public void onContentShow(TJPlacement tjPlacement) {
                                            log.debug("tapjoy onContentShow");
                                        }

                                        @Override
                                        public void onContentDismiss(final TJPlacement tjPlacement) {
                                            // The balance request only delays the dismissal. Its
                                            // success and failure handlers do the same thing, so
                                            // onAdDismissed is reported whether or not the balance
                                            // call works.
                                            Tapjoy.getCurrencyBalance(
                                                    new TJGetCurrencyBalanceListener() {
                                                        @Override
                                                        public void onGetCurrencyBalanceResponse(
                                                                String currencyName,
                                                                int balanceAmount
                                                        ) {
                                                            final TapjoyAdManager.TapjoyAdListener adListener = listener;
                                                            if (adListener != null) {
                                                                adListener.onAdDismissed();
                                                                // One second later, if autoReward is on and no
                                                                // reward was recorded, the ad is reported as
                                                                // finished without a reward, followed by a second
                                                                // onAdDismissed. A reward arriving within that
                                                                // second sets rewardGranted and suppresses both
                                                                // calls.
                                                                mainHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (autoReward) {
                                                                            if (!rewardGranted) {
                                                                                adListener.onAdFinished(true);
                                                                                adListener.onAdDismissed();
                                                                            }
                                                                        }
                                                                    }
                                                                }, 1000);
                                                            }
                                                        }

                                                        @Override
                                                        public void onGetCurrencyBalanceResponseFailure(String error) {
                                                            // Same as the success branch: dismiss now, then the
                                                            // one-second no-reward check.
                                                            final TapjoyAdManager.TapjoyAdListener adListener = listener;
                                                            if (adListener != null) {
                                                                adListener.onAdDismissed();
                                                                mainHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (autoReward) {
                                                                            if (!rewardGranted) {
                                                                                adListener.onAdFinished(true);
                                                                                adListener.onAdDismissed();
                                                                            }
                                                                        }
                                                                    }
                                                                }, 1000);
                                                            }
                                                        }
                                                    }
                                            );
                                        }


                                        @Override
                                        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
                                        }

                                        // Purchase requests go to the listener whether or not
                                        // autoReward is on.
                                        @Override
                                        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
                                            log.debug("onPurchaseRequest");
                                            final TapjoyAdManager.TapjoyAdListener adListener = listener;
                                            if (adListener != null) {
                                                adListener.onPurchaseRequest();
                                            }
                                        }

                                    };
                                    // Stored in the field that isReady and show read. Until this
                                    // line runs, both see a null placement.
                                    placement = Tapjoy.getPlacement(placementName, placementListener);
                                    placement.setVideoListener(new TJPlacementVideoListener() {
                                        @Override
                                        public void onVideoStart(TJPlacement tjPlacement) {
                                            log.debug("tapjoy onVideoStart");
                                            if (autoReward) {
                                                final TapjoyAdManager.TapjoyAdListener adListener = listener;
                                                if (adListener != null) {
                                                    adListener.onAdStarted();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onVideoError(TJPlacement tjPlacement, String message) {
                                            // A video error is reported as finished without a
                                            // reward only under autoReward. It does not set
                                            // failed, so hasFailed stays false.
                                            if (autoReward) {
                                                final TapjoyAdManager.TapjoyAdListener adListener = listener;
                                                if (adListener != null) {
                                                    adListener.onAdFinished(true);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onVideoComplete(final TJPlacement tjPlacement) {
                                            // The balance result is ignored here; the reward
                                            // decision below does not wait for it or depend on it.
                                            Tapjoy.getCurrencyBalance(
                                                    new TJGetCurrencyBalanceListener() {
                                                        @Override
                                                        public void onGetCurrencyBalanceResponse(
                                                                String currencyName,
                                                                int balanceAmount
                                                        ) {
                                                        }

                                                        @Override
                                                        public void onGetCurrencyBalanceResponseFailure(String error) {
                                                        }
                                                    }
                                            );
                                            // Example: the video completes, so rewardGranted
                                            // becomes true and onAdFinished(false) is sent. A
                                            // later onEarnedCurrency sees the flag and skips, and
                                            // the delayed dismiss check skips its failure report.
                                            if (autoReward && !rewardGranted) {
                                                rewardGranted = true;
                                                final TapjoyAdManager.TapjoyAdListener adListener = listener;
                                                if (adListener != null) {
                                                    adListener.onAdFinished(false);
                                                }
                                            }
                                        }
                                    });
                                    // Content is requested only when the SDK reports itself
                                    // connected. Otherwise the placement exists but isReady stays
                                    // false.
                                    if (Tapjoy.isConnected()) {
                                        placement.requestContent();
                                    }
                                }

                                @Override
                                public void onConnectFailure() {
                                    failed = true;
                                }
                            });
                }
            });
        }
    }

    public boolean isReady() {
        // False until a connect succeeds and builds the placement. After that it is true when the
        // content is either ready or available.
        return placement != null && (placement.isContentReady() || placement.isContentAvailable());
    }

    public boolean hasFailed() {
        return failed;
    }

    public void setListener(TapjoyAdManager.TapjoyAdListener listener) {
        this.listener = listener;
    }

    /**
     * Precondition: connect must already have created the placement, for example after isReady
     * returned true, because the posted check dereferences placement.
     */
    public void show(final Activity activity) {
        final EventTracker tracker = new EventTracker();
        tracker.start();
        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                // Give up and close the activity if content is not available within five seconds
                if (tracker.elapsed() > 5000) {
                    activity.finish();
                    return;
                }
                if (!placement.isContentAvailable() && !placement.isContentReady()) {
                    // Re-checks about every 500 ms, so roughly ten checks fit into the five-second
                    // window before the Activity is finished.
                    handler.postDelayed(this, 500);
                } else {
                    // Registered through the static Tapjoy entry point just before showContent, so
                    // currency earned from this showing marks the reward and reports
                    // onAdFinished(false) once under autoReward.
                    Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
                        @Override
                        public void onEarnedCurrency(String currencyName, int currencyAmount) {
                            if (autoReward && !rewardGranted) {
                                rewardGranted = true;
                                final TapjoyAdManager.TapjoyAdListener adListener = listener;
                                if (adListener != null) {
                                    adListener.onAdFinished(false);
                                }
                            }
                        }
                    });

                    placement.showContent();
                }
            }
        };
        // The first check is posted rather than run inline, so even it runs on the main thread.
        handler.post(checkTask);
    }
}
