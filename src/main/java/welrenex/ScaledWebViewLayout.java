package welrenex;

import android.content.Context;
import android.webkit.WebView;

/**
 * Holds an HTML ad's WebView at the ad's own size, scaled as a picture to fit the layout.
 */
public class ScaledWebViewLayout extends DynamicFillLayout {

	public ScaledWebViewLayout(Context context, int width, int height, WebView webView, AdCallback<Void, Void> load) {
		super(context, width, height, webView, load);
	}

	@Override
	void fit(float scale) {
		webView.setScaleX(scale);
		webView.setScaleY(scale);
	}

}
