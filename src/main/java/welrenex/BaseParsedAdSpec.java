/*
 * Serializable base for parsed ad specs that fixes the priority at construction and leaves the
 * count to subclasses.
 */
package welrenex;

import java.io.Serializable;

public abstract class BaseParsedAdSpec implements ParsedAdSpec, Serializable {
	private static final long serialVersionUID = 4231138971788339216L;

	private final int priority;

	BaseParsedAdSpec(int priority) {
		this.priority = priority;
	}

	@Override
	public int getPriority() {
		return priority;
	}
}
