/*
 * Owns at most one UnityAdSession at a time and the Activity it should start with. startSession
 * creates and starts a session unless one already exists or cantInit is set. setActivity passes a
 * new Activity to the current session, whose own start ignores repeats and nulls. onActivity shows
 * the ad once and drops the session; after that, hasFailed and isAdAvailable report false until a
 * new session is started.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class UnitySessionHolder {
    private static final LogcatLogger log = LoggerFactory.getLogger(UnitySessionHolder.class);
    public UnityAdSession session;
    private boolean cantInit;
    private final DeviceInfo config;
    private final Map<String, String> params;
    private final Context context;
    private final String placementId;
    private Activity activity;
    private final AdSpec adSpec;
    private final ExecutorService executor;

    /**
     * Dropping the session after showing makes a repeat call do nothing. Callers that fetched the
     * session earlier keep their own reference.
     */
    public synchronized void onActivity(Activity activity) {
        if (session != null) {
            session.showAd(activity);
            session = null;
        }
    }

    /**
     * Reads session without the holder's lock, unlike the synchronized methods around it.
     */
    public boolean hasFailed() {
        if (session != null) {
            return session.hasFailed();
        }
        return false;
    }

    public UnityAdSession getSession() {
        return session;
    }

    public UnitySessionHolder(
            DeviceInfo config,
            Context context,
            String placementId,
            Map<String, String> params,
            AdSpec adSpec,
            ExecutorService executor
    ) {
        this.config = config;
        this.context = context;
        this.placementId = placementId;
        this.params = params;
        this.adSpec = adSpec;
        this.executor = executor;
    }

    /**
     * The stored Activity may be null. The session then stays unstarted until setActivity supplies
     * one.
     */
    public synchronized void startSession() {
        log.debug("currentSession = " + session);
        log.debug("cantInit = " + cantInit);
        log.debug("activity = " + activity);
        if (session == null && !cantInit) {
            session = new UnityAdSession(config, adSpec, context, placementId, params, executor);
            session.start(activity);
        }
    }

    public synchronized void endSession() {
        if (session != null) {
            session = null;
        }
    }

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
        if (session != null) {
            session.start(activity);
        }
    }

    /**
     * UnityAdSession.start returns at once for a null Activity, so this only makes a later
     * startSession begin without an Activity.
     */
    public synchronized void clearActivity() {
        activity = null;
        if (session != null) {
            session.start(null);
        }
    }

    public synchronized boolean isAdAvailable() {
        if (session != null) {
            return session.isReady();
        }
        return false;
    }

    public interface UnitySessionListener {
        public void onAdFinished(final boolean failed);

        public void onAdStarted();

        public void onAdDismissed();
    }
}
