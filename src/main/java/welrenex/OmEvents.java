/*
 * Marks a session's impression once, after checking that the session has started and not finished.
 */
package welrenex;

/**
 * Records a measured ad's impression, once per session.
 */
public class OmEvents {

	private final OmSession session;

	private OmEvents(OmSession session) {
		this.session = session;
	}

	public static OmEvents create(OmSession session) {
		if (session == null) {
			throw new IllegalArgumentException("No session");
		}
		return new OmEvents(session);
	}

	public void recordImpression() {
		if (session.impression) {
			throw new IllegalStateException("Impression already recorded");
		}
		session.checkRunning("impression");
		// The flag is set only after checkRunning returns, so a call on a stopped session leaves
		// it unset for a later try.
		session.impression = true;
	}

}
