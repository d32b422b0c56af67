/*
 * A parsed spec entry that carries a second RenderConfig, the render spec, next to the base spec,
 * priority, count and copied params.
 */
package welrenex;

import java.util.Map;

public class ExtendedAdSpec extends ParsedAdSpecEntry {
	private static final long serialVersionUID = -810190249358511153L;
	
	private final RenderConfig renderSpec;
	
	public ExtendedAdSpec(int priority, int count, RenderConfig spec, RenderConfig renderSpec, Map<String, String> params) {
		super(priority, count, spec, params);
		
		this.renderSpec = renderSpec;
	}
	
	public RenderConfig getRenderSpec() {
		return renderSpec;
	}
}
