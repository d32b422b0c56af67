package welrenex;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.concurrent.Executor;

/**
 * Fires a VAST ad's start, quartile and complete trackers once each as playback passes them.
 */
public class VideoTracker {

	private static final LogcatLogger log = LoggerFactory.getLogger(VideoTracker.class);
	private static final String[] EVENTS = { "start", "firstQuartile", "midpoint", "thirdQuartile", "complete" };

	private final VideoPlayerView view;
	private final MediaPlayer player;
	private final VastAd ad;
	private final Context context;
	private final Executor executor;
	private final MediaEvents mediaEvents;
	private int fired;

	/**
	 * Position and duration come from the view, or from the player when there is no view.
	 */
	public VideoTracker(VideoPlayerView view, MediaPlayer player, VastAd ad, Context context, Executor executor, MediaEvents mediaEvents) {
		this.view = view;
		this.player = player;
		this.ad = ad;
		this.context = context;
		this.executor = executor;
		this.mediaEvents = mediaEvents;
	}

	/**
	 * Fires every event reached and not yet fired: start at once, quartiles at 25/50/75 %, complete
	 * within 250 ms of the end.
	 */
	public synchronized void check() {
		int position = view != null ? view.getCurrentPosition() : player.getCurrentPosition();
		int duration = view != null ? view.getDuration() : player.getDuration();
		int reached = 1;
		if (duration > 0) {
			reached = position >= duration - 250 ? EVENTS.length : 1 + position * 4 / duration;
		}
		while (fired < reached) {
			final String event = EVENTS[fired++];
			log.info("VAST " + event + " at " + position + "/" + duration);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					AdTracker.track(new TrackingPixelRequest(context), ad.getTrackingEvents(event));
				}
			});
			if (mediaEvents != null && fired > 1) {
				try {
					mediaEvents.progress(event);
				} catch (IllegalStateException e) {
					log.info("OM " + event + ": " + e.getMessage());
				}
			}
		}
	}

	public synchronized boolean isCompleted() {
		return fired == EVENTS.length;
	}

}
