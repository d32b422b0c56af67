/*
 * Static helpers. parseVerifications turns the JSON text that VastParser stores into a JSONArray,
 * toList maps its objects to AdVerification values, and collectTrackers splits the
 * VERIFICATION_NOT_EXECUTED_TRACKERS config value into URLs. Missing or unreadable input gives an
 * empty result, not an exception.
 */
package welrenex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads verification lists ([{"vendor","url","params"}] JSON) and the not-executed trackers.
 */
public class VerificationUtils {

	private static final LogcatLogger log = LoggerFactory.getLogger(VerificationUtils.class);

	/**
	 * Empty when the text is missing or not a JSON array.
	 */
	public static JSONArray parseVerifications(String json) {
		try {
			// A null string gives an empty array without logging; only text that fails to parse
			// reaches the log line.
			return json != null ? new JSONArray(json) : new JSONArray();
		} catch (JSONException e) {
			log.info("No verifications in " + json);
			return new JSONArray();
		}
	}

	public static List<AdVerification> toList(JSONArray array) {
		List<AdVerification> list = new ArrayList<AdVerification>();
		for (int i = 0; i < array.length(); i++) {
			// Elements that are not objects, such as strings or numbers, are skipped. Missing keys
			// become null through the null fallback of optString.
			JSONObject o = array.optJSONObject(i);
			if (o != null) {
				list.add(new AdVerification(o.optString("vendor", null), o.optString("url", null), o.optString("params", null)));
			}
		}
		return list;
	}

	/**
	 * The general verificationNotExecuted trackers from VERIFICATION_NOT_EXECUTED_TRACKERS.
	 */
	public static Collection<String> collectTrackers(Map<String, String> config) {
		List<String> trackers = new ArrayList<String>();
		String value = config.get("VERIFICATION_NOT_EXECUTED_TRACKERS");
		if (value != null) {
			// Same rule as TrackingUrls: split on the literal "!!!", trim each piece and drop
			// blank ones.
			for (String url : value.split("!!!")) {
				if (!url.trim().isEmpty()) {
					trackers.add(url.trim());
				}
			}
		}
		return trackers;
	}

}
