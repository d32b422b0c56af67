package welrenex;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Sends one tracking pixel: a GET whose response is read and dropped.
 */
public class TrackingPixelRequest {

	private final Context context;

	public TrackingPixelRequest(Context context) {
		this.context = context;
	}

	public void send(String url) throws IOException {
		HttpURLConnection connection = UrlUtils.openConnection(url, context);
		try {
			connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

}
