/*
 * Reports whether a view group already sits in a parent, judged only by getParent being non-null.
 */
package welrenex;

import android.view.ViewGroup;

/**
 * View tree checks.
 */
public class ViewUtils {

	public static boolean hasParent(ViewGroup view) {
		return view.getParent() != null;
	}

}
