/*
 * Centers the WebView and, on each measure pass, scales it by the smaller of the two fit ratios,
 * so the ad keeps its width-to-height ratio.
 */
package welrenex;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * Holds an HTML ad's WebView sized to the largest box of the ad's aspect ratio that fits.
 */
public class DynamicFillLayout extends RelativeLayout {

	final int width;
	final int height;
	final WebView webView;

	public DynamicFillLayout(Context context, int width, int height, WebView webView, AdCallback<Void, Void> load) {
		super(context);
		this.width = width;
		this.height = height;
		this.webView = webView;
		LayoutParams params = new LayoutParams(width, height);
		params.addRule(CENTER_IN_PARENT);
		addView(webView, params);
		// The load callback runs only after the WebView has been added to this layout.
		load.call(null);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = MeasureSpec.getSize(widthSpec);
		int h = MeasureSpec.getSize(heightSpec);
		// Zero sizes are skipped, so no ratio is taken against a zero side.
		if (width > 0 && height > 0 && w > 0 && h > 0) {
			// For example, a 320x50 ad in a 1080x400 space takes min(3.375, 8) = 3.375 and becomes
			// 1080x169.
			fit(Math.min(w / (float) width, h / (float) height));
		}
		// fit runs before super.onMeasure, so the child is measured with the new size in the same
		// pass.
		super.onMeasure(widthSpec, heightSpec);
	}

	void fit(float scale) {
		LayoutParams params = (LayoutParams) webView.getLayoutParams();
		params.width = Math.round(width * scale);
		params.height = Math.round(height * scale);
	}

}
