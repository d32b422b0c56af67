/*
 * Created by LoadCompanionImageTask and attached by ShowCompanionImageTask to the end-card image.
 * Every value it reads comes through the chain loadImage, showCompanion, completion, monitor,
 * showTask and cacheTask. Unlike ClickHandler, it fires no complete pixels, does not stop playback
 * or report mute, and its OpenCompanionUrlTask does not call onLeftApplication.
 */
package welrenex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Click on the end-card image: it covers the ad with a black backdrop and spinner, fires click
 * pixels, then opens clickURL 100 ms later. Without a click URL a click does nothing.
 */
class CompanionClickListener implements View.OnClickListener {

	/**
	 * This is the link back to the image-loading task; all fields this listener reads are reached
	 * through it.
	 */
	final LoadCompanionImageTask loadImage;

	CompanionClickListener(final LoadCompanionImageTask loadImage) {
			super();
		this.loadImage = loadImage;
	}

		@Override
		public void onClick(final View v) {
			// Returning here, before any view is added, leaves the end card untouched.
			if (loadImage.showCompanion.completion.monitor.showTask.cacheTask.clickURL == null) {
				return;
			}
			UrlVideoRenderEngine.LOG.debug("derpderp clicked vast");
			
			final LoadingSpinner spinView = new LoadingSpinner(loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.context);
			final RelativeLayout sv = (RelativeLayout) spinView
					.getView();

			RelativeLayout backdrop = new RelativeLayout(loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.context);
			backdrop.setBackgroundColor(Color.BLACK);

			// The backdrop goes in first, filling the layout, and the spinner after it so the
			// spinner draws above the black cover.
			loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.layout.addView(backdrop, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.layout.addView(sv);
			
			// Pixels fire before the intent is built, so the click is counted even if starting the
			// activity later throws.
			AdTracker
			.fire(new TrackingPixelRequest(loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.context),
					loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.trackingUrls.clickUrls());

			
			final Intent viewIntent = new Intent(
					"android.intent.action.VIEW", Uri
					.parse(loadImage.showCompanion.completion.monitor.showTask.cacheTask.clickURL));
			// A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. The other
			// flags keep the page out of recents and history.
			if (!(loadImage.showCompanion.completion.monitor.showTask.cacheTask.prepareTask.engine.context instanceof Activity)) {
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				viewIntent
						.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				viewIntent
						.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}

			// OpenCompanionUrlTask starts the activity after 100 ms, once the backdrop and spinner
			// have had a frame to draw.
			new SafeHandler().postDelayed(new OpenCompanionUrlTask(this, viewIntent), 100);
		}
	}
