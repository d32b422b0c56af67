/*
 * Reads a VAST string. parse builds a DOM from the XML, takes the first InLine element and scans
 * its descendant elements in document order, filling a VastAd by tag name; for single-valued
 * fields the first value wins. After the scan, the media URL falls back to the first video
 * MediaFile of any subtype, and the collected Verification entries become a JSON array string. Any
 * exception ends in a logged null, while a document with no InLine gives an empty VastAd.
 */
package welrenex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the first InLine ad of a VAST document (wrappers are not followed) into a VastAd.
 */
public class VastParser {

	private static final LogcatLogger log = LoggerFactory.getLogger(VastParser.class);

	/**
	 * The constructor keeps neither argument.
	 */
	public VastParser(Context context, Map<String, String> config) {
	}

	/**
	 * Null when the XML cannot be read; an ad without media when it holds no InLine.
	 */
	public VastAd parse(String xml) {
		VastAd ad = new VastAd();
		try {
			NodeList inLines = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getElementsByTagName("InLine");
			if (inLines.getLength() == 0) {
				log.info("VAST without InLine ad");
				return ad;
			}
			// "*" matches every descendant at any depth, so tags are picked up wherever they sit
			// inside the InLine, for example under Creatives or Extensions.
			NodeList all = ((Element) inLines.item(0)).getElementsByTagName("*");
			String anyVideo = null;
			JSONArray verifications = new JSONArray();
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				String text = e.getTextContent().trim();
				String type = e.getAttribute("type");
				switch (e.getNodeName()) {
				case "Impression":
					add(ad.impressions, text);
					break;
				case "MediaFile":
					// anyVideo keeps the first video MediaFile of any subtype, such as video/webm,
					// as the fallback applied after the loop when no video/mp4 turns up.
					if (type.startsWith("video/") && anyVideo == null) {
						anyVideo = text;
					}
					if (type.equals("video/mp4") && ad.mediaUrl == null) {
						ad.mediaUrl = text;
					} else if (type.startsWith("audio/") && ad.audioUrl == null) {
						ad.audioUrl = text;
					} else if (type.startsWith("image/") && ad.audioImageUrl == null) {
						ad.audioImageUrl = text;
					}
					break;
				case "ClickThrough":
					if (ad.clickThroughUrl == null) {
						ad.clickThroughUrl = text;
					}
					break;
				case "ClickTracking":
					add(ad.videoClickTrackers, text);
					break;
				case "Tracking":
					// The grandparent is Linear for linear TrackingEvents and Verification for a
					// verification's TrackingEvents. Tracking under other owners, such as
					// Companion or NonLinear, is ignored.
					Node owner = e.getParentNode().getParentNode();
					String event = e.getAttribute("event");
					if ("Linear".equals(owner.getNodeName())) {
						if (!ad.trackingEvents.containsKey(event)) {
							ad.trackingEvents.put(event, new ArrayList<String>());
						}
						add(ad.trackingEvents.get(event), text);
					} else if ("Verification".equals(owner.getNodeName()) && "verificationNotExecuted".equals(event)) {
						add(ad.notExecutedTrackers, text);
					}
					break;
				case "Verification":
					// first searches every descendant of this Verification; url or params is null
					// when its tag is absent, and JSONObject.put with a null value stores no key.
					verifications.put(new JSONObject().put("vendor", e.getAttribute("vendor"))
							.put("url", first(e, "JavaScriptResource")).put("params", first(e, "VerificationParameters")));
					break;
				case "Companion":
					// StaticResource wins over IFrameResource. A Companion with neither is
					// skipped, and only the first usable Companion is kept.
					String resource = first(e, "StaticResource");
					if (resource == null) {
						resource = first(e, "IFrameResource");
					}
					if (ad.companion == null && resource != null) {
						AdCompanion companion = new AdCompanion();
						companion.resourceUrl = resource;
						companion.clickUrl = first(e, "CompanionClickThrough");
						// getAttribute returns "" for a missing attribute and Integer.valueOf("")
						// throws, so number gives null for missing as well as non-numeric sizes.
						companion.width = number(e.getAttribute("width"));
						companion.height = number(e.getAttribute("height"));
						NodeList clicks = e.getElementsByTagName("CompanionClickTracking");
						for (int j = 0; j < clicks.getLength(); j++) {
							add(companion.clickTrackers, clicks.item(j).getTextContent().trim());
						}
						ad.companion = companion;
					}
					break;
				default:
					break;
				}
			}
			if (ad.mediaUrl == null) {
				ad.mediaUrl = anyVideo;
			}
			// No Verification elements gives null, not "[]".
			ad.verifications = verifications.length() > 0 ? verifications.toString() : null;
			return ad;
		} catch (Exception e) {
			log.error("Unable to parse VAST", e);
			return null;
		}
	}

	private static void add(List<String> list, String url) {
		// Empty text is skipped, so an element like <Impression/> adds nothing.
		if (!url.isEmpty()) {
			list.add(url);
		}
	}

	private static String first(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}

	private static Integer number(String value) {
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

}
