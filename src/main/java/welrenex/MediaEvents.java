package welrenex;

/**
 * Reports a measured video's playback (ready, start, quartiles, complete, skipped) to its session.
 */
public class MediaEvents {

	private final OmSession session;

	private MediaEvents(OmSession session) {
		this.session = session;
	}

	public static MediaEvents create(OmSession session) {
		if (session == null) {
			throw new IllegalArgumentException("No session");
		}
		return new MediaEvents(session);
	}

	public void ready(VastProperties properties) {
		session.checkRunning("ready " + properties);
	}

	public void start(float duration, float volume) {
		session.checkRunning("start " + duration + " ms, volume " + volume);
	}

	/**
	 * firstQuartile, midpoint, thirdQuartile or complete.
	 */
	public void progress(String event) {
		session.checkRunning(event);
	}

	public void skipped() {
		session.checkRunning("skipped");
	}

}
