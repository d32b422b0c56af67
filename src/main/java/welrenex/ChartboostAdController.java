package welrenex;

import android.app.Activity;

/**
 * Controller of a loaded Chartboost ad: takes the presenter's listener.
 */
public interface ChartboostAdController {

	void setListener(ChartboostAdEvents.ChartboostAdListener listener);

	void show(Activity activity);
}
