/*
 * Checked base exception for ad failures, with an optional cause.
 */
package welrenex;

public class AdException extends Exception {

	public AdException(String message) {
		super(message);
	}

	public AdException(String message, Throwable cause) {
		super(message, cause);
	}

}
