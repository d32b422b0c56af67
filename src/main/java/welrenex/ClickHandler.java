/*
 * Handles a click on the video. When a click URL is set, the click may be ignored while playing;
 * otherwise it fires pixels, stops playback, covers the ad with a black backdrop and spinner, and
 * opens the URL 100 ms later through OpenClickUrlTask. Without a click URL a click does nothing.
 * The engine, layout and listener are all reached through the CacheVideoTask field.
 */
package welrenex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RelativeLayout;

class ClickHandler implements AdCallback<Void, Void> {

	final CacheVideoTask cacheTask;
	final VideoPlayerView videoView;
	final VideoPlayer player;

	ClickHandler(final CacheVideoTask cacheTask,
			final VideoPlayerView videoView,
			final VideoPlayer player) {
		super();
		this.cacheTask = cacheTask;
		this.videoView = videoView;
		this.player = player;
	}

	@Override
	public Void call(final Void t) {
		if (cacheTask.clickURL != null) {

			// CLICK_AFTER_COMPLETE is compared case-sensitively, unlike the other flags. With
			// exactly "true", clicks during playback return at once: no pixels fire and no URL
			// opens.
			if(videoView.isPlaying() && "true".equals(cacheTask.prepareTask.engine.getProperties().get("CLICK_AFTER_COMPLETE")))
			{
				return null;
			}
			
			// With FIRE_COMPLETES_ON_CLICK, a click also counts as completion, so complete pixels
			// fire before the click pixels.
			if("true".equalsIgnoreCase(cacheTask.prepareTask.engine.getProperties().get("FIRE_COMPLETES_ON_CLICK")))
				AdTracker
				.fire(new TrackingPixelRequest(cacheTask.prepareTask.engine.context),
						cacheTask.prepareTask.engine.trackingUrls.completeUrls());
			
			// Reports the unmuted state to the ad listener, as CompletionTask does at the natural
			// end.
			cacheTask.prepareTask.listener.onAdMuteChanged(false);

			UrlVideoRenderEngine.LOG.debug("Video clicked");

			AdTracker
			.fire(new TrackingPixelRequest(cacheTask.prepareTask.engine.context),
					cacheTask.prepareTask.engine.trackingUrls.clickUrls());

			// Playback stops before the page opens.
			if (player.getVideoView().isPlaying()) {
				player.getVideoView().stop();
			}

			final LoadingSpinner spinView = new LoadingSpinner(cacheTask.prepareTask.engine.context);
			final RelativeLayout sv = (RelativeLayout) spinView
					.getView();

			RelativeLayout backdrop = new RelativeLayout(cacheTask.prepareTask.engine.context);
			backdrop.setBackgroundColor(Color.BLACK);

			// The backdrop is added first and the spinner after it, so the spinner draws above the
			// black layer that hides the video.
			cacheTask.prepareTask.layout.addView(backdrop, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			cacheTask.prepareTask.layout.addView(sv);

			final Intent viewIntent = new Intent(
					"android.intent.action.VIEW", Uri
					.parse(cacheTask.clickURL));
			// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. The
			// other two flags keep the opened page out of recents and history.
			if (!(cacheTask.prepareTask.engine.context instanceof Activity)) {
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				viewIntent
						.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				viewIntent
						.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}

			// The 100 ms delay gives the backdrop and spinner a frame to draw before the activity
			// starts.
			new SafeHandler().postDelayed(new OpenClickUrlTask(this, viewIntent), 100);

		}
		return null;
	}

}
