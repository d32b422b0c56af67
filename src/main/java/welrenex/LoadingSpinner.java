/*
 * Builds a full-size RelativeLayout with a ProgressBar centred at its natural size; callers add
 * the view from getView to their own hierarchy and remove it themselves.
 */
package welrenex;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * A full-size clickable cover with a centred spinner, shown while a click-through opens.
 */
public class LoadingSpinner {

	private final RelativeLayout view;

	public LoadingSpinner(Context context) {
		view = new RelativeLayout(context);
		view.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// Clickable so touches land on this cover instead of on the views under it while it is
		// shown.
		view.setClickable(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.addView(new ProgressBar(context), params);
	}

	public View getView() {
		return view;
	}

}
