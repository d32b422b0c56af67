/*
 * Renders a video ad fetched from a URL. load() gives the host a holder around a fresh
 * RelativeLayout at once, then PrepareVideoTask downloads the video on loadExecutor and starts the
 * chain CacheVideoTask, ShowVideoTask, PlaybackMonitor, CompletionTask, ShowCompanionTask. The
 * engine holds the state those tasks share: context, executors, the main-handler scheduler,
 * tracking URLs and the cached video file. Impression pixels fire in the constructor when
 * IMPRESSIONS_ON_LOAD is "true", and otherwise from ShowVideoTask.
 */
package welrenex;

import android.content.Context;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class UrlVideoRenderEngine extends AbstractRenderEngine {

    final static LogcatLogger LOG = LoggerFactory.getLogger(UrlVideoRenderEngine.class);

    final Context context;

    private final ExecutorService serviceExecutor;
    final Executor loadExecutor;
    final ExecutorService workerExecutor;
    
	final DeviceInfo scheduler;

	final AppLeaveListener listener;

	final private int instanceId;
	/**
	 * Built from the same properties map as the base class. Every pixel the tasks fire takes its
	 * URL list from here.
	 */
	TrackingUrls trackingUrls;
	
	/**
	 * ShowVideoTask and renderInLayout's runnable are enqueued here, and adViewShown calls drain
	 * on it.
	 */
	DeferredExecutor taskRunner;

	public UrlVideoRenderEngine(final Context ctx, final DeviceInfo scheduler,
			Map<String, String> properties, final AppLeaveListener listener,
			ExecutorService exec) {
		super(properties);
		taskRunner = new DeferredExecutor(exec);
		this.scheduler = scheduler;
		serviceExecutor = exec;
		// Loads go through a SerialExecutor over the shared executor, while workerExecutor and
		// serviceExecutor use that executor directly.
		loadExecutor = new SerialExecutor(new ExecutorAdapter(exec));
		this.workerExecutor = exec;
		this.listener = listener;
		this.context = ctx;

		trackingUrls = new TrackingUrls(properties);
		
		instanceId = (int) (Math.random() * Integer.MAX_VALUE);

		// Under IMPRESSIONS_ON_LOAD this is where impressions fire; trackImpressions then does
		// nothing for the life of this engine.
		if ("true".equalsIgnoreCase(this.getProperties().get("IMPRESSIONS_ON_LOAD")))
			AdTracker.fire(new TrackingPixelRequest(ctx), trackingUrls.impressionUrls());
	}

	@Override
	protected void finalize() throws Throwable {
		// Deletes the cached file when the engine is collected, as well as in onDismissed.
		VideoCache.delete(videoFile);

		super.finalize();
	}

	/**
	 * Written by PrepareVideoTask on the load thread; read by CacheVideoTask, onDismissed and
	 * finalize.
	 */
	File videoFile;

	@Override
	public void load(final AdEventListener callback) {
		final String url = getProperties().get("URL_PROPERTY");
		// The layout exists before the video so that onAdReady can return a holder right away. The
		// video view and end card are added to this same layout later.
		final RelativeLayout layout = new RelativeLayout(context);
		callback.onAdReady(new ViewAdHolder(scheduler, layout),
				new AdListener() {
					@Override
					public void onShown() {
					}

					@Override
					public void onDismissed() {
						// Dismissal can come before CacheVideoTask has added a video view, so the
						// lookup may return null.
						VideoPlayerView videoView = (VideoPlayerView) layout
								.findViewById(ResourceIds.VIDEO_VIEW);
						if (videoView != null) {
							videoView.stop();
						}

						VideoCache.delete(videoFile);

						SafeHandler handler = new SafeHandler(
								Looper.getMainLooper());

						// Close pixels and the mute callback are sent 500 ms after dismissal, on
						// the main looper.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								AdTracker.fire(
										new TrackingPixelRequest(
												context),
										trackingUrls.closeUrls());
								callback.onAdMuteChanged(true);
							}
						}, 500l);
					}
				});

		if ("true".equalsIgnoreCase(this.getProperties().get("IMPRESSIONS_ON_LOAD")))
			trackImpressions();

		// The download runs on loadExecutor, so load() returns without waiting for it.
		loadExecutor.execute(new PrepareVideoTask(this, url, layout, callback));
	}
	
	final void trackImpressions() {
		if (!"true".equalsIgnoreCase(this.getProperties().get("IMPRESSIONS_ON_LOAD")))
			AdTracker.fire(new TrackingPixelRequest(context), trackingUrls.impressionUrls());
	}
	
	
	final void renderInLayout(final RelativeLayout layout, final VideoPlayerView videoView)
	{
		// The work is queued on taskRunner and, once run, posted to the main looper, so
		// applyOverlay always touches the layout on the UI thread.
		taskRunner.enqueue(new Runnable() {
			@Override
			public void run() {

				SafeHandler mainThreadHandler = new SafeHandler(
						Looper.getMainLooper());

				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						LayoutUtils.applyOverlay(layout, videoView,
								getProperties());
					}
				});
			}
		});
	}

	@Override
	public void adViewShown() {
		// Calls drain on taskRunner, where CacheVideoTask queued ShowVideoTask and renderInLayout
		// queues the overlay step.
		taskRunner.drain();
	}

}
