/*
 * Sets an ad root's background to black and, when the given video view is a direct child of that
 * root, re-lays that view out to fill the root and sit centred. The work is posted to the main
 * looper, so it runs later and not before the call returns.
 */
package welrenex;

import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Map;

/**
 * Lays out a video ad on the main thread: black background, video view centred and filling.
 */
public class LayoutUtils {

	public static void applyOverlay(RelativeLayout root, Map<String, String> config) {
		// Passes no video view, so only the background changes; config is not read in either form.
		applyOverlay(root, null, config);
	}

	public static void applyOverlay(final RelativeLayout root, final VideoPlayerView videoView, Map<String, String> config) {
		new SafeHandler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				root.setBackgroundColor(Color.BLACK);
				// The parent check skips a view that is detached or sits in another container,
				// since updateViewLayout needs a direct child.
				if (videoView != null && videoView.getParent() == root) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					root.updateViewLayout(videoView, params);
				}
			}
		});
	}

}
