package welrenex;

/**
 * Parsed spec contract: a priority, and a count that SchemaAdLoader uses to size the
 * RenderContext.
 */
public interface ParsedAdSpec {
	
	public int getPriority();
	
	public int getCount();
	
}
