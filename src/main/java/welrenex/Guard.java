/*
 * Rejects a null argument with an IllegalArgumentException that carries the caller's message.
 */
package welrenex;

public class Guard {

	public static void notNull(Object value, String message) {
		if (value == null) {
			throw new IllegalArgumentException(message);
		}
	}

}
