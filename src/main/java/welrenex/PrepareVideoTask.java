/*
 * Runs on the engine's loadExecutor. It downloads the video into the cache, reads the click and
 * end-card URLs from the properties, and builds a centred end-card layout, then posts
 * CacheVideoTask to the main handler with these values. The downloaded file goes into
 * engine.videoFile, which CacheVideoTask plays and which onDismissed and finalize delete. If the
 * download throws an IOException, onAdFailed is called and nothing is posted.
 */
package welrenex;

import android.os.Looper;
import android.widget.RelativeLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

class PrepareVideoTask implements Runnable {

    final UrlVideoRenderEngine engine;
    final String url;
    final RelativeLayout layout;
    final AdEventListener listener;

    PrepareVideoTask(final UrlVideoRenderEngine engine, final String url,
            final RelativeLayout layout,
            final AdEventListener listener) {
        super();
        this.engine = engine;
        this.url = url;
        this.layout = layout;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {

            // This handler is created on the loader thread but tied to the main looper, so posts
            // from CacheVideoTask's chain run on the UI thread.
            SafeHandler mainThreadHandler = new SafeHandler(Looper.getMainLooper());

            // MAX_VIDS defaults to "5" when unset and is passed to VideoCache.download as its
            // third argument.
            String maxVids = engine.getProperties().get("MAX_VIDS");
            if (maxVids == null) {
                maxVids = "5";
            }
            // A non-numeric value throws NumberFormatException, which is not among the types
            // caught below.
            int number = Integer.valueOf(maxVids);
            engine.videoFile = VideoCache.download(engine.context, url, number);

            // Either URL may be null. ClickHandler and the companion listeners do nothing without
            // a click URL, and ShowCompanionTask shows nothing without an end-card URL.
            final String clickURL = engine.getProperties().get("CLICK_URL_PROPERTY");

            String vidImgURL = engine.getProperties().get("ENDCARD_URL_PROPERTY");

            // The same params object sizes the new layout here and is reapplied by
            // updateViewLayout when the end card is placed in the ad layout.
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            final RelativeLayout lo = new RelativeLayout(engine.context);
            lo.setLayoutParams(params);

            engine.scheduler.getMainHandler().post(new CacheVideoTask(this, clickURL, mainThreadHandler, vidImgURL, lo, params));
        } catch (final FileNotFoundException e) {
            // FileNotFoundException and MalformedURLException are subclasses of IOException, so
            // they are caught before it; each gets its own failure message.
            UrlVideoRenderEngine.LOG.error("ERROR:", e);
            listener.onAdFailed(new AdLoadException("FILE NOT FOUND", e));
        } catch (final MalformedURLException e) {
            UrlVideoRenderEngine.LOG.error("ERROR:", e);
            listener.onAdFailed(new AdLoadException("MalformedURLException",
                    e));
        } catch (final IOException e) {
            UrlVideoRenderEngine.LOG.error("ERROR:", e);
            listener.onAdFailed(new AdLoadException("IOException", e));
        }
    }

}
