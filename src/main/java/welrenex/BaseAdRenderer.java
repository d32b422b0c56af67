/*
 * Holds a renderer's option map and returns the same map reference from getOptions.
 */
package welrenex;

import java.util.Map;

public abstract class BaseAdRenderer implements AdRenderer {
	private final Map<String, String> options;
	
	public BaseAdRenderer(Map<String, String> options) {
		this.options = options;
	}
	
	public Map<String, String> getOptions() {
		return options;
	}
}
