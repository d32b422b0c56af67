/*
 * A process-wide singleton: init stores a context on the single instance, while setActivity
 * replaces a static weak reference, so the activity can be collected once nothing else holds it.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Keeps the app context and the host's current activity.
 */
public class ActivityObserver {

	private static final ActivityObserver instance = new ActivityObserver();
	private static WeakReference<Activity> activity = new WeakReference<Activity>(null);
	private Context context;

	public static ActivityObserver getInstance() {
		return instance;
	}

	public static void setActivity(Activity act) {
		activity = new WeakReference<Activity>(act);
	}

	public void init(Context context) {
		this.context = context;
	}

}
