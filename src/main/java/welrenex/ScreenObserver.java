package welrenex;

import android.content.Context;

/**
 * Keeps the app context for the SDK's observers.
 */
public class ScreenObserver {

	private static final ScreenObserver instance = new ScreenObserver();
	private Context context;

	public static ScreenObserver getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

}
