package welrenex;

import android.app.Activity;

/**
 * Controller of a loaded Chartboost ad: takes the presenter's listener (compile-only).
 */
public interface ChartboostAdController {

	void setListener(ChartboostAdEvents.ChartboostAdListener listener);

	void show(Activity activity);
}
