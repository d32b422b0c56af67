/*
 * Attached to the WebView end card by ShowCompanionTask. On a finger-up, when a click URL is set,
 * it fires click pixels, covers the layout with a black backdrop and spinner, and starts a VIEW
 * intent for the URL 100 ms later via OpenTouchUrlTask. The context, layout and URL are reached
 * through ShowCompanionTask, CompletionTask, PlaybackMonitor, ShowVideoTask and CacheVideoTask in
 * turn.
 */
package welrenex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Touch handling for the WebView end card. Only ACTION_UP counts, so a tap fires click pixels
 * once; without a click URL a tap does nothing.
 */
class CompanionTouchListener implements View.OnTouchListener {

	final ShowCompanionTask showCompanion;

		CompanionTouchListener(final ShowCompanionTask showCompanion) {
			super();
			this.showCompanion = showCompanion;
		}

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			// Other actions, and taps without a URL, return false, so the WebView still receives
			// the event for its own handling.
			if (event.getAction() == MotionEvent.ACTION_UP && showCompanion.completion.monitor.showTask.cacheTask.clickURL != null) {
				UrlVideoRenderEngine.LOG.debug("derpderp clicked vid");
				
				AdTracker
				.fire(new TrackingPixelRequest(showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.context),
						showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.trackingUrls.clickUrls());

				
				final LoadingSpinner spinView = new LoadingSpinner(showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.context);
				final RelativeLayout sv = (RelativeLayout) spinView
						.getView();
				
				RelativeLayout backdrop = new RelativeLayout(showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.context);
				backdrop.setBackgroundColor(Color.BLACK);

				// The backdrop is added first and the spinner second; the later child draws above,
				// so the spinner shows over the black cover.
				showCompanion.completion.monitor.showTask.cacheTask.prepareTask.layout.addView(backdrop, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				showCompanion.completion.monitor.showTask.cacheTask.prepareTask.layout.addView(sv);
				
				final Intent viewIntent = new Intent(
						"android.intent.action.VIEW", Uri
						.parse(showCompanion.completion.monitor.showTask.cacheTask.clickURL));
				// A non-Activity context needs FLAG_ACTIVITY_NEW_TASK; the other two flags keep
				// the page out of recents and history.
				if (!(showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.context instanceof Activity)) {
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					viewIntent
							.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					viewIntent
							.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				}

				new SafeHandler().postDelayed(new OpenTouchUrlTask(this, viewIntent), 100);

				// Consuming the ACTION_UP keeps the WebView from also treating the release as its
				// own tap.
				return true;
			}
			return false;
		}
	}
