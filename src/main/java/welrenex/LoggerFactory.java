/*
 * Makes a logger tagged with the class's simple name, a new one on each call.
 */
package welrenex;

public class LoggerFactory {

	public static LogcatLogger getLogger(Class<?> type) {
		return new LogcatLogger(type.getSimpleName());
	}

}
