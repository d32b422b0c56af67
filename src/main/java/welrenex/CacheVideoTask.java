/*
 * Runs on the main handler after PrepareVideoTask has cached the video. It builds a VideoPlayer
 * over the cached file inside the ad layout and attaches a ClickHandler to it. It then queues a
 * ShowVideoTask on the engine's taskRunner, which adViewShown drains. Its fields carry the click
 * URL, end-card URL, main-looper handler and end-card layout to every later task in the chain.
 */
package welrenex;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

class CacheVideoTask implements Runnable 
{

	final Handler handler;
	final String clickURL;
	final PrepareVideoTask prepareTask;
	final String vidImgURL;
	final RelativeLayout layout;
	final RelativeLayout.LayoutParams params;
	
	CacheVideoTask(final PrepareVideoTask prepareTask,
			final String clickURL,
			final Handler handler, final String vidImgURL,
			final RelativeLayout layout,
			final RelativeLayout.LayoutParams params) {
		super();
		this.prepareTask = prepareTask;
		this.clickURL = clickURL;
		this.handler = handler;
		this.vidImgURL = vidImgURL;
		this.layout = layout;
		this.params = params;
		
	}

	@Override
	public void run() {
		final VideoPlayer player = new VideoPlayer(prepareTask.engine.context,
				prepareTask.engine.scheduler, Uri.fromFile(prepareTask.engine.videoFile),
				new NoOpCallback(this),
				prepareTask.layout,
				new SafeHandler(Looper.getMainLooper()), 
				prepareTask.engine.workerExecutor,null,0,false);
	
		// Looks the video view up by ResourceIds.VIDEO_VIEW in the ad layout, the same id
		// onDismissed uses to stop playback.
		final VideoPlayerView videoView = (VideoPlayerView) prepareTask.layout.findViewById(ResourceIds.VIDEO_VIEW);
		
		player.setClickListener(new ClickHandler(this, videoView, player));
		
		prepareTask.engine.taskRunner.enqueue(new ShowVideoTask(this, videoView, player));
	}
}
