/*
 * An AdException carrying only a message.
 */
package welrenex;

public class RenderException extends AdException {

	public RenderException(String message) {
		super(message);
	}

}
