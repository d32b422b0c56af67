package welrenex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes (form style, UTF-8) a user agent or device model for request params; null gives "".
 */
public class UserAgentEncoder {

	public String encode(String value) throws GdprException {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new GdprException("encoding failed", e);
		}
	}

}
