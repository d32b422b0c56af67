/*
 * Immutable; vendor has the only getter. toString joins all three: vendor v, url u, params p give
 * "v u p", with a null field printed as "null".
 */
package welrenex;

/**
 * One measurement verification: vendor, script URL and parameters.
 */
public class AdVerification {

	private final String vendor;
	private final String url;
	private final String params;

	public AdVerification(String vendor, String url, String params) {
		this.vendor = vendor;
		this.url = url;
		this.params = params;
	}

	public String getVendor() {
		return vendor;
	}

	@Override
	public String toString() {
		return vendor + " " + url + " " + params;
	}

}
