/*
 * Wraps one InMobi interstitial for InterstitialSlot. load builds the SDK object on the main
 * thread and requests an ad, and the SDK listener records success or failure in fields that
 * isReady and hasFailed read. Display events are forwarded to a replaceable InterstitialListener.
 * show displays the loaded ad on the main thread and finishes the activity given to it, either
 * when the SDK reports display or after a 1500 ms delay; each path takes the field and clears it
 * before finishing.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.welrenex.engine.CoreValues;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitialAdapter {

    private static final Logger log = LoggerFactory.getLogger(InMobiInterstitialAdapter.class);
    private final String placementId;

    private InMobiInterstitial interstitial;
    /**
     * Activity to finish after showing; set by show and cleared by the finishing path that takes
     * it first.
     */
    private Activity pendingActivity = null;
    private final Context context;
    private final String appId;
    /**
     * Set by onAdLoadFailed and read by hasFailed.
     */
    private boolean loadFailed;
    /**
     * Stored by onAdLoadSucceeded; non-null means the ad can be shown.
     */
    private InMobiInterstitial loadedAd;
    /**
     * Starts as a no-op so events before setListener go nowhere; the callbacks still check for
     * null in case null is set.
     */
    private InterstitialSlot.InterstitialListener listener = new InterstitialSlot.InterstitialListener() {
        public void onAdDismissed() { }
        public void onAdShown() { }
        public void onAdClicked() { }
        public void onRewardEarned(boolean earned) {}
    };

    public InMobiInterstitialAdapter(Context context, String appId, String placementId) {
        this.context = context;
        this.placementId = placementId;
        this.appId = appId;
    }

    /**
     * Does nothing for a null activity or once an interstitial exists; otherwise the SDK object is
     * created and loaded on the main looper.
     */
    public void load(final Activity activity) {
        Handler handler = new SafeHandler(Looper.getMainLooper());
        if (activity != null && interstitial == null) {
            handler.post(new Runnable() {
                public void run() {
                    log.debug("inmobi configure " + appId + " " + placementId);
                    // placementId is parsed as a decimal long, so it must hold digits only.
                    interstitial = new InMobiInterstitial(activity, Long.parseLong(placementId), new InMobiInterstitial.InterstitialAdListener2() {
                        @Override
                        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
                            log.debug("inmobi failed");
                            loadFailed = true;
                        }

                        @Override
                        public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
                        }

                        @Override
                        public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
                            log.debug("inmobi loaded");
                            loadedAd = inMobiInterstitial;
                        }

                        @Override
                        public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                            // Reward completion and interaction both report onRewardEarned(false).
                            InterstitialSlot.InterstitialListener current = listener;
                            if (current != null) {
                                current.onRewardEarned(false);
                            }
                        }

                        @Override
                        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
                            InterstitialSlot.InterstitialListener current = listener;
                            if (current != null) {
                                current.onAdDismissed();
                            }
                        }

                        @Override
                        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
                        }

                        @Override
                        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
                            // Taken and cleared before the listener runs, then finished on the
                            // main thread.
                            final Activity pending = pendingActivity;
                            pendingActivity = null;
                            InterstitialSlot.InterstitialListener current = listener;
                            if (current != null) {
                                current.onAdShown();
                            }
                            if (pending != null) {
                                Handler handler = new SafeHandler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        pending.finish();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                            InterstitialSlot.InterstitialListener current = listener;
                            if (current != null) {
                                current.onRewardEarned(false);
                                current.onAdClicked();
                            }
                        }

                        @Override
                        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                            InterstitialSlot.InterstitialListener current = listener;
                            if (current != null) {
                                current.onAdDismissed();
                            }
                        }

                        @Override
                        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {

                        }
                    });
                    // These extras are attached to the request before load.
                    Map<String, String> extras = new HashMap<String, String>();
                    extras.put("tp", "c_welrenex");
                    extras.put("tp-ver", String.valueOf(CoreValues.getCV()));

                    interstitial.setExtras(extras);
                    interstitial.load();
                }
            });
        }
    }

    public void reset() {
        resetState();
    }

    private void resetState() {

    }

    /**
     * True only after a successful load; a failed load leaves it false.
     */
    public boolean isReady() {
        if (loadedAd != null) {
            return true;
        }
        return false;
    }

    public void setListener(InterstitialSlot.InterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing happens unless an ad has loaded.
     */
    public void show(final Activity activity) {
        if (loadedAd != null) {
            log.debug("Showing ad 3");
            pendingActivity = activity;
            Handler handler = new SafeHandler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    loadedAd.show();
                }
            });
            // Fallback that finishes the activity 1500 ms later if onAdDisplayed has not already
            // taken it.
            handler.postDelayed(new Runnable() {
                public void run() {
                    Activity pending = pendingActivity;
                    pendingActivity = null;
                    if (pending != null) {
                        pending.finish();
                    }
                }
            }, 1500);
        }
    }

    public boolean hasFailed() {
        return loadFailed;
    }


}
