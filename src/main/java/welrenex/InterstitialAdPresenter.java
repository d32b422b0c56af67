/*
 * Shows one interstitial ad inside a host activity and turns the ad's events into AdEventsListener
 * calls. attachView supplies the holder view and the activity. present registers a property
 * listener on the ad, queues onDisplay, and posts a step to the main-looper handler; that step
 * adds the ad view to the holder's container, runs the show path chosen by the ad's runtime class,
 * and then records the ad and its impression. dispose reports onDismiss for an ad that reached
 * that point and drops the holder, activity and ad references. Every call to the events listener
 * is handed to the dispatcher's executor rather than made directly, and backAllowed tracks the
 * DISABLE_BACK property for the host to read through isBackAllowed.
 */
package welrenex;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.api.data.Offer;
import com.welrenex.activities.InterstitialActivity;
import com.welrenex.android.AdEventsListener;
import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.engine.loader.LoadedAd;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements AdPresenter for the interstitial case. getAdType always returns INTERSTITIAL, and
 * present passes that same value to the onDisplay and onImpression callbacks.
 */
public class InterstitialAdPresenter implements AdPresenter {


    /**
     * Shared by all instances. Every Throwable caught in present, in the property listener and in
     * the offer listener registration is only written here, so those failures never reach the
     * caller.
     */
    private static final LogcatLogger log = LoggerFactory.getLogger(InterstitialAdPresenter.class);

    /**
     * Receives the outward ad events. Each call to it in this class is wrapped in a Runnable given
     * to the dispatcher's executor, so it runs wherever that executor runs its tasks and not
     * directly from the callback that triggered it.
     */
    private final AdEventsListener adListener;
    /**
     * Only its executor is used. That executor carries the listener events, onDisplay,
     * adImpression and the onDismiss sent by dispose.
     */
    private final ContextHolder dispatcher;
    /**
     * Used only to reach resources when the close button size is converted from dp to pixels.
     */
    private final Context context;
    private final String placementId;
    /**
     * Stored as given. getExtras hands out a new HashMap copy on each call, so a caller that edits
     * the returned map does not change this one.
     */
    private final Map<String, String> extras;
    private final GDPR gdpr;
    private final GDPRConsent gdprConsent;
    /**
     * Set by attachView and cleared by dispose. present and the posted step both stop when it is
     * null. The property listener also returns early when it is null, but only after its dismissal
     * handling has run.
     */
    private ViewGroup adHolder;
    /**
     * Host activity from attachView. Every network branch except the first one shows its ad only
     * when this is non-null, and several branches finish the activity right after showing.
     */
    private InterstitialActivity activity;
    /**
     * Assigned only after the posted step has added the view and run a branch without throwing.
     * dispose uses it to decide whether to send onDismiss, then clears it.
     */
    private RefreshedAd presentedAd;
    /**
     * False until present gets past its holder check, which sets it to true. After that the
     * DISABLE_BACK property decides its value. dispose does not touch it.
     */
    private boolean backAllowed = false;
    /**
     * Built on the main looper, so the view insertion and the network show calls are queued there
     * no matter which thread calls present.
     */
    private final SafeHandler mainHandler;
    /**
     * Reset at the very start of present, before the holder check, so it is cleared even when
     * presentation stops early.
     */
    final StateTracker stateTracker = new StateTracker();
    /**
     * Public, and also reachable through setAdData and getAdData. Nothing else in this class reads
     * it.
     */
    public AdData adData;

    /**
     * Stores its arguments without checking them. The handler is created here so that present can
     * post work without any further setup.
     */
    public InterstitialAdPresenter(ContextHolder dispatcher, Context context, String placementId,
                                   AdEventsListener adListener, Map<String, String> extras, GDPR gdpr,
                                   GDPRConsent gdprConsent) {
        this.gdpr = gdpr;
        this.gdprConsent = gdprConsent;
        this.extras = extras;
        this.placementId = placementId;
        this.dispatcher = dispatcher;
        this.context = context;
        this.adListener = adListener;
        // Looper.getMainLooper can be called from any thread, so the presenter can be constructed
        // off the main thread.
        mainHandler = new SafeHandler(Looper.getMainLooper());
    }

