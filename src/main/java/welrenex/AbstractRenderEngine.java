package welrenex;

import java.util.Map;

/**
 * The one renderer base: the live properties map under the names the renderers use.
 */
public abstract class AbstractRenderEngine extends BaseAdRenderer {

	public AbstractRenderEngine(Map<String, String> properties) {
		super(properties);
	}

	public Map<String, String> getProperties() {
		return getOptions();
	}

	public Map<String, String> getConfig() {
		return getOptions();
	}

}
