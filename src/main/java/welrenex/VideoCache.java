/*
 * download streams a URL into a new temp file under cacheDir/videos and deletes the partial file
 * on an I/O failure. It then prunes the directory, newest files first by modification time, down
 * to max files, keeping at least one. delete removes a given file and ignores null.
 */
package welrenex;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Downloads video files into the app's cache (cacheDir/videos), keeping only the newest ones.
 */
public class VideoCache {

	public static File download(Context context, String url, int max) throws IOException {
		File dir = new File(context.getCacheDir(), "videos");
		dir.mkdirs();
		// createTempFile gives each download a unique name, so two downloads never write to the
		// same file.
		File file = File.createTempFile("video", ".mp4", dir);
		HttpURLConnection connection = UrlUtils.openConnection(url, context);
		try {
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			file.delete();
			throw e;
		} finally {
			connection.disconnect();
		}
		prune(dir, max);
		return file;
	}

	private static void prune(File dir, int max) {
		File[] files = dir.listFiles();
		// Nothing is deleted while the count is within max, or when the directory cannot be
		// listed.
		if (files == null || files.length <= max) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		// Keeps the newest max files: with max 3 and five files, the two oldest go. A max of 0 or
		// less still keeps the newest one.
		for (int i = Math.max(max, 1); i < files.length; i++) {
			files[i].delete();
		}
	}

	public static void delete(File file) {
		if (file != null) {
			file.delete();
		}
	}

}
