/*
 * Wraps one Inneractive fullscreen ad spot. load posts a task to a handler on the main looper;
 * that task builds the spot, a fullscreen unit controller and a video content controller, routes
 * their events to a FullscreenAdHolder.Listener, and sends one ad request carrying demographic
 * values from params. The request listener sets the loaded or failed flag, and isLoaded and
 * hasFailed read these flags. show also posts to the main looper and does something only after the
 * load task has created the spot and controller. The default listener ignores every event until
 * setListener replaces it.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUserConfig;
import com.fyber.inneractive.sdk.external.VideoContentListener;

import java.util.Map;

public class InneractiveFullscreenAd {

    /**
     * Set only by the request listener and never cleared, so one instance reports a single outcome
     * for its lifetime.
     */
    private boolean loaded;
    private boolean failed;
    private final Context context;
    private final String spotId;
    private final String appKey;
    private InneractiveAdSpot spot;
    private InneractiveFullscreenUnitController unitController;
    private final boolean isVideo;
    private final Map<String, String> params;
    private final String keywords;
    private static final LogcatLogger log = LoggerFactory.getLogger(InneractiveFullscreenAd.class);
    /**
     * A no-op default gives the event callbacks a target before setListener is called; the null
     * checks below matter only if setListener is given null.
     */
    private FullscreenAdHolder.Listener listener = new FullscreenAdHolder.Listener() {
        @Override
        public void onClosed(boolean forceReload) {

        }

        @Override
        public void onImpression() {

        }

        @Override
        public void onClick() {

        }
    };

    public InneractiveFullscreenAd(Context context, String appKey, String spotId, String keywords, boolean isVideo,
                                   Map<String, String> params) {
        this.keywords = keywords;
        this.params = params;
        this.isVideo = isVideo;
        this.context = context;
        this.spotId = spotId;
        this.appKey = appKey;
        
    }

    /**
     * Returns without work when activity is null or a spot already exists; the activity only gates
     * the request and is not passed to the SDK.
     */
    public void load(Activity activity) {
        // The SDK setup below runs as a task posted to a handler on the main looper, not on the
        // caller's thread.
        final SafeHandler h = new SafeHandler(Looper.getMainLooper());
        if (activity != null && spot == null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    spot = InneractiveAdSpotManager.get().createSpot();
                    unitController = new InneractiveFullscreenUnitController();
                    spot.addUnitController(unitController);
                    InneractiveAdViewVideoContentController videoContentController = new InneractiveAdViewVideoContentController();
                    unitController.addContentController(videoContentController);
                    videoContentController.setEventsListener(new VideoContentListener() {
                        @Override
                        public void onProgress(int totalDuration, int currentPosition) {

                        }
                        // When the video finishes, a close is reported with reload false.
                        @Override
                        public void onCompleted() {
                            log.debug("fyber onComplete");
                            if(listener != null){
                                listener.onClosed(false);
                            }
                        }

                        @Override
                        public void onPlayerError() {
                            log.debug("fyber onPlayerError");
                        }
                    });

                    unitController.setEventsListener(new InneractiveFullscreenAdEventsListener() {
                        public void onAdImpression(InneractiveAdSpot adSpot) {
                            log.debug("fyber adImpression");


                            if(listener != null) {
                                listener.onImpression();
                            }
                        }
                        // A click reports onClosed(false) before onClick, so the listener sees the
                        // close first.
                        public void onAdClicked(InneractiveAdSpot adSpot) {
                            log.debug("fyber onAdClicked");

                            if(listener != null) {
                                listener.onClosed(false);
                                listener.onClick();
                            }
                        }
                        // Leaving for an external app also counts as a close without a reload.
                        public void onAdWillOpenExternalApp(InneractiveAdSpot adSpot) {
                            log.debug("fyber onAdWillOpenExternalApp");
                            if(listener != null) {
                                listener.onClosed(false);
                            }
                        }
                        public void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot) {
                            log.debug("fyber onAdWillCloseInternalBrowser");
                        }
                        // Dismissal is the only event that reports onClosed(true).
                        public void onAdDismissed(InneractiveAdSpot adSpot) {
                            log.debug("fyber onAdDismissed");
                            if(listener != null) {
                                listener.onClosed(true);
                            }
                        }
                    });

//Create a request for an ad
                    InneractiveAdRequest request = new InneractiveAdRequest(spotId);
//Pass on demographic information from the params
                    InneractiveUserConfig mUserConfig = new InneractiveUserConfig();


                    // Gender is set only for "m" or "f", in either case; any other value, such as
                    // "x", leaves it unset.
                    if(params.containsKey("USER_DATA_GENDER")){
                        if(params.get("USER_DATA_GENDER").equalsIgnoreCase("m")){
                            mUserConfig.setGender(InneractiveUserConfig.Gender.MALE);
                        }else if(params.get("USER_DATA_GENDER").equalsIgnoreCase("f")){
                            mUserConfig.setGender(InneractiveUserConfig.Gender.FEMALE);
                        }
                    }
                    // A non-numeric age such as "abc" makes parseInt throw NumberFormatException;
                    // the error is logged and the request goes ahead without an age.
                    if(params.containsKey("USER_DATA_AGE")){
                        try{
                            mUserConfig.setAge(Integer.parseInt(params.get("USER_DATA_AGE")));
                        }catch(Exception e){
                            log.error("ERROR", e);
                        }
                    }
                    request.setUserParams(mUserConfig);
                    if (keywords != null) {
                        request.setKeywords(keywords);
                    }
//Set a listener to handle the arrival of Inneractive ad or failure to fetch one
                    spot.setRequestListener(new InneractiveAdSpot.RequestListener() {
                        @Override
                        public void onInneractiveSuccessfulAdRequest(final InneractiveAdSpot adSpot) {
                            log.debug("Inneractive ad loaded ");
                            // Runs when the SDK delivers an ad; isLoaded reads this flag.
                            loaded = true;
                        }

                        @Override
                        public void onInneractiveFailedAdRequest(final InneractiveAdSpot adSpot, InneractiveErrorCode errorCode) {
                            log.debug("Inneractive ad failed " + errorCode.name() + " " + errorCode.toString());
                            // hasFailed reads this flag, and it also makes isLoaded return false
                            // from then on.
                            failed = true;
                        }
                    });

//Make a request to the server to fetch a Inneractive ad
                    spot.requestAd(request);
                }
            });
        }
    }

    public void reset() {
        releaseResources();
    }

    private void releaseResources(){

    }

    public boolean isLoaded() {
        // A failure takes precedence: if both flags were ever set, the result is false; otherwise
        // it is the value of loaded.
        if (failed) {
            return false;
        }

        if (loaded) {
            return loaded;
        }

        return false;
    }

    public void setListener(FullscreenAdHolder.Listener l) {

        listener = l;

    }

    /**
     * Does not check loaded; it needs only the spot and controller built by the load task, and the
     * actual show is posted to the main looper.
     */
    public void show(final Activity a) {
        if (spot  != null && unitController != null) {
            log.debug("Showing fyber");
            final SafeHandler handler = new SafeHandler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    unitController.show(a);
                }
            });
        }
    }

    public boolean hasFailed() {
        return failed;
    }
}
