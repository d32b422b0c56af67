package welrenex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What VastParser read from one VAST InLine ad: media, clicks, trackers, verifications, companion.
 */
public class VastAd {

	String mediaUrl;
	String audioUrl;
	String audioImageUrl;
	String clickThroughUrl;
	String verifications;
	AdCompanion companion;
	final List<String> impressions = new ArrayList<String>();
	final List<String> videoClickTrackers = new ArrayList<String>();
	final List<String> notExecutedTrackers = new ArrayList<String>();
	final Map<String, List<String>> trackingEvents = new HashMap<String, List<String>>();

	public String getMediaUrl() {
		return mediaUrl;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public String getAudioImageUrl() {
		return audioImageUrl;
	}

	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	public List<String> getImpressions() {
		return impressions;
	}

	public List<String> getVideoClickTrackers() {
		return videoClickTrackers;
	}

	public List<String> getNotExecutedTrackers() {
		return notExecutedTrackers;
	}

	/**
	 * The Verification elements as a JSON array of {vendor, url, params}.
	 */
	public String getVerifications() {
		return verifications;
	}

	public AdCompanion getCompanion() {
		return companion;
	}

	/**
	 * The linear creative's Tracking URLs for one event (start, firstQuartile, ...); never null.
	 */
	public List<String> getTrackingEvents(String event) {
		List<String> urls = trackingEvents.get(event);
		return urls != null ? urls : new ArrayList<String>();
	}

}
