package welrenex;

/**
 * State of an AdSession (compile-only).
 */
public class SessionState {

	public enum Status {
	}
}
