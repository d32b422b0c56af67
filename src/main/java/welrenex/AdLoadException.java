/*
 * Checked failure of an ad load, with a message and an optional cause.
 */
package welrenex;

public class AdLoadException extends AdException {

	public AdLoadException(String message) {
		super(message);
	}

	public AdLoadException(String message, Throwable cause) {
		super(message, cause);
	}

}
