package com.beltenex.imagelibrary.cache.MemoryCache;

import android.graphics.Bitmap;

/**
 * Interface for the in-memory bitmap cache.
 */
public interface IMemoryCache {

	/**
	 * Puts the bitmap under the key, replacing any bitmap stored there.
	 *
	 * @return <b>true</b> if the bitmap was stored
	 */
	boolean put(String key, Bitmap bitmap);

	/** Returns the bitmap stored under the key, or null */
	Bitmap get(String key);

	/** Removes the bitmap stored under the key and the sampled variants stored as key#n */
	void remove(String key);

	/** Removes every bitmap */
	void clear();
}
