/*
 * Returns the value unchanged, or throws a message-less NullPointerException when it is null.
 */
package welrenex;

/**
 * Argument checks.
 */
public class Checks {

	public static <T> T notNull(T value) {
		if (value == null) {
			throw new NullPointerException();
		}
		return value;
	}

}
