package welrenex;

import android.util.Log;

/**
 * Logs long texts in chunks that logcat does not cut.
 */
public class LongLogger {

	private static final int CHUNK = 4000;

	public static void log(String prefix, String text) {
		if (text == null) {
			Log.d(prefix, "null");
			return;
		}
		for (int i = 0; i < text.length(); i += CHUNK) {
			Log.d(prefix, text.substring(i, Math.min(text.length(), i + CHUNK)));
		}
	}

}
