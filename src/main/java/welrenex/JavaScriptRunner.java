package welrenex;

import android.webkit.WebView;

/**
 * Runs a script in a WebView on its thread.
 */
public class JavaScriptRunner {

	public static void run(final String js, final WebView webView) {
		if (js == null || webView == null) {
			return;
		}
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(js, null);
			}
		});
	}

}
