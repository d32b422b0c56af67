/*
 * Builds a VideoPlayerView for the URI and adds it to root at full size, centered, on the calling
 * thread. show, start and mute post their work to the handler. The MediaPlayer arrives later
 * through the prepared callback. muted and mediaPlayer are shared between that callback and mute
 * under the VideoPlayer lock, so muting works before or after preparation. The executor and the
 * last three constructor arguments are not used.
 */
package welrenex;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.concurrent.ExecutorService;

/**
 * Puts a VideoPlayerView for a video URI into the ad's layout at once; show, start and mute run on
 * the given handler. A tap on the video calls the click callback.
 */
public class VideoPlayer {

	private final VideoPlayerView videoView;
	private final Handler handler;
	/**
	 * Not final, so setClickListener can replace the callback after construction; a tap reads
	 * whichever callback is current.
	 */
	private AdCallback<Void, Void> clickListener;
	private MediaPlayer mediaPlayer;
	private boolean muted;

	public VideoPlayer(Context context, DeviceInfo deviceInfo, Uri uri, AdCallback<Void, Void> clickListener,
			RelativeLayout root, Handler handler, ExecutorService executor, Object unused, int unusedInt,
			boolean unusedFlag) {
		this.handler = handler;
		this.clickListener = clickListener;
		videoView = new VideoPlayerView(context);
		videoView.setVideoURI(uri);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// If mute has already run, setPlayer silences the new player at once; otherwise
				// mute does it when its posted task runs.
				setPlayer(mp);
			}
		});
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback always receives null as its argument.
				VideoPlayer.this.clickListener.call(null);
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(videoView, params);
	}

	private synchronized void setPlayer(MediaPlayer mp) {
		mediaPlayer = mp;
		if (muted) {
			mp.setVolume(0f, 0f);
		}
	}

	public void setClickListener(AdCallback<Void, Void> clickListener) {
		this.clickListener = clickListener;
	}

	public VideoPlayerView getVideoView() {
		return videoView;
	}

	public void show() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				videoView.setVisibility(View.VISIBLE);
				videoView.requestFocus();
			}
		});
	}

	public void start() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				videoView.start();
			}
		});
	}

	public void mute() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (VideoPlayer.this) {
					// muted is set even when no player exists yet, so setPlayer can apply it
					// later.
					muted = true;
					if (mediaPlayer != null) {
						mediaPlayer.setVolume(0f, 0f);
					}
				}
			}
		});
	}

}
