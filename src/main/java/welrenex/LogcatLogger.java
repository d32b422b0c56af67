/*
 * Writes each message to logcat under one fixed tag, at debug, info, warn or error level,
 * optionally with a throwable's stack trace.
 */
package welrenex;

import android.util.Log;

/**
 * Logs through android.util.Log under the class's simple name; never throws.
 */
public class LogcatLogger implements Logger {

	private final String tag;

	LogcatLogger(String tag) {
		this.tag = tag;
	}

	@Override
	public void debug(String msg) {
		// String.valueOf turns a null message into the text "null".
		Log.d(tag, String.valueOf(msg));
	}

	public void debug(String subTag, String msg) {
		// The sub-tag becomes a "subTag: " prefix of the message, not a logcat tag, so every line
		// still shares one tag.
		Log.d(tag, subTag + ": " + msg);
	}

	public void debug(String msg, Throwable t) {
		Log.d(tag, String.valueOf(msg), t);
	}

	@Override
	public void info(String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public void info(String msg, Throwable t) {
		Log.i(tag, String.valueOf(msg), t);
	}

	public void warn(String msg, Throwable t) {
		Log.w(tag, String.valueOf(msg), t);
	}

	@Override
	public void error(String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	@Override
	public void error(String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}

}
