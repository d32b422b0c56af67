package welrenex;

/**
 * An HTTP answer outside 2xx.
 */
public class HttpException extends Exception {

	public HttpException(int code, String message) {
		super("HTTP " + code + " " + message);
	}

}
