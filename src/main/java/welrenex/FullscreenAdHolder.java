/*
 * Keeps a lazily created fullscreen ad delegate together with the activity it should load against,
 * so whichever of the two arrives second starts the load. Every public method is synchronized on
 * the holder, so creating, destroying, changing the activity and showing never interleave. Showing
 * passes the ad to the delegate and then drops the holder's reference, so a later createDelegate
 * builds a fresh delegate.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Holds at most one fullscreen delegate plus the current activity. Every method is synchronized
 * on this holder.
 */
public class FullscreenAdHolder {

    private InneractiveFullscreenAd delegate;
    private final Context context;
    private final String appKey;
    private final String spotId;
    private final boolean isVideo;
    private Activity activity;
    private final Map<String,String> params;
    private final String keywords;
    private static final LogcatLogger log = LoggerFactory.getLogger(FullscreenAdHolder.class);


    /**
     * Events a delegate reports; onClosed carries a reload flag that InneractiveFullscreenAd sets
     * to true only when the ad is dismissed.
     */
    public interface Listener{

        void onClosed(boolean forceReload);
        void onImpression();

        void onClick();
    }

    public FullscreenAdHolder(Context context,
                              String appKey,
                              String spotId,
                              boolean isVideo,
                              Map<String,String> params,
                              String keywords){
        this.keywords = keywords;
        this.params = params;
        this.isVideo = isVideo;
        this.context = context;
        this.appKey = appKey;
        this.spotId = spotId;
    }

    public synchronized InneractiveFullscreenAd getDelegate(){
        return delegate;
    }

    public synchronized void createDelegate(){
        // Does nothing when a delegate already exists, so repeated calls keep the same delegate
        // and do not start its load again.
        if(delegate == null){
            delegate = new InneractiveFullscreenAd(context, appKey, spotId, keywords, isVideo, params);
            if(activity != null){
                delegate.load(activity);
            }
        }
    }


    public synchronized void destroyDelegate(){
        if(delegate != null){
            delegate.reset();
            delegate = null;
        }
    }

    /**
     * Hands the new activity to an existing delegate, whose load starts a request only while it
     * has no spot yet.
     */
    public synchronized void setActivity(Activity act){
        activity = act;
        if(delegate != null){
            delegate.load(activity);
        }
    }


    /**
     * The delegate's load returns without doing anything when given null, so this call only clears
     * the stored activity.
     */
    public synchronized void clearActivity(){
        activity = null;
        if(delegate != null){
            delegate.load(null);
        }
    }

    public synchronized boolean isLoaded() {
        if(delegate != null){
            return delegate.isLoaded();
        }
        return false;
    }

    public synchronized boolean hasFailed() {
        if(delegate != null){
            return delegate.hasFailed();
        }
        return false;
    }

    /**
     * The reference is dropped right after show without a reset, so isLoaded and hasFailed report
     * false until createDelegate runs again.
     */
    public synchronized void showAd(Activity activity) {
        if(delegate != null){
            delegate.show(activity);
            delegate = null;
        }
    }
}
