/*
 * Runs 500 ms after PlaybackMonitor sees the video near its end. It fires complete pixels, reports
 * the unmuted state, and schedules ShowCompanionTask 500 ms later on CacheVideoTask's main-looper
 * handler.
 */
package welrenex;

class CompletionTask implements Runnable {

	final PlaybackMonitor monitor;
	
	CompletionTask(final PlaybackMonitor monitor) {
		super();
		this.monitor = monitor;
	}

	@Override
	public void run() {
		AdTracker.fire(new TrackingPixelRequest(monitor.showTask.cacheTask.prepareTask.engine.context),
				monitor.showTask.cacheTask.prepareTask.engine.trackingUrls.completeUrls());

		monitor.showTask.cacheTask.prepareTask.listener.onAdMuteChanged(false);

		monitor.showTask.cacheTask.handler.postDelayed(new ShowCompanionTask(this), 500);
	}
}
