/*
 * Queued by CacheVideoTask on the engine's taskRunner. When run, it places the video through
 * renderInLayout and tracks impressions unless they fired at load. It then fires start pixels,
 * tells the listener the ad started, starts playback, and posts a PlaybackMonitor to the main
 * handler.
 */
package welrenex;

class ShowVideoTask implements Runnable {

	final CacheVideoTask cacheTask;
	final VideoPlayerView videoView;
	final VideoPlayer player;

	ShowVideoTask(final CacheVideoTask cacheTask,
			final VideoPlayerView videoView,
			final VideoPlayer player) {
		super();
		this.cacheTask = cacheTask;
		this.videoView = videoView;
		this.player = player;
	}

	@Override
	public void run() {
		if ("true".equalsIgnoreCase(cacheTask.prepareTask.engine.getProperties().get("SHOW_LOGS"))) {
			UrlVideoRenderEngine.LOG.debug("URLVideoRenderEngine X Video shown");
		}

		// renderInLayout is called only here, so with IMPRESSIONS_ON_LOAD "true"
		// LayoutUtils.applyOverlay never runs.
		if(!"true".equalsIgnoreCase(cacheTask.prepareTask.engine.getProperties().get("IMPRESSIONS_ON_LOAD")))
		{
			cacheTask.prepareTask.engine.renderInLayout(cacheTask.prepareTask.layout, videoView);
				
			// trackImpressions fires only when IMPRESSIONS_ON_LOAD is not "true", which this
			// branch already ensures.
			cacheTask.prepareTask.engine.trackImpressions();
		}

		AdTracker
		.fire(new TrackingPixelRequest(cacheTask.prepareTask.engine.context),
				cacheTask.prepareTask.engine.trackingUrls.startUrls());

		cacheTask.prepareTask.listener.onAdStarted();

		player.show();
		player.start();

		// Started right after start(), so PlaybackMonitor's 30 s limit counts from here.
		final EventTracker tracker = new EventTracker();

		tracker.start();

		PlaybackMonitor monitor = new PlaybackMonitor(this, tracker);

		// The monitor's first check runs on a later main-loop pass, after start() has returned.
		cacheTask.prepareTask.engine.scheduler.getMainHandler().post(monitor);

		
	}

}
