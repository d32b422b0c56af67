/*
 * Converts dp to pixels by the display density, rounded to the nearest integer; for example, 16 dp
 * at density 2.75 gives 44.
 */
package welrenex;

import android.content.res.Resources;

public class DisplayUtils {

	public static int dpToPx(Resources resources, int dp) {
		return Math.round(dp * resources.getDisplayMetrics().density);
	}

}
