package welrenex;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * Holds an HTML ad's WebView at the ad's own size, scaled as a picture to fit the layout.
 */
public class ScaledWebViewLayout extends RelativeLayout {

	private final int width;
	private final int height;
	private final WebView webView;

	public ScaledWebViewLayout(Context context, int width, int height, WebView webView, AdCallback<Void, Void> load) {
		super(context);
		this.width = width;
		this.height = height;
		this.webView = webView;
		LayoutParams params = new LayoutParams(width, height);
		params.addRule(CENTER_IN_PARENT);
		addView(webView, params);
		load.call(null);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = MeasureSpec.getSize(widthSpec);
		int h = MeasureSpec.getSize(heightSpec);
		if (width > 0 && height > 0 && w > 0 && h > 0) {
			LayoutParams params = (LayoutParams) webView.getLayoutParams();
			params.width = width;
			params.height = height;
			float scale = Math.min(w / (float) width, h / (float) height);
			webView.setScaleX(scale);
			webView.setScaleY(scale);
		}
		super.onMeasure(widthSpec, heightSpec);
	}

}
