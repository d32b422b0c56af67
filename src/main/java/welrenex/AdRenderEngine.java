package welrenex;

/**
 * Makes the renderer for a parsed spec.
 */
public interface AdRenderEngine {

	BaseAdRenderer render(ParsedAdSpec parsed, RenderCallback callback) throws AdException;

}
