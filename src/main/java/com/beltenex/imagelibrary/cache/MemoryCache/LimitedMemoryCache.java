package com.beltenex.imagelibrary.cache.MemoryCache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.beltenex.imagelibrary.cache.DiskCache.LimitedAgeDiskCache;

/**
 * Memory cache limited to a number of bytes; the least recently used bitmaps go first.
 */
public class LimitedMemoryCache implements IMemoryCache {

	private final LruCache<String, Bitmap> mCache;

	/**
	 * @param maxBytes
	 *            the most bytes the bitmaps may take together
	 */
	public LimitedMemoryCache(int maxBytes) {
		mCache = new LruCache<String, Bitmap>(Math.max(1, maxBytes)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return LimitedAgeDiskCache.getBitmapSize(value);
			}
		};
	}

	@Override
	public boolean put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null)
			return false;
		mCache.put(key, bitmap);
		return true;
	}

	@Override
	public Bitmap get(String key) {
		return key == null ? null : mCache.get(key);
	}

	@Override
	public void remove(String key) {
		if (key == null)
			return;
		String variantPrefix = key + "#";
		for (String cachedKey : mCache.snapshot().keySet()) {
			if (cachedKey.equals(key) || cachedKey.startsWith(variantPrefix))
				mCache.remove(cachedKey);
		}
	}

	@Override
	public void clear() {
		mCache.evictAll();
	}
}
