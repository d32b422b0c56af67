/*
 * Turns one property per event type into a list of tracker URLs. Each accessor reads the map again
 * on every call, so it returns a new list and sees changes made to the map since.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tracking pixel URL lists read from the ad properties: IMPRESSION_TRACKERS, START_TRACKERS,
 * COMPLETE_TRACKERS, CLICK_TRACKERS and CLOSE_TRACKERS, each a list joined by "!!!".
 */
public class TrackingUrls {

	public static final String SEPARATOR = "!!!";

	private final Map<String, String> properties;

	public TrackingUrls(Map<String, String> properties) {
		this.properties = properties;
	}

	private List<String> list(String key) {
		String value = properties.get(key);
		List<String> urls = new ArrayList<String>();
		if (value != null) {
			// "!!!" has no regex metacharacters, so split cuts on the literal text. Pieces are
			// trimmed and blank ones dropped: " a !!!!!! b" gives [a, b].
			for (String url : value.split(SEPARATOR)) {
				if (!url.trim().isEmpty()) {
					urls.add(url.trim());
				}
			}
		}
		return urls;
	}

	public List<String> impressionUrls() {
		return list("IMPRESSION_TRACKERS");
	}

	public List<String> startUrls() {
		return list("START_TRACKERS");
	}

	public List<String> completeUrls() {
		return list("COMPLETE_TRACKERS");
	}

	public List<String> clickUrls() {
		return list("CLICK_TRACKERS");
	}

	public List<String> closeUrls() {
		return list("CLOSE_TRACKERS");
	}

}
