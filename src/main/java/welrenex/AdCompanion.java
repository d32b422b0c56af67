package welrenex;

import java.util.ArrayList;
import java.util.List;

/**
 * A VAST companion (end card): resource URL, click-through, click trackers and size (or null).
 */
public class AdCompanion {

	String resourceUrl;
	String clickUrl;
	Integer width;
	Integer height;
	final List<String> clickTrackers = new ArrayList<String>();

	public String getResourceUrl() {
		return resourceUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public List<String> getClickTrackers() {
		return clickTrackers;
	}

	public Integer getWidth() {
		return width;
	}

	public Integer getHeight() {
		return height;
	}

}
