package welrenex;

import android.os.Looper;

/**
 * Warns when a blocking poll is about to run on the main thread.
 */
public class ThreadCheck {

	private static final LogcatLogger log = LoggerFactory.getLogger(ThreadCheck.class);

	public void check() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			log.error("blocking poll on the main thread");
		}
	}

}
