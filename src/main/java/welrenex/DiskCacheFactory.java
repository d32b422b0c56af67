/*
 * Builds a disk-backed SpecCache for one directory. Each key maps to a fixed file name; put writes
 * through a temporary file and then trims the directory back under a byte limit, deleting the
 * oldest files first. All three methods synchronize on the one returned instance.
 */
package welrenex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

/**
 * Opens a byte store in a directory: one file per key, oldest files removed once the total passes
 * the limit.
 */
public class DiskCacheFactory {

	public static SpecCache<String, byte[]> open(final File dir, final long maxBytes) {
		return new SpecCache<String, byte[]>() {

			private File file(String key) {
				// Hashing the key into a name-based UUID turns any string into a fixed,
				// file-system-safe name, and the same key always maps to the same file.
				return new File(dir, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
			}

			@Override
			public synchronized byte[] get(String key) throws GdprException {
				File file = file(key);
				// A missing file is a miss (null), not an error; a read failure is wrapped in
				// GdprException.
				if (!file.isFile()) {
					return null;
				}
				try {
					return UrlUtils.readBytes(new FileInputStream(file));
				} catch (IOException e) {
					throw new GdprException("Cannot read " + file, e);
				}
			}

			@Override
			public synchronized void put(String key, byte[] value) throws GdprException {
				dir.mkdirs();
				File file = file(key);
				// Writing to a .tmp file first and then renaming means readers never see a
				// half-written entry; on any failure the temporary file is removed.
				File tmp = new File(dir, file.getName() + ".tmp");
				try {
					FileOutputStream out = new FileOutputStream(tmp);
					try {
						out.write(value);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					tmp.delete();
					throw new GdprException("Cannot write " + file, e);
				}
				if (!tmp.renameTo(file)) {
					tmp.delete();
					throw new GdprException("Cannot write " + file);
				}
				trim();
			}

			private void trim() {
				File[] files = dir.listFiles();
				long total = 0;
				for (File f : files) {
					total += f.length();
				}
				// Files are sorted oldest-modified first and deleted until the total fits. With a
				// 100-byte limit and files of 60 (older) and 50 bytes, the total of 110 drops to
				// 50 after the older file goes.
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						return Long.compare(a.lastModified(), b.lastModified());
					}
				});
				for (int i = 0; total > maxBytes && i < files.length; i++) {
					total -= files[i].length();
					files[i].delete();
				}
			}

			@Override
			public synchronized void clear() throws GdprException {
				File[] files = dir.listFiles();
				if (files != null) {
					for (File f : files) {
						f.delete();
					}
				}
			}
		};
	}

}
