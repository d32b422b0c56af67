/*
 * A parsed spec holding a RenderConfig and a parameter map. The map is copied when the entry is
 * built and again on every getParams call, so neither the caller's map nor a returned map can
 * change the stored params.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

public class ParsedAdSpecEntry extends BaseParsedAdSpec {
	private static final long serialVersionUID = 6085880557202244195L;

	private final RenderConfig spec;
	private final Map<String, String> params;
	private int count;

	public ParsedAdSpecEntry(int priority, int count, RenderConfig spec, Map<String, String> params) {
		super(priority);
		this.count = count;
		
		this.spec = spec;
		this.params = new HashMap<String, String>(params);
	}
	
	public RenderConfig getSpec() {
		return spec;
	}
	
	@Override
	public int getCount() {
		return count;
	}
	
	public Map<String, String> getParams() {
		return new HashMap<String, String>(params);
	}
}
