package welrenex;

/**
 * A checked failure of a value, cache or loader.
 */
public class GdprException extends Exception {

	public GdprException(String message) {
		super(message);
	}

	public GdprException(String message, Throwable cause) {
		super(message, cause);
	}

}
