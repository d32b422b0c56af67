/*
 * Each fire call starts its own thread, which sends the URLs in order through the given request.
 */
package welrenex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fires tracking pixels: a GET of each non-blank URL on a background thread; errors are logged.
 */
public class AdTracker {

	private static final LogcatLogger LOG = LoggerFactory.getLogger(AdTracker.class);

	public static void fire(final TrackingPixelRequest request, Collection<String> urls) {
		if (urls == null || urls.isEmpty()) {
			return;
		}
		// The URLs are copied so later changes to the caller's collection do not affect what is
		// sent.
		final List<String> copy = new ArrayList<String>(urls);
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String url : copy) {
					if (url == null || url.trim().isEmpty()) {
						continue;
					}
					try {
						request.send(url.trim());
					} catch (Exception e) {
						LOG.error("Tracking pixel failed: " + url, e);
					}
				}
			}
		}, "welrenex-tracker").start();
	}

	/**
	 * Behaves exactly like fire.
	 */
	public static void track(TrackingPixelRequest request, Collection<String> urls) {
		fire(request, urls);
	}

}
