package com.beltenex.imagelibrary.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.beltenex.imagelibrary.Trace;
import com.beltenex.imagelibrary.cache.DiskCache.DiskCache;
import com.beltenex.imagelibrary.cache.DiskCache.LimitedAgeDiskCache;
import com.beltenex.imagelibrary.cache.MemoryCache.IMemoryCache;
import com.beltenex.imagelibrary.cache.MemoryCache.LimitedMemoryCache;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Memory and disk cache of the images the {@link ImageWorker}s load. One instance is kept per
 * disk cache directory, so every fetcher given the same {@link ImageCacheParams} shares it.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	/** Files older than this (seconds) are dropped from the disk cache: six hours. */
	private static final int DISK_CACHE_MAX_AGE = 6 * 60 * 60;

	private static final Map<String, ImageCache> sInstances = new HashMap<String, ImageCache>();

	private final IMemoryCache mMemoryCache;
	private final DiskCache mDiskCache;

	private ImageCache(ImageCacheParams params) {
		mMemoryCache = new LimitedMemoryCache(params.mMemCacheSize);
		mDiskCache = new LimitedAgeDiskCache(params.mDiskCacheDir, DISK_CACHE_MAX_AGE);
	}

	/**
	 * Returns the cache for the params' disk directory, creating it on first use.
	 */
	static synchronized ImageCache getInstance(ImageCacheParams params) {
		String dir = params.mDiskCacheDir.getAbsolutePath();
		ImageCache cache = sInstances.get(dir);
		if (cache == null) {
			cache = new ImageCache(params);
			sInstances.put(dir, cache);
		}
		return cache;
	}

	Bitmap getBitmapFromMemCache(String memoryKey) {
		return mMemoryCache.get(memoryKey);
	}

	void addBitmapToMemCache(String memoryKey, Bitmap bitmap) {
		mMemoryCache.put(memoryKey, bitmap);
	}

	/**
	 * @return the cached file of the key, or null when there is none
	 */
	File getDiskFile(String key) {
		File file = mDiskCache.get(key);
		return file != null && file.exists() && file.length() > 0 ? file : null;
	}

	/**
	 * Saves the bitmap in the disk cache; errors are logged only.
	 */
	synchronized void addBitmapToDiskCache(String key, Bitmap bitmap) {
		try {
			mDiskCache.save(key, bitmap);
		} catch (Exception e) {
			Trace.e(TAG, "Error saving in disk cache " + e.getMessage());
		}
	}

	/**
	 * Removes the key's bitmaps from memory and its file from disk.
	 */
	synchronized void remove(String key) {
		mMemoryCache.remove(key);
		mDiskCache.remove(key);
	}

	void clearMemoryCache() {
		mMemoryCache.clear();
	}

	/**
	 * Drops every bitmap from memory and every file from disk.
	 */
	synchronized void clearCache() {
		mMemoryCache.clear();
		mDiskCache.clear();
	}

	/**
	 * Files are written as soon as an image is decoded, so flushing only drops the files that
	 * are past their age.
	 */
	synchronized void flush() {
		if (mDiskCache instanceof LimitedAgeDiskCache)
			((LimitedAgeDiskCache) mDiskCache).initialize(mDiskCache.getDirectory());
	}

	synchronized void close() {
		mDiskCache.close();
	}

	/**
	 * Hashes the key (an image URL) to a name safe for files and cache keys: hex MD5, or the
	 * string's hash code when MD5 is unavailable.
	 */
	static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(key.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		} catch (java.io.UnsupportedEncodingException e) {
			return String.valueOf(key.hashCode());
		}
	}

	/**
	 * Settings of an image cache: the disk directory and the memory share.
	 */
	public static class ImageCacheParams {
		/** Memory share used until setMemCacheSizePercent is called: a tenth of the heap. */
		private static final float DEFAULT_MEM_CACHE_PERCENT = 0.1f;

		final File mDiskCacheDir;
		int mMemCacheSize;

		/**
		 * @param context
		 *            context whose cache directory holds the disk cache
		 * @param diskCacheDirectoryName
		 *            name of the disk cache directory under it
		 */
		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			mDiskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
			setMemCacheSizePercent(DEFAULT_MEM_CACHE_PERCENT);
		}

		/**
		 * Sets the memory cache to a share of the app's maximum heap.
		 *
		 * @param percent
		 *            share between 0.01 and 0.8, e.g. 0.45f for 45%
		 */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
						+ "between 0.01 and 0.8 (inclusive)");
			}
			mMemCacheSize = (int) Math.min(Integer.MAX_VALUE, (long) (percent * Runtime.getRuntime().maxMemory()));
		}
	}
}
