/*
 * Tracks one measurement session's lifecycle: views and obstructions can be added until finish,
 * start runs once, and events from OmEvents and MediaEvents pass through checkRunning, which needs
 * a started, unfinished session. The state lives in package-visible fields that those classes read
 * and write, and each step is logged.
 */
package welrenex;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A measurement session over one ad view: views, obstructions, start, impression and finish, logged.
 */
public class OmSession {

	private static final LogcatLogger log = LoggerFactory.getLogger(OmSession.class);

	final OmSessionConfig config;
	final OmSessionContext context;
	final List<View> obstructions = new ArrayList<View>();
	/**
	 * Holds the last registered view; each registerView replaces it.
	 */
	View adView;
	boolean started;
	boolean finished;
	boolean impression;

	private OmSession(OmSessionConfig config, OmSessionContext context) {
		this.config = config;
		this.context = context;
	}

	public static OmSession create(OmSessionConfig config, OmSessionContext context) {
		if (config == null || context == null) {
			throw new IllegalArgumentException("No session config or context");
		}
		log.info("session " + config + " / " + context);
		return new OmSession(config, context);
	}

	public void registerView(View view) {
		checkOpen();
		adView = view;
	}

	public void addObstruction(View view) {
		checkOpen();
		obstructions.add(view);
	}

	public void start() {
		checkOpen();
		if (started) {
			throw new IllegalStateException("Session already started");
		}
		started = true;
		log.info("session started on " + adView);
	}

	/**
	 * Finish has no checks, so it may run twice or before start; afterwards registration, start
	 * and events all throw.
	 */
	public void finish() {
		finished = true;
		log.info("session finished");
	}

	/**
	 * Events need a started, unfinished session.
	 */
	void checkRunning(String event) {
		// An event before start or after finish throws, naming the event in the message.
		if (!started || finished) {
			throw new IllegalStateException(event + ": session not running");
		}
		log.info("event " + event);
	}

	private void checkOpen() {
		if (finished) {
			throw new IllegalStateException("Session finished");
		}
	}

}
