/*
 * HTTP helpers for opening connections with a user agent and 10-second connect and read timeouts,
 * normalizing URLs whose characters the URI parser rejects, reading streams fully, and fetching
 * responses that must have a 2xx status. openConnection and normalizeUrl share the encoding and
 * URI checks. openStream and fetchBytes share open, which applies caller headers instead of a user
 * agent.
 */
package welrenex;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

public abstract class UrlUtils {

	private static final String userAgent;

	static {

		// Read once at class load; it is null if the property is unset.
		userAgent = System.getProperty("http.agent");

	}

	public static HttpURLConnection openConnection(final String urlString, final Context context) throws IOException {

		Checks.notNull(urlString);

		if (isImproperlyEncoded(urlString)) {

			throw new IllegalArgumentException(
					"URL is improperly encoded: " + urlString);
			
		}

		String normalizedUrl;
		
		try {
			
			normalizedUrl = normalizeUrl(urlString);
			
		} catch (Exception e) {
			
			// Any normalization failure falls back to the raw string, which the URL constructor
			// may still reject.
			normalizedUrl = urlString;
			
		}

		final URL url = new URL(normalizedUrl);
		// Only the connection object is created here; the request is made when the caller first
		// connects or reads.
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.setRequestProperty("User-Agent", getUserAgent(context));
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);

		return connection;

	}
	
	public static String normalizeUrl(final String str) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException {
		
		Checks.notNull(str);

		if (isImproperlyEncoded(str)) {

			throw new UnsupportedEncodingException(
					"URL is improperly encoded: " + str);
			
		}

		final URI uri;

		if (isInvalidUri(str)) {

			uri = toUri(str);

		} else {

			uri = new URI(str);

		}

		final URL url = uri.toURL();

		return url.toString();
		
	}

	static boolean isImproperlyEncoded(final String url) {

		try {

			URLDecoder.decode(url, "UTF-8");

			return false;

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();

			return true;

		}

	}

	/**
	 * True when the single-argument URI constructor rejects the string's syntax.
	 */
	static boolean isInvalidUri(final String url) {

		try {

			new URI(url);

			return false;

		} catch (URISyntaxException e) {

			return true;

		}

	}

	// Builds the URI from the parsed URL parts so that its multi-argument constructor quotes illegal characters.
	static URI toUri(final String urlString) throws MalformedURLException, URISyntaxException {

		try {

			final URL url = new URL(urlString);
			return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());

		} catch (Exception e) {

			throw e;

		}

	}

	/**
	 * Reads to end of stream, then closes it. The whole response is decoded once, with the platform
	 * default charset.
	 */
	public static String readStream(final InputStream inputStream) throws IOException {

		final ByteArrayOutputStream response = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		int len = 0;

		// len starts at 0, so the first pass writes nothing before the first read.
		while (len != -1) {

			response.write(buffer, 0, len);
			len = inputStream.read(buffer);

		}

		inputStream.close();

		return response.toString();

	}

	/**
	 * A null argument does nothing, and an IOException is only printed; other exceptions still
	 * propagate.
	 */
	public static void closeQuietly(final Closeable closeable)  {

		if (closeable == null) {

			return;

		}

		try {

			closeable.close();

		} catch (IOException e) {

			e.printStackTrace();

		}

	}

	public static String getUserAgent(final Context context) {

		Checks.notNull(context);

		final String userAgent;

		// A WebView can be created only on the main thread, so other threads fall back to the
		// http.agent system property.
		if (Looper.myLooper() == Looper.getMainLooper()) {

			final WebView webView = new WebView(context);
			userAgent = webView.getSettings().getUserAgentString();

		} else {

			userAgent = UrlUtils.userAgent;

		}

		return userAgent;

	}

	public static InputStream openStream(final URL url, final Map<String, String> headers) throws IOException {

		final HttpURLConnection connection = open(url, headers);
		// Integer division keeps the status class: 204 / 100 is 2 and passes, while 404 / 100 is 4
		// and throws.
		if (connection.getResponseCode() / 100 != 2) {
			connection.disconnect();
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
		}
		// On success the caller owns the stream and must close it; the connection is not
		// disconnected here.
		return connection.getInputStream();

	}

	public static byte[] fetchBytes(final URL url, final Map<String, String> headers) throws IOException, HttpException {

		final HttpURLConnection connection = open(url, headers);
		try {
			if (connection.getResponseCode() / 100 != 2) {
				throw new HttpException(connection.getResponseCode(), connection.getResponseMessage());
			}
			return readBytes(connection.getInputStream());
		} finally {
			// Runs after the body is read or after the status check throws, so the connection is
			// released either way.
			connection.disconnect();
		}

	}

	private static HttpURLConnection open(final URL url, final Map<String, String> headers) throws IOException {

		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		// headers must not be null; each entry replaces any earlier value for that header name.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		return connection;

	}

	/**
	 * Reads to end of stream, then closes it.
	 */
	public static byte[] readBytes(final InputStream in) throws IOException {

		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			// Reads until read returns -1; the finally block closes the stream even when a read
			// fails.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}

	}

}
