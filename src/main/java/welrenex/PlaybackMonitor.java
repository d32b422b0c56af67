/*
 * Watches the video view from the engine's main handler, re-posting itself rather than blocking.
 * Time is measured by the EventTracker that ShowVideoTask started right after playback began. When
 * the position reaches the last 250 ms, it schedules CompletionTask 500 ms later and stops
 * re-posting. Timing out before start reports onAdFailed to the ad listener.
 */
package welrenex;

class PlaybackMonitor implements Runnable {

	final ShowVideoTask showTask;
	final EventTracker tracker;
	
	/**
	 * This is set on the first poll that passes the start check. Afterwards the 30 s timeout no
	 * longer applies, and each poll goes straight to the position check.
	 */
	private boolean started;

	PlaybackMonitor(final ShowVideoTask showVideoTask,
			final EventTracker tracker) {
		super();
		this.showTask = showVideoTask;
		this.tracker = tracker;
	}

	@Override
	public void run() {
		if ("true".equalsIgnoreCase(showTask.cacheTask.prepareTask.engine.getProperties().get("SHOW_LOGS"))) {
			UrlVideoRenderEngine.LOG.debug("URLVideoRenderEngine X Video shown before playing checks");
		}
		
		// Polls every 100 ms until playback starts (or 30 s pass), then until the video is near its end
		if (started || showTask.videoView.isPlaying() || tracker.elapsed() >= 30000) {

			// The check above uses >= but this one uses >. So at exactly 30000 ms without playback
			// the else branch runs and marks the video started; from 30001 ms on, the failure is
			// reported and polling stops.
			if (!started && tracker.elapsed() > 30000) {
				showTask.cacheTask.prepareTask.listener.onAdFailed(new AdLoadException("failed to start"));
			} else {
				started = true;

				if ("true".equalsIgnoreCase(showTask.cacheTask.prepareTask.engine.getProperties().get("SHOW_LOGS"))) {
					UrlVideoRenderEngine.LOG.debug("URLVideoRenderEngine X Video shown after playing checks");
				}
				
				final int videoLength = showTask.videoView.getDuration();
				final int currentPosition = showTask.videoView.getCurrentPosition();

				if ("true".equalsIgnoreCase(showTask.cacheTask.prepareTask.engine.getProperties().get("SHOW_LOGS"))) {
					UrlVideoRenderEngine.LOG.debug("URLVideoRenderEngine X Video videoLength = " + videoLength);
					UrlVideoRenderEngine.LOG.debug("URLVideoRenderEngine X Video currentPosition = " + currentPosition);
					UrlVideoRenderEngine.LOG.debug("URLVideoRenderEngine X Video videoView.isPlaying() = " + showTask.videoView.isPlaying());
				}
				
				// For example, a 15000 ms video keeps polling every 100 ms while it plays with
				// position below 14750. At position 14800 the else branch is taken.
				if (currentPosition < videoLength - 250
						&& showTask.videoView.isPlaying()) {
					
					if ("true".equalsIgnoreCase(showTask.cacheTask.prepareTask.engine.getProperties().get("SHOW_LOGS"))) {
						UrlVideoRenderEngine.LOG.debug("URLVideoRenderEngine X Video currentPosition != videoLength && videoView.isPlaying()");
					}
					showTask.cacheTask.prepareTask.engine.scheduler.getMainHandler().postDelayed(this, 100);
					
				} else {
					
					if ("true".equalsIgnoreCase(showTask.cacheTask.prepareTask.engine.getProperties().get("SHOW_LOGS"))) {
						UrlVideoRenderEngine.LOG.debug("URLVideoRenderEngine X Video ELSE FINISHED?");
						UrlVideoRenderEngine.LOG.debug("URLVideoRenderEngine X Video ELSE FINISHED? videoLength = " + videoLength);
						UrlVideoRenderEngine.LOG.debug("URLVideoRenderEngine X Video ELSE FINISHED? currentPosition = " + currentPosition);
					}

					// If playback has stopped before the last 250 ms, nothing is posted and
					// monitoring ends without a completion.
					if (currentPosition >= videoLength - 250) {

						// CompletionTask runs 500 ms later. This monitor is not re-posted, so
						// completion fires only once per monitor.
						showTask.cacheTask.prepareTask.engine.scheduler.getMainHandler().postDelayed(new CompletionTask(this), 500);

					}
				}
			}
		} else {
			showTask.cacheTask.prepareTask.engine.scheduler.getMainHandler().postDelayed(this, 100);
		}
	}
}