    /**
     * Works in two stages. On the calling thread it resets tracking, registers a property listener
     * on the ad, queues onDisplay and gets the ad's view. It then posts a step that inserts the
     * view, wires and shows the network-specific ad, and records the impression. A Throwable in
     * either stage is logged and swallowed, so the caller never sees a failure.
     */
    @Override
    public void present(final LoadedAd loadedAd) {
        stateTracker.reset();
        try {
            log.info("presenting1 " + loadedAd);
            // Without a holder there is nowhere to place the view. In that case nothing is
            // registered, backAllowed is left unchanged and no onDisplay is sent, so attachView
            // must be called before present.
            if (adHolder == null) {
                log.info("holder was null");
                return;
            }
            log.info("presenting " + loadedAd);
            // Every later step uses this RefreshedAd. It is final so that the anonymous listeners
            // and Runnables below can capture it.
            final RefreshedAd refreshedAd = loadedAd.getRefreshedAd();
            // Back navigation is allowed by default once presentation really starts. Only a
            // DISABLE_BACK property equal to "true" turns it off again.
            backAllowed = true;

            // This listener is not removed anywhere in this class, so it stays attached to the
            // ad's property states after dispose. From then on its holder check skips every case
            // except dismissal.
            refreshedAd.getPropertyStates().addListener(new PropertyChangeListener() {

                @Override
                public void onPropertyChanged(String name, String value, String oldValue) {
                    log.info("updated property " + name + " " + value);
                    // The whole body is wrapped so that a bad value, such as a non-numeric close
                    // size or a missing close button, is logged instead of thrown back to whatever
                    // reported the change.
                    try {
                        // Dismissal is checked outside the if-else chain below, so it still runs
                        // after dispose has cleared the holder. The value must be exactly "true";
                        // the match is case-sensitive, and null or "TRUE" is ignored.
                        if ("ON_DISMISSED".equals(name) && "true".equals(value)) {
                            log.info("ON_DISMISSED event ");
                            dispatcher.getExecutor().execute(new Runnable() {

                                @Override
                                public void run() {
                                    adListener.adDismissed();
                                }
                            });
                            // The activity is closed only when the ad also has FINISH_ON_DISMISS
                            // set to "true". That property is read at the moment of dismissal, so
                            // it can be set at any time before.
                            if (activity != null && "true".equals((refreshedAd).getPropertyStates().getProperty("FINISH_ON_DISMISS"))) {
                                activity.finish();
                            }

                        }
                        // Every remaining case either touches the close button or reports an
                        // event. Once the holder is null they are all skipped, including click and
                        // video events.
                        if (adHolder == null) {
                            return;
                        }

                        // Looked up again on every property change, even for changes that never
                        // touch the button. The cast expects the view with this id to be an
                        // ImageButton.
                        ImageButton but = (ImageButton) adHolder.findViewById(ResourceIds.closeButtonId);

                        // The close size arrives as a decimal count of dp. For example, "32" is
                        // parsed to 32 and passed to dpToPx for both width and height, so the
                        // button stays square.
                        if ("INTERSTITIAL_CLOSE_SIZE".equals(name)) {
                            String dpSize = value;
                            // A null, empty or whitespace-only value leaves the size as it is. A
                            // non-numeric value makes parseInt throw NumberFormatException, which
                            // the surrounding catch logs.
                            if (dpSize != null && !dpSize.trim().equals("")) {
                                int size = Integer.parseInt(dpSize);
                                // The cast expects the button to sit in a RelativeLayout. The
                                // existing params object is edited in place, so its other
                                // settings, such as layout rules, are kept.
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) but.getLayoutParams();
                                lp.width = DisplayUtils.dpToPx(context.getResources(), size);
                                lp.height = DisplayUtils.dpToPx(context.getResources(), size);
                                // Asking the parent to update the layout applies the new size.
                                // Without a ViewGroup parent the params object has still been
                                // changed in place, but no update is requested.
                                ViewParent parent = but.getParent();
                                if (parent instanceof ViewGroup) {
                                    ((ViewGroup) parent).updateViewLayout(but, lp);
                                }
                            }
                        } else if ("HIDE_INTERSTITIAL_CLOSE".equals(name) && "true".equals(value)) {
                            // GONE rather than INVISIBLE, so the button takes up no space. Nothing
                            // in this class makes it visible again.
                            but.setVisibility(View.GONE);
                        } else if ("AD_CLICKED".equals(name) && "true".equals(value)) {
                            // Each notification of AD_CLICKED with "true" reports a click. Unlike
                            // the per-network listeners below, this path has no once-only flag.
                            log.info("AD_CLICKED event ");
                            dispatcher.getExecutor().execute(new Runnable() {

                                @Override
                                public void run() {
                                    adListener.adClicked();
                                }
                            });
                        } else if ("VIDEO_STARTED".equals(name) && "true".equals(value)) {
                            // VIDEO_STARTED also has no once-only guard here. If the network
                            // listener below reports a start as well, both reach adListener.
                            dispatcher.getExecutor().execute(new Runnable() {

                                @Override
                                public void run() {
                                    adListener.videoStarted();
                                }
                            });
                        } else if ("VIDEO_DONE".equals(name) && "true".equals(value)) {
                            // VIDEO_DONE and VIDEO_SKIPPED both map to videoCompleted. Only the
                            // skipped argument differs: false here and true for VIDEO_SKIPPED.
                            dispatcher.getExecutor().execute(new Runnable() {

                                @Override
                                public void run() {
                                    adListener.videoCompleted(false);
                                }
                            });
                        } else if ("VIDEO_SKIPPED".equals(name) && "true".equals(value)) {
                            dispatcher.getExecutor().execute(new Runnable() {

                                @Override
                                public void run() {
                                    adListener.videoCompleted(true);
                                }
                            });
                        } else if ("DISABLE_BACK".equals(name)) {
                            // Any value other than exactly "true", including null or "false",
                            // allows back navigation again.
                            if ("true".equals(value)) {
                                backAllowed = false;
                            } else {
                                backAllowed = true;
                            }
                        }
                    } catch (Throwable t) {
                        // The change is only logged. Nothing is retried, and later property
                        // changes are still handled.
                        log.error("ERROR:", t);
                    }
                }

            });

            // onDisplay is queued on the executor before the view work is posted. It is not
            // awaited, so it may run before or after the main-thread step.
            dispatcher.getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    // These lookups run on the executor, not on the calling thread, so
                    // getLoadedParams and getCallbacks are read at that later point.
                    refreshedAd.getLoadedParams().getCallbacks().onDisplay(getAdType());
                }
            });

            // The view is taken from the ad on the calling thread, before the post. The cast
            // expects getView to return an Android View.
            final View view = (View) refreshedAd.adView().getView();
            log.info("Posting to handler") ;
            // Everything from view insertion to the network show call happens later in the posted
            // step, so present returns before the ad is on screen.
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    log.info("doing posted " + view);
                    try {
                        // Checked again because dispose may run between the post and this step. If
                        // it did, no view is added, no branch runs and no impression is recorded.
                        if (adHolder == null) {
                            log.info("holder was null");
                            return;
                        }
                        // The ad view fills the container in both directions.
                        final android.view.ViewGroup.LayoutParams lp =
                                new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        // The container is found by id inside the holder. If it is missing,
                        // addView throws on null, the catch below logs it, and no network branch
                        // runs.
                        ViewGroup container = (ViewGroup)adHolder.findViewById(ResourceIds.containerId);
                        // Precondition of ViewGroup.addView: the view must not already have a
                        // parent. Adding it again while it is still attached throws
                        // IllegalStateException, which the catch below logs.
                        container.addView(view, lp);
                        log.info("ad instance " + refreshedAd);
                        
                        // The chain tests the ad's runtime class in order, and only the first
                        // matching branch runs. Most branches follow one pattern: set a listener
                        // on the network's controller whose flags pass start, completion and
                        // dismissal to adListener at most once, then show the ad on the activity.
                        if (refreshedAd instanceof AdColonyLoadedAd) {
                            log.info("ad colony");
                            // Only this branch neither needs an activity nor defines its listener
                            // inline. Event forwarding is handed to AdColonyAdBinder together with
                            // the dispatcher and adListener.
                            AdColonyLoadedAd adc = (AdColonyLoadedAd) refreshedAd;
                            AdColonyAdBinder binder = new AdColonyAdBinder(adc, dispatcher, adListener);
                            // bind runs before show, so the binder is in place when show starts
                            // raising events.
                            binder.bind();

                            adc.show();

                        } else if (refreshedAd instanceof InMobiInterstitialAd) {
                            // Listener wiring and show both happen only when an activity is
                            // attached. If getLoader returns null, the ad is still shown but its
                            // callbacks are not forwarded.
                            final InMobiInterstitialAd loaded = (InMobiInterstitialAd) refreshedAd;

                            if (activity != null) {

                                InMobiInterstitialAdapter loader = loaded.getLoader();
                                if (loader != null) {
                                    loader.setListener(new InterstitialSlot.InterstitialListener() {

                                        // The flags start out false for each new listener object,
                                        // so they only suppress repeats within this one
                                        // presentation.
                                        boolean shownSent;

                                        boolean dismissedSent;

                                        boolean rewardSent = false;

                                        @Override
                                        public void onRewardEarned(final boolean skipped) {
                                            // onRewardEarned is reported as videoCompleted,
                                            // passing its skipped argument through. Only the first
                                            // call is forwarded.
                                            if (rewardSent) return;
                                            rewardSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdShown() {
                                            // onAdShown stands for the start event here and is
                                            // forwarded as videoStarted once.
                                            if (shownSent) return;
                                            shownSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            // Later dismissal callbacks from the same listener are
                                            // dropped, so adDismissed goes out at most once
                                            // through this path. The property path above can still
                                            // send its own.
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdClicked() {
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });
                                        }
                                    });

                                }

                                // The listener is set before show, so callbacks raised during show
                                // already reach it. The host activity is left running afterwards.
                                loaded.show(activity);
                            }

                        } else if (refreshedAd instanceof FullscreenLoadedAd) {

                            // Only the first FullscreenLoadedAd test in the chain can ever match
                            // this type.
                            final FullscreenLoadedAd loaded = (FullscreenLoadedAd) refreshedAd;

                            // Without an activity this branch does nothing further. The view has
                            // still been added, and the ad is still recorded below.
                            if (activity != null) {

                                FullscreenAdController controller = loaded.getController();
                                if (controller != null) {
                                    // Same once-only scheme as above: started, completed and
                                    // dismissed are each forwarded at most once per listener,
                                    // while clicks are forwarded every time.
                                    controller.setListener(new FullscreenAdEvents.FullscreenAdListener() {

                                        boolean startedSent;

                                        boolean completedSent = false;

                                        boolean dismissedSent;


                                        @Override
                                        public void onVideoStarted() {
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onVideoCompleted(final boolean skipped) {
                                            // The skipped value from the first completion is the
                                            // one that counts. A later call with a different value
                                            // is dropped.
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdClicked() {

                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });

                                        }
                                    });
                                }

                                // Here the host activity stays open after show, unlike the
                                // branches that finish it straight away.
                                loaded.show(activity);
                            }

                        } else if (refreshedAd instanceof BrandedLoadedAd) {

                            // Same structure as the fullscreen branch: if the controller is null
                            // the ad is shown without forwarding, and nothing happens without an
                            // activity.
                            final BrandedLoadedAd loaded = (BrandedLoadedAd) refreshedAd;

                            if (activity != null) {

                                BrandedAdController controller = loaded.getController();
                                if (controller != null) {
                                    // The mapping is one-to-one with the adListener methods.
                                    // Start, completion and dismissal are guarded, and clicks are
                                    // not.
                                    controller.setListener(new BrandedAdEvents.BrandedAdListener() {

                                        boolean startedSent;

                                        boolean completedSent = false;

                                        boolean dismissedSent;


                                        @Override
                                        public void onVideoStarted() {
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onVideoCompleted(final boolean skipped) {
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdClicked() {

                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });

                                        }
                                    });
                                }
                                // Show is called even when the controller was null, and the
                                // activity is not finished afterwards.
                                loaded.show(activity);
                            }

                        } else if (refreshedAd instanceof AdMobLoadedAd) {
                            log.info("admob ad");
                            final AdMobLoadedAd loaded = (AdMobLoadedAd) refreshedAd;

                            if (activity != null) {
                                log.info("admob activity not null");
                                // Kept in a final local variable. The anonymous listener does not
                                // read it; only the null check below uses it.
                                final AdMobController controller = loaded.getController();
                                if (controller != null) {
                                    // The flags use the braced form here but behave exactly like
                                    // the other branches: one videoStarted, one videoCompleted and
                                    // one adDismissed at most.
                                    controller.setListener(new AdMobController.AdMobListener() {

                                        boolean startedSent;

                                        boolean completedSent = false;

                                        boolean dismissedSent;

                                        @Override
                                        public void onVideoStarted() {
                                            if (startedSent) {
                                                return;
                                            }

                                            startedSent = true;

                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();

                                                }
                                            });
                                        }

                                        @Override
                                        public void onVideoCompleted(final boolean skipped) {
                                            if (completedSent) {
                                                return;
                                            }

                                            completedSent = true;

                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);

                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            if (dismissedSent) {
                                                return;
                                            }

                                            dismissedSent = true;

                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();

                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdClicked() {
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });

                                        }

                                    });

                                }

                                // The host activity stays open after this show call.
                                loaded.show(activity);
                            }

                        }else if (refreshedAd instanceof HyprMXLoadedAd) {

                            final HyprMXLoadedAd loaded = (HyprMXLoadedAd) refreshedAd;

                            if (activity != null) {

                                // Both the controller listener and the activity's offer listener
                                // are set up only when the controller exists.
                                HyprMXAdController controller = loaded.getController();
                                if (controller != null) {


                                    // Held in a local variable so the offer callbacks below can
                                    // call it directly. It has no start or click methods, so this
                                    // listener never reports videoStarted or adClicked; only the
                                    // property path can send those for this ad.
                                    final HyprMXAdEvents.HyprMXAdListener hyprMxListener = new HyprMXAdEvents.HyprMXAdListener() {

                                        boolean dismissedSent;

                                        boolean completedSent = false;

                                        @Override
                                        public void onVideoCompleted(final boolean skipped) {
                                            log.info("HYPERMX videoAdComplete");
                                            // The log line comes before the guard, so repeated
                                            // calls are still logged even though only the first
                                            // one is forwarded.
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            log.info("HYPERMX adDismissed");
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });
                                        }


                                    };

                                    // The controller and the activity's offer callbacks both drive
                                    // this one listener object, so its flags stop the two sources
                                    // from reporting completion or dismissal twice.
                                    controller.setListener(hyprMxListener);
                                    
                                    // A failure while registering the offer listener is only
                                    // logged, and the ad is still shown below.
                                    try {
                                        // Offer results from HyprMX are forwarded to the controller listener
                                        activity.setHyperMXListener(new HyperMxListener(new HyprMXHelper.HyprMXListener() {
                                            
                                            @Override
                                            public void onOfferCompleted(Offer offer) {
                                                log.info("HYPERMX onoffercompleted");
                                                HyprMXAdEvents.HyprMXAdListener hyprMx = hyprMxListener;
                                                if (hyprMx != null) {
                                                    hyprMx.onVideoCompleted(false);
                                                    hyprMx.onAdDismissed();
                                                }
                                            }
                                            
                                            @Override
                                            public void onOfferCancelled(Offer offer) {
                                                log.info("HYPERMX onOfferCancelled");
                                                HyprMXAdEvents.HyprMXAdListener hyprMx = hyprMxListener;
                                                if (hyprMx != null) {
                                                    hyprMx.onVideoCompleted(true);
                                                    hyprMx.onAdDismissed();
                                                }
                                            }
                                            
                                            @Override
                                            public void onNoContentAvailable() {
                                            }
                                            
                                            @Override
                                            public void onUserOptedOut() {
                                            }
                                        }));
                                    } catch (Exception e) {
                                        log.error("ERROR", e);
                                    }
                                }
                                
                                
                                
                                // Shown even when the controller was null. In that case neither
                                // the controller listener nor the offer listener has been set.
                                loaded.show(activity);
                            }

                        } else if (refreshedAd instanceof TapjoyLoadedAd) {

                            // When an activity is attached, this branch shows the ad and then
                            // finishes the activity straight away.
                            final TapjoyLoadedAd loaded = (TapjoyLoadedAd) refreshedAd;

                            if (activity != null) {

                                TapjoyInterstitial controller = loaded.getController();
                                if (controller != null) {
                                    // onAdStarted and onAdFinished map to videoStarted and
                                    // videoCompleted. onPurchaseRequest is the only click-like
                                    // callback here and is forwarded as adClicked every time.
                                    controller.setListener(new TapjoyAdManager.TapjoyAdListener() {

                                        boolean startedSent;

                                        boolean dismissedSent;

                                        boolean completedSent = false;


                                        @Override
                                        public void onAdStarted() {
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdFinished(final boolean skipped) {
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onPurchaseRequest() {

                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });

                                        }
                                    });
                                }

                                // The activity is finished right after show is called. The
                                // presenter keeps its reference until dispose clears it.
                                loaded.show(activity);
                                activity.finish();
                            }

                        } else if (refreshedAd instanceof SessionizerLoadedAd) {

                            // Only controller callbacks are logged in this branch, with one log
                            // line before the guard and another when the event runs on the
                            // executor.
                            final SessionizerLoadedAd loaded = (SessionizerLoadedAd) refreshedAd;

                            if (activity != null) {

                                SessionizerAdController controller = loaded.getController();
                                if (controller != null) {
                                    log.info("sessionizer not null");
                                    controller.setListener(new SessionizerAdEvents.SessionizerListener() {

                                        boolean startedSent;

                                        boolean dismissedSent;

                                        boolean completedSent = false;


                                        @Override
                                        public void onVideoStarted() {
                                            // Logged before the once-only check, so duplicate
                                            // starts appear in the log even though only one is
                                            // forwarded.
                                            log.info("sessionizer video started 1") ;
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // This second log line runs only for the forwarded
                                                    // call, so comparing the two lines shows which
                                                    // starts were dropped.
                                                    log.info("sessionizer video started 2") ;
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onVideoCompleted(final boolean skipped) {
                                            log.info("sessionizer video complete 1") ;
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    log.info("sessionizer video complete 2") ;
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            log.info("sessionizer dismissed") ;
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdClicked() {

                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });

                                        }
                                    });
                                }

                                loaded.show(activity);
                            }

                        } else if (refreshedAd instanceof VendorLoadedAd) {

                            // Same structure as the branches above, but the activity is finished
                            // right after show.
                            final VendorLoadedAd loaded = (VendorLoadedAd) refreshedAd;

                            if (activity != null) {

                                VendorAdController controller = loaded.getController();
                                if (controller != null) {
                                    // Started, completed and dismissed are forwarded at most once;
                                    // clicks are forwarded every time.
                                    controller.setListener(new VendorAdEvents.VendorAdListener() {

                                        boolean startedSent;

                                        boolean dismissedSent;

                                        boolean completedSent = false;

                                        @Override
                                        public void onVideoStarted() {
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onVideoCompleted(final boolean skipped) {
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdClicked() {

                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });

                                        }
                                    });
                                }

                                // show runs first and the activity is finished immediately after,
                                // both inside the posted step.
                                loaded.show(activity);
                                activity.finish();
                            }

                        } else if (refreshedAd instanceof FullscreenLoadedAd) {

                            final FullscreenLoadedAd loaded = (FullscreenLoadedAd) refreshedAd;

                            if (activity != null) {

                                FullscreenAdController controller = loaded.getController();
                                if (controller != null) {
                                    controller.setListener(new FullscreenAdEvents.FullscreenAdListener() {

                                        boolean startedSent;

                                        boolean dismissedSent;

                                        boolean completedSent = false;


                                        @Override
                                        public void onVideoStarted() {
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onVideoCompleted(final boolean skipped) {
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdClicked() {

                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });
                                        }
                                    });
                                }

                                loaded.show(activity);
                                activity.finish();
                            }

                        } else if (refreshedAd instanceof IronSourceLoadedAd) {
                            // This branch does not call show. It hands the activity to the ad
                            // through handleActivity.
                            final IronSourceLoadedAd loaded = (IronSourceLoadedAd) refreshedAd;

                            if (activity != null) {

                                // Kept in a final local variable. It provides the listener hook
                                // and decides whether the activity is marked through
                                // setIronSource.
                                final IronSourceSession controller = loaded.getSession();
                                if (controller != null) {
                                    // Same once-only mapping as the other networks, with clicks
                                    // forwarded every time.
                                    controller.setListener(new IronSourceAdEvents.IronSourceListener() {

                                        boolean startedSent;

                                        boolean dismissedSent;

                                        boolean completedSent = false;

                                        @Override
                                        public void onVideoStarted() {
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onVideoCompleted(final boolean skipped) {
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdClicked() {

                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });

                                        }
                                    });

                                    // The activity is marked only when a session exists, and only
                                    // after its listener has been attached.
                                    activity.setIronSource(true);
                                }

                                // Runs whenever an activity is attached, even when the session was
                                // null and no listener or marker was set. The activity is not
                                // finished here.
                                loaded.handleActivity(activity);

                            }
                        } else if (refreshedAd instanceof UnityLoadedAd) {

                            // The session's listener here has no click callback, so clicks for
                            // this ad can only come from the AD_CLICKED property.
                            final UnityLoadedAd loaded = (UnityLoadedAd) refreshedAd;

                            if (activity != null) {

                                final UnityAdSession controller = loaded.getSession();
                                if (controller != null) {
                                    // Registered with setSessionListener rather than setListener.
                                    // The flags still limit start, finish and dismissal to one
                                    // forward each.
                                    controller.setSessionListener(new UnitySessionHolder.UnitySessionListener() {

                                        boolean startedSent;

                                        boolean dismissedSent;

                                        boolean completedSent = false;

                                        @Override
                                        public void onAdStarted() {
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        // onAdFinished carries the skipped argument through to
                                        // videoCompleted. Only the first call is forwarded.
                                        @Override
                                        public void onAdFinished(final boolean skipped) {
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });
                                        }
                                    });
                                }

                                // onActivity takes the place of a show call, and the activity is
                                // finished right after it.
                                loaded.onActivity(activity);
                                activity.finish();
                            }
                        } else if (refreshedAd instanceof ChartboostLoadedAd) {

                            // Differs from the others in how the ad is shown; the listener wiring
                            // follows the same once-only pattern.
                            final ChartboostLoadedAd loaded = (ChartboostLoadedAd) refreshedAd;

                            if (activity != null) {

                                ChartboostAdController controller = loaded.getController();
                                if (controller != null) {
                                    // Started, completed and dismissed are forwarded at most once,
                                    // and clicks every time.
                                    controller.setListener(new ChartboostAdEvents.ChartboostAdListener() {

                                        boolean startedSent;

                                        boolean dismissedSent;

                                        boolean completedSent = false;


                                        @Override
                                        public void onVideoStarted() {
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onVideoCompleted(final boolean skipped) {
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdClicked() {

                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });

                                        }
                                    });
                                }

                                // show is called on the controller obtained from the ad, not on
                                // the ad itself, and the activity stays open.
                                loaded.getController().show(activity);

                            }
                        } else if (refreshedAd instanceof NativeLoadedAd) {

                            // Shows the ad on the activity and then finishes the activity straight
                            // away.
                            final NativeLoadedAd loaded = (NativeLoadedAd) refreshedAd;

                            if (activity != null) {

                                NativeAdController controller = loaded.getController();
                                if (controller != null) {
                                    // The methods are declared in a different order, but the
                                    // mapping is the usual one: onAdStarted to videoStarted,
                                    // onAdFinished to videoCompleted and onAdDismissed to
                                    // adDismissed, plus unguarded clicks.
                                    controller.setListener(new NativeAdEvents.NativeAdListener() {

                                        boolean startedSent;

                                        boolean dismissedSent;

                                        boolean completedSent = false;


                                        @Override
                                        public void onAdClicked() {
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });
                                        }

                                        // The first finish call decides the skipped value passed
                                        // on. Later calls are dropped.
                                        @Override
                                        public void onAdFinished(final boolean skipped) {
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdStarted() {
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }


                                        @Override
                                        public void onAdDismissed() {
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });


                                        }

                                    });
                                }
                                // The activity is finished right after show, as in several other
                                // branches.
                                loaded.show(activity);
                                activity.finish();

                            }

                        } else if (refreshedAd instanceof FallbackLoadedAd) {

                            // This listener has no click callback, so clicks for this ad type can
                            // only come from the AD_CLICKED property.
                            final FallbackLoadedAd loaded = (FallbackLoadedAd) refreshedAd;

                            if (activity != null) {

                                FallbackAdController controller = loaded.getController();
                                if (controller != null) {
                                    // Start, completion and dismissal are each forwarded at most
                                    // once per listener.
                                    controller.setListener(new FallbackAdEvents.FallbackAdListener() {

                                        boolean startedSent;

                                        boolean dismissedSent;

                                        boolean completedSent = false;


                                        @Override
                                        public void onVideoStarted() {
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onVideoCompleted(final boolean skipped) {
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });

                                        }

                                    });
                                }

                                // show is followed at once by finishing the activity.
                                loaded.show(activity);
                                activity.finish();
                            }

                        } else if (refreshedAd instanceof MediationLoadedAd) {

                            // Same shape as the branded and fullscreen branches: a guarded
                            // listener, then show, with the activity left open.
                            final MediationLoadedAd loaded = (MediationLoadedAd) refreshedAd;

                            if (activity != null) {

                                MediationAdController controller = loaded.getController();
                                if (controller != null) {
                                    // Only clicks go out without a flag.
                                    controller.setListener(new MediationAdEvents.MediationAdListener() {

                                        boolean startedSent;

                                        boolean dismissedSent;

                                        boolean completedSent = false;


                                        @Override
                                        public void onVideoStarted() {
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onVideoCompleted(final boolean skipped) {
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdClicked() {

                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });

                                        }
                                    });
                                }

                                // The activity is not finished after this show call.
                                loaded.show(activity);
                            }

                        } else if (refreshedAd instanceof PartnerLoadedAd) {

                            // Structured the same as the mediation branch; the activity also stays
                            // open here.
                            final PartnerLoadedAd loaded = (PartnerLoadedAd) refreshedAd;

                            if (activity != null) {

                                PartnerAdController controller = loaded.getController();
                                if (controller != null) {
                                    // Started, completed and dismissed are each forwarded once at
                                    // most, and clicks every time.
                                    controller.setListener(new PartnerAdEvents.PartnerAdListener() {

                                        boolean startedSent;

                                        boolean dismissedSent;

                                        boolean completedSent = false;


                                        @Override
                                        public void onVideoStarted() {
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onVideoCompleted(final boolean skipped) {
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            if (dismissedSent) return;
                                            dismissedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adDismissed();
                                                }
                                            });

                                        }

                                        @Override
                                        public void onAdClicked() {

                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });

                                        }
                                    });
                                }

                                // show is the last step of this branch; the activity is not
                                // finished.
                                loaded.show(activity);
                            }

                        } else if (refreshedAd instanceof InterstitialAdUnit) {

                            // The ad object shown is getFullscreenAd, but showAd is called on the
                            // unit itself.
                            final InterstitialAdUnit loaded = (InterstitialAdUnit) refreshedAd;

                            if (activity != null) {

                                // If getFullscreenAd returns null, showAd still runs below without
                                // any listener attached.
                                InneractiveFullscreenAd controller = loaded.getFullscreenAd();
                                if (controller != null) {
                                    controller.setListener(new FullscreenAdHolder.Listener() {

                                        boolean startedSent;

                                        boolean completedSent = false;

                                        boolean dismissedSent;

                                        // onClosed can send two events. With skipped true it first
                                        // queues adDismissed, once only, and in every case it
                                        // queues videoCompleted(skipped), once only. For example,
                                        // a first close with skipped false sends only
                                        // videoCompleted(false); a later close with skipped true
                                        // then sends adDismissed but no second completion.
                                        @Override
                                        public void onClosed(final boolean skipped) {
                                            // The SDK's dismissal is the close with a forced reload.
                                            if (skipped && !dismissedSent) {
                                                dismissedSent = true;
                                                dispatcher.getExecutor().execute(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        adListener.adDismissed();
                                                    }
                                                });
                                            }
                                            if (completedSent) return;
                                            completedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoCompleted(skipped);
                                                }
                                            });

                                        }

                                        // The impression callback stands in for the video start
                                        // and is forwarded as videoStarted at most once.
                                        @Override
                                        public void onImpression() {
                                            if (startedSent) return;
                                            startedSent = true;
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.videoStarted();
                                                }
                                            });
                                        }

                                        // Each click callback is forwarded as adClicked, with no
                                        // flag.
                                        @Override
                                        public void onClick() {
                                            dispatcher.getExecutor().execute(new Runnable() {

                                                @Override
                                                public void run() {
                                                    adListener.adClicked();
                                                }
                                            });
                                        }
                                    });
                                }

                                // showAd is followed by finishing the activity.
                                loaded.showAd(activity);
                                activity.finish();

                            }
                        }

                        // This line is reached for every ad type, including when activity was null
                        // and no show call was made. It is also reached when no instanceof branch
                        // matched. So presentedAd, onImpression and adImpression depend only on the
                        // view having been added to the container.
                        presentedAd = refreshedAd;
                        log.info("present ad "+ presentedAd);

                        // onImpression runs synchronously on the main thread here, whereas
                        // onDisplay and adImpression go through the executor.
                        loadedAd.getRefreshedAd().getLoadedParams().getCallbacks().onImpression(getAdType());

                        // Queued only after onImpression has returned, and skipped when the
                        // listener is null. It is sent each time the posted step gets this far.
                        dispatcher.getExecutor().execute(new Runnable() {

                            @Override
                            public void run() {
                                if (adListener!=null) {
                                    adListener.adImpression();
                                }
                            }
                        });

                    } catch (Throwable t) {
                        // A failure anywhere in the posted step, such as a missing container or a
                        // show call throwing, is logged with its message, and whatever follows the
                        // failing call does not run.
                        log.error("ERROR: " + t.getMessage(), t);
                    }


                }
            });
        } catch (Throwable t) {
            // Catches failures in the synchronous stage, for example from getRefreshedAd or
            // adView. A listener or onDisplay task already registered or queued before the failure
            // is not undone.
            log.error("ERROR: " + t.getMessage(), t);
        }
    }

    /**
     * Only forwards adLoaded through the executor. It touches neither the views nor any presenter
     * state, so it can be called before attachView.
     */
    @Override
    public void onAdLoaded() {

        dispatcher.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (adListener!=null) {
                    adListener.adLoaded();
                }
            }
        });

    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    /**
     * Always INTERSTITIAL. present passes this value to onDisplay and onImpression, while dispose
     * passes the constant directly to onDismiss.
     */
    @Override
    public AdType getAdType() {
        return AdType.INTERSTITIAL;
    }

    /**
     * The AdError argument is not read. A skipped ad is reported to the listener exactly like a
     * failed load, through adFailedToLoad on the executor.
     */
    @Override
    public void onAdSkipped(AdError error) {
        log.info("ad was skipped");
        dispatcher.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (adListener != null) {
                    adListener.adFailedToLoad();
                }
            }
        });

    }

    /**
     * A plain assignment with no other effect. The public field can also be written directly.
     */
    @Override
    public void setAdData(AdData adData) {
        this.adData = adData;
    }

    @Override
    public AdData getAdData() {
        return adData;
    }

    /**
     * Reports the same outcome as onAdSkipped: adFailedToLoad on the executor, behind a null check
     * on the listener.
     */
    @Override
    public void onLoadFailed() {
        log.info("coulnd't load ad");
        dispatcher.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (adListener != null)
                    adListener.adFailedToLoad();
            }
        });
    }

    /**
     * If the constructor was given a null map, this throws NullPointerException, because the
     * HashMap copy constructor does not accept null.
     */
    @Override
    public Map<String, String> getExtras() {
        return new HashMap<>(extras);
    }

    /**
     * Both GDPR values are returned exactly as they were passed to the constructor. Nothing in
     * this class reads them itself.
     */
    @Override
    public GDPR getGdpr() {
        return gdpr;
    }

    @Override
    public GDPRConsent getGdprConsent() {
        return gdprConsent;
    }

    /**
     * Must be called before present, which checks the holder both on entry and again in the posted
     * step. A later call replaces both references, and a null holder makes later present calls do
     * nothing.
     */
    public void attachView(ViewGroup adHolder, InterstitialActivity activity) {
        this.adHolder = adHolder;
        this.activity = activity;
    }

    /**
     * Sends onDismiss only for an ad whose posted step reached the point where presentedAd is
     * assigned, then drops all view and activity references. Clearing the holder also stops a
     * posted step that has not run yet from adding its view.
     */
    public void dispose() {
        log.info("disposing space");
        InterstitialActivity act = activity;
        if (act != null) {
        }
        // The ad is copied into a local variable before the field is cleared below, so the queued
        // Runnable still has it after presentedAd becomes null.
        final RefreshedAd presented = presentedAd;
        if (presented != null) {
            dispatcher.getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    log.info("calling onDismissed");
                    presented.getLoadedParams().getCallbacks().onDismiss(AdType.INTERSTITIAL);
                }
            });
        }
        // These references are cleared after onDismiss has been queued. The property listener
        // registered in present stays attached but skips everything except dismissal from now on.
        presentedAd = null;
        adHolder = null;
        activity = null;

    }

    /**
     * Reflects the last DISABLE_BACK value seen. dispose does not reset it, so it keeps that value
     * until the next present call gets past the holder check and sets it to true.
     */
    public boolean isBackAllowed() {
        return backAllowed;
    }


}
