package com.beltenex.imagelibrary.cache.DiskCache;

import android.graphics.Bitmap;
import android.util.Log;

import com.beltenex.imagelibrary.cache.Utils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Disk cache. Files are deleted after defined time.
 */
public class LimitedAgeDiskCache implements DiskCache {

	private static final String ERROR_ARG_NULL = " argument must be not null";

	public final static int DEFAULT_BUFFER_SIZE = 32 * 1024; // 32 Kb
	public final static int DEFAULT_COMPRESS_QUALITY = 100;
	public final static Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
	static final String TAG = "LimitedAgeDiskCache";
	private static final String TEMP_IMAGE_POSTFIX = ".tmp";

	protected final File cacheDir;

	/**
	 * Synchronized because get and save are not.
	 */
	private final Map<String, Long> loadingDates = Collections.synchronizedMap(new HashMap<String, Long>());
	private final long maxFileAge;

	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	protected Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
	protected int compressQuality = DEFAULT_COMPRESS_QUALITY;

	/**
	 * @param cacheDir
	 *            Directory for file caching
	 * @param maxAge
	 *            Max file age (in seconds). If file age will exceed this value then it'll be removed on next
	 *            treatment (and therefore be unavailable for the caller).
	 */
	public LimitedAgeDiskCache(File cacheDir, int maxAge) {
		if (cacheDir == null)
			throw new IllegalArgumentException("cacheDir" + ERROR_ARG_NULL);
		this.cacheDir = cacheDir;
		// Seconds to milliseconds, e.g. 86400 becomes 86,400,000. The product is formed in int, so
		// maxAge must stay at or below 2,147,483 seconds.
		this.maxFileAge = maxAge * 1000;
		initialize(cacheDir);
	}

	/** Creates the cache directory if needed, deletes expired files and records the age of the rest */
	public synchronized void initialize(File cacheDir) {
		if (!cacheDir.exists())
			if (!cacheDir.mkdirs())
				Log.e(TAG, "Error creating caching directory");
		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if ((System.currentTimeMillis() - f.lastModified()) > maxFileAge) {
				f.delete();
				loadingDates.remove(f.getName());
			} else
				loadingDates.put(f.getName(), f.lastModified());
		}
	}

	@Override
	public File getDirectory() {
		return cacheDir;
	}

	/**
	 * Never returns null. The File comes back even when it is missing or was just deleted as
	 * expired, so callers must cope with opening it failing.
	 */
	@Override
	public File get(String key) {
		File file = getFile(key);
		if (file != null && file.exists()) {
			boolean cached;
			Long loadingDate = loadingDates.get(file.getName());
			// Files not recorded yet fall back to their modification time and are recorded if
			// still fresh.
			if (loadingDate == null) {
				cached = false;
				loadingDate = file.lastModified();
			} else
				cached = true;
			if (System.currentTimeMillis() - loadingDate > maxFileAge) {
				file.delete();
				loadingDates.remove(file.getName());
			} else if (!cached)
				loadingDates.put(file.getName(), loadingDate);
		}
		return file;
	}

	@Override
	public boolean save(String imageUri, Bitmap bitmap) throws IOException {
		boolean saved = false;
		File imageFile = getFile(imageUri);

		prune(bitmap);

		// Writing to a ".tmp" sibling and renaming keeps partly written images out of the final
		// name.
		File tmpFile = new File(imageFile.getAbsolutePath() + TEMP_IMAGE_POSTFIX);
		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
		try {
			saved = bitmap.compress(compressFormat, compressQuality, os);
		} catch (Throwable e) {
			closeSilently(os);
			tmpFile.delete();
			throw e;
		}
		closeSilently(os);
		if (saved && !tmpFile.renameTo(imageFile)) {
			saved = false;
		}
		if (!saved) {
			tmpFile.delete();
		}
		// Runs whether or not saving succeeded, refreshing the key's time either way.
		rememberUsage(imageUri);
		return saved;
	}

	@Override
	public boolean remove(String key) {
		File file = getFile(key);
		loadingDates.remove(file.getName());
		file = getFile(key);
		return file.delete();
	}

	@Override
	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		loadingDates.clear();
	}

	/** Returns file object (not null) for incoming URI */
	protected File getFile(String imageUri) {
		String fileName = generateFileName(imageUri);

		File dir = cacheDir;
		return new File(dir, fileName);

	}

	/**
	 * Sets buffer size for files caching. Default value - 32 Kb.
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * Sets {@link Bitmap.CompressFormat compress format of image} for saving image into cache. Default value -
	 * {@link Bitmap.CompressFormat#PNG}.
	 */
	public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
		this.compressFormat = compressFormat;
	}

	/**
	 * Sets compress quality of image for saving into cache. Default value - 100.
	 */
	public void setCompressQuality(int compressQuality) {
		this.compressQuality = compressQuality;
	}

	private void rememberUsage(String imageUri) {
		File file = getFile(imageUri);
		long currentTime = System.currentTimeMillis();
		file.setLastModified(currentTime);
		loadingDates.put(file.getName(), currentTime);
	}

	// TO use maximum from the total space and clean up
	private void prune(Bitmap bitmap) {

		if (bitmap == null)
			return;

		// getTotalSpace is the whole partition's size, not free space, so pruning starts only for
		// a bitmap larger than the partition.
		long totalSpace = cacheDir.getTotalSpace();
		if (getBitmapSize(bitmap) > totalSpace) {
			File[] files = cacheDir.listFiles();
			if (files == null)
				return;
			for (File f : files) {
				if (getBitmapSize(bitmap) > cacheDir.getTotalSpace()) {
					loadingDates.remove(f.getName());
					f.delete();
				}
			}
		}
	}

	public static int getBitmapSize(Bitmap bitmap) {
		// E.g. a 100x100 ARGB_8888 bitmap on the oldest path: 400 row bytes times 100 rows, 40,000
		// bytes.
		if (Utils.hasKitKat())
			return bitmap.getAllocationByteCount();
		else if (Utils.hasHoneycombMR1())
			return bitmap.getByteCount();
		else
			return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/** Generates names for files at disk cache */
	public String generateFileName(String imageUri) {
		// The hashCode is the file name, e.g. "a" becomes "97"; URIs with equal hash codes share
		// one file.
		return String.valueOf(imageUri.hashCode());
	}

	/**
	 * Closes {@link Closeable} and hide {@link IOException possible exception}
	 * 
	 * @param closeable
	 */
	public void closeSilently(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// Do nothing
			}
		}
	}

	@Override
	public void close() {

	}
}
