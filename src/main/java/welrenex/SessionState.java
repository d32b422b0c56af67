package welrenex;

/**
 * State of an AdSession.
 */
public class SessionState {

	public enum Status {
	}
}
