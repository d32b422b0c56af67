/*
 * Builds the interstitial's view tree in code: a black RelativeLayout root that holds a full-size
 * ad container and a square close button pinned to the top-right corner. Other code finds the two
 * children by ResourceIds.containerId and ResourceIds.closeButtonId, so those ids tie this layout
 * to the rest of the code.
 */
package welrenex;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * Builds the interstitial layout: a black container for the ad and a close button on top.
 */
public class ViewBuilder {

	private final Context context;

	public ViewBuilder(Context context, TrackingExecutorService executor) {
		this.context = context;
	}

	public ViewGroup build() {
		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.BLACK);
		RelativeLayout container = new RelativeLayout(context);
		container.setId(ResourceIds.containerId);
		// The container is added before the button, so the button is drawn on top of the ad; any
		// area the ad leaves uncovered shows the black root.
		root.addView(container, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ImageButton close = new ImageButton(context);
		close.setId(ResourceIds.closeButtonId);
		close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		close.setBackgroundColor(Color.DKGRAY);
		close.setContentDescription("Close");
		// Turns 30 dp into pixels for this display and truncates to int; at density 2.0 that gives
		// 60 px per side.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		root.addView(close, lp);
		return root;
	}

}
