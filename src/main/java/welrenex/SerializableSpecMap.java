/*
 * A serializable wrapper that keeps its own copy of a string-keyed map of parsed specs, so later
 * edits to the caller's map do not reach it.
 */
package welrenex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SerializableSpecMap implements Serializable {
	private static final long serialVersionUID = -6827438601132953956L;

	private final Map<String, BaseParsedAdSpec> specs;
	
	public SerializableSpecMap(Map<String, BaseParsedAdSpec> specs) {
		this.specs = new HashMap<String, BaseParsedAdSpec>(specs);
	}
}
