package welrenex;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the host's current activity for a network that has no adapter yet.
 */
public class ActivityTracker {

	private static WeakReference<Activity> activity = new WeakReference<Activity>(null);

	public static void setActivity(Activity act) {
		activity = new WeakReference<Activity>(act);
	}

}
