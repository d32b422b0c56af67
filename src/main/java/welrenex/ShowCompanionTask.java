/*
 * Shows the end card once playback completes, but only when vidImgURL is non-blank; otherwise it
 * does nothing. With COMPANION_AD_IMAGE set to "true", it hands the download to
 * LoadCompanionImageTask, which ends in ShowCompanionImageTask. Otherwise it builds a WebView page
 * around the image URL right here on the main thread. Both paths clear the ad layout and put
 * CacheVideoTask's end-card layout in its place, centred with the params from PrepareVideoTask.
 */
package welrenex;

import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

class ShowCompanionTask implements Runnable {

	final CompletionTask completion;

	ShowCompanionTask(final CompletionTask completion) {
		super();
		this.completion = completion;
	}

	@Override
	public void run() {
		// trim().isEmpty() treats a URL made only of spaces as absent.
		if (completion.monitor.showTask.cacheTask.vidImgURL != null && !completion.monitor.showTask.cacheTask.vidImgURL.trim().isEmpty()) {
			UrlVideoRenderEngine.LOG.debug("vidImgURL = " + completion.monitor.showTask.cacheTask.vidImgURL);	
			
			if ("true".equalsIgnoreCase(completion.monitor.showTask.cacheTask.prepareTask.engine.getProperties().get("SHOW_LOGS"))) {
				UrlVideoRenderEngine.LOG.debug("vastCompanionAd COMPANION_AD_IMAGE = "+completion.monitor.showTask.cacheTask.prepareTask.engine.getProperties().get("COMPANION_AD_IMAGE"));
			}

			// The image path reads from the network, which Android does not allow on the main
			// thread, so it goes to loadExecutor.
			if ("true".equalsIgnoreCase(completion.monitor.showTask.cacheTask.prepareTask.engine.getProperties().get("COMPANION_AD_IMAGE"))) {
					
					completion.monitor.showTask.cacheTask.prepareTask.engine.loadExecutor.execute(new LoadCompanionImageTask(this));
							
				
			} else {
			final WebView webView = new WebView(completion.monitor.showTask.cacheTask.prepareTask.engine.context);
			// The URL is HTML-escaped before going into the src attribute, so quotes in it cannot
			// end the attribute. With a null base URL the page has no origin, so the image URL
			// needs to be absolute.
			webView.loadDataWithBaseURL(
							null,
									"<html><head><style type='text/css'>body{margin:auto auto;text-align:center;} img{width:100%;} </style></head><body><img src='"+ TextUtils.htmlEncode(completion.monitor.showTask.cacheTask.vidImgURL) + "'/></body></html>",
									"text/html", "UTF-8", null);
									// A plain WebViewClient keeps any navigation inside this
									// WebView instead of handing it to a browser.
									webView.setWebViewClient(new WebViewClient());

									webView.setBackgroundColor(Color.BLACK);
									
									UrlVideoRenderEngine.LOG.debug("vidImgURL = " + completion.monitor.showTask.cacheTask.vidImgURL);
								webView.setOnTouchListener(new CompanionTouchListener(this));
									
									final RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
									webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

									// Clearing comes before adding the end-card layout, since
									// clearing afterwards would remove the end card too.
									completion.monitor.showTask.cacheTask.prepareTask.layout.removeAllViews();

									completion.monitor.showTask.cacheTask.layout.addView(webView, webViewParams);
									completion.monitor.showTask.cacheTask.prepareTask.layout.addView(completion.monitor.showTask.cacheTask.layout);
									// Reapplies the centred WRAP_CONTENT params built in
									// PrepareVideoTask to the end-card layout inside the ad
									// layout.
									completion.monitor.showTask.cacheTask.prepareTask.layout.updateViewLayout(completion.monitor.showTask.cacheTask.layout,
											completion.monitor.showTask.cacheTask.params);
									

						webView.bringToFront();
			}
		}
	}
}
