/*
 * Serializable render settings: a template id, render and click URLs, and separate request and
 * response parameter maps.
 */
package welrenex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RenderConfig implements Serializable {
	private static final long serialVersionUID = 8769973769685784054L;

	private final String templateId;
	private final Map<String, String> responseParams;
	private final String renderUrl;
	private final String clickUrl;
	private final Map<String, String> requestParams;
	
	/**
	 * Note the argument order: the fourth argument becomes the request params and the fifth the
	 * response params. Both maps are copied, so later edits to the caller's maps are not seen
	 * here.
	 */
	public RenderConfig(String templateId, String renderUrl, String clickUrl, Map<String, String> params, Map<String, String> responseParams) {
		this.renderUrl = renderUrl;
		this.clickUrl = clickUrl;
		this.templateId = templateId;
		this.requestParams = new HashMap<String, String>(params);
		this.responseParams = new HashMap<String, String>(responseParams);
	}
	
	public String getTemplateId() {
		return templateId;
	}
	
	/**
	 * Both map getters return a fresh copy, so callers cannot alter a config once it is built.
	 */
	public Map<String, String> getResponseParams() {
		return new HashMap<String, String>(responseParams);
	}
	
	public Map<String, String> getRequestParams() {
		return new HashMap<String, String>(requestParams);
	}
	
	public String getRenderUrl() {
		return renderUrl;
	}
	
	public String getClickUrl() {
		return clickUrl;
	}
}
