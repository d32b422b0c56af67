package welrenex;

/**
 * Marks moments of a flow and logs the time between them.
 */
public class StateTracker {

	private static final LogcatLogger log = LoggerFactory.getLogger(StateTracker.class);
	private static long last = System.currentTimeMillis();
	private long began;

	public void begin() {
		began = System.currentTimeMillis();
	}

	public void reset() {
		began = System.currentTimeMillis();
	}

	public static synchronized void track() {
		long now = System.currentTimeMillis();
		log.debug("ms since last: " + (now - last));
		last = now;
	}

}
