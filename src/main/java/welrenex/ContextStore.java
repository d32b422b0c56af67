package welrenex;

import android.content.Context;

/**
 * Keeps the app context.
 */
public class ContextStore {

	private static Context context;

	public static void init(Context ctx) {
		context = ctx;
	}

}
