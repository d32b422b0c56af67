package welrenex;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's address sent with requests: the first non-loopback IPv4 address of its
 * interfaces ("" when none), resolved once, with an enabled flag.
 */
public class IpAddress {

	private static final LogcatLogger log = LoggerFactory.getLogger(IpAddress.class);
	private static TaggedValue state;

	public static synchronized String get() {
		if (state == null) {
			state = new TaggedValue(resolve(), true);
		}
		return state.getValue();
	}

	public static synchronized void setEnabled(boolean enabled) {
		state = new TaggedValue(get(), enabled);
	}

	private static String resolve() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
						return a.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			log.error("ERROR", e);
		}
		return "";
	}

}
