package welrenex;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;

/**
 * Helpers for an HTML ad's views: the close button lookup and the state once the ad is shown.
 */
public class ViewHelper {

	public static boolean hasCloseButton(ViewGroup root) {
		return root.findViewById(ResourceIds.closeButtonId) != null;
	}

	/**
	 * The shown ad's WebView is visible and has focus.
	 */
	public static void applyShownProperties(WebView webView, Map<String, String> properties) {
		webView.setVisibility(View.VISIBLE);
		webView.requestFocus();
	}

}
