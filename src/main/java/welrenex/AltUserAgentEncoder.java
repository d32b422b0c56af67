package welrenex;

/**
 * The RFC 3986 variant of UserAgentEncoder: spaces become %20, not +.
 */
public class AltUserAgentEncoder extends UserAgentEncoder {

	@Override
	public String encode(String value) throws GdprException {
		return super.encode(value).replace("+", "%20");
	}

}
