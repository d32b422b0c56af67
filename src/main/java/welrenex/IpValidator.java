package welrenex;

import java.net.InetAddress;

/**
 * Checks that a string is an IPv4 or IPv6 address literal (no name lookup).
 */
public class IpValidator {

	private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

	public static boolean isValid(String ip) {
		if (ip == null) {
			return false;
		}
		if (ip.matches(OCTET + "(\\." + OCTET + "){3}")) {
			return true;
		}
		if (!ip.contains(":") || !ip.matches("[0-9a-fA-F:.]+")) {
			return false;
		}
		try {
			InetAddress.getByName(ip);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
