/*
 * The four logging calls that classes use; LogcatLogger writes them to logcat.
 */
package welrenex;

public interface Logger {

	void debug(String msg);

	void info(String msg);

	void error(String msg);

	void error(String msg, Throwable t);

}
