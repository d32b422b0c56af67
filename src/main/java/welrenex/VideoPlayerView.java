package welrenex;

import android.content.Context;
import android.widget.VideoView;

/**
 * The VideoView the video renderers play in (id ResourceIds.VIDEO_VIEW).
 */
public class VideoPlayerView extends VideoView {

	public VideoPlayerView(Context context) {
		super(context);
		setId(ResourceIds.VIDEO_VIEW);
	}

	public void stop() {
		stopPlayback();
	}

	public void release() {
		stopPlayback();
	}

}
