/*
 * Runs on the engine's loadExecutor to download the end-card image from vidImgURL and decode it.
 * It then posts ShowCompanionImageTask, with the bitmap and a CompanionClickListener, to the
 * main-looper handler.
 */
package welrenex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class LoadCompanionImageTask implements Runnable {

	final ShowCompanionTask showCompanion;

	LoadCompanionImageTask(final ShowCompanionTask showCompanion) {
		super();
		this.showCompanion = showCompanion;
	}

		@Override
		public void run() {
        try {
        	
        	// The listener is built here so that it shares this task's chain back to
        	// CacheVideoTask.
        	final android.view.View.OnClickListener clickListener = new CompanionClickListener(this);
            URL aURL = new URL(showCompanion.completion.monitor.showTask.cacheTask.vidImgURL);
            URLConnection conn = aURL.openConnection();
            
            InputStream in = conn.getInputStream();
            // BitmapFactory.decodeStream returns null for data it cannot decode, and that null is
            // still posted.
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
    	
            showCompanion.completion.monitor.showTask.cacheTask.handler.post(new ShowCompanionImageTask(this, bitmap, clickListener));
    	
		} catch (Exception e) {
			// Any failure, such as a bad URL or a network error, is only printed: no end card
			// appears and the listener is not told.
			e.printStackTrace();
		}
    }
}
