package welrenex;

import android.content.Context;

/**
 * Keeps the app context for the SDK's observers.
 */
public class AppStateObserver {

	private static final AppStateObserver instance = new AppStateObserver();
	private Context context;

	public static AppStateObserver getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

}
