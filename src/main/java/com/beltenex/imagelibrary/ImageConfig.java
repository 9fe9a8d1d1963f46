/*
 * Holds image-cache settings: memory and disk enable flags and the cache instances, which callers
 * either supply or get from createDefaultConfig.
 */
package com.beltenex.imagelibrary;

import android.app.ActivityManager;
import android.content.Context;

import com.beltenex.imagelibrary.cache.DiskCache.DiskCache;
import com.beltenex.imagelibrary.cache.DiskCache.LimitedAgeDiskCache;
import com.beltenex.imagelibrary.cache.MemoryCache.IMemoryCache;
import com.beltenex.imagelibrary.cache.MemoryCache.LimitedMemoryCache;

import java.io.File;

public class ImageConfig {

	boolean MEMORYCACHE_ENABLED = true;
	boolean DISKCACHE_ENABLED = true;
	/**
	 * Static, so all configs share it; zero makes createDefaultConfig compute a default and store
	 * it here for later calls.
	 */
	public static int memoryCacheSize = 0;
	IMemoryCache mMemoryCache;
	DiskCache mDiskCache;

	public void useInMemoryCache(boolean enable) {
		MEMORYCACHE_ENABLED = enable;
	}

	public void useDiskCache(boolean enable) {
		DISKCACHE_ENABLED = enable;
	}

	public void setInMemoryCache(IMemoryCache memoryCache) {
		mMemoryCache = memoryCache;
	}

	public void setDiskCache(DiskCache diskache) {
		mDiskCache = diskache;
	}

	public IMemoryCache getMemoryCache() {

		return mMemoryCache;
	}

	public DiskCache getDiskCache() {
		return mDiskCache;
	}

	public boolean ismemorycacheenabled() {
		return MEMORYCACHE_ENABLED;
	}

	public boolean isdiskcacheenabled() {
		return DISKCACHE_ENABLED;
	}

	public void createDefaultConfig(Context mContext) {
		// Default memory cache size is one eighth of the app's memory class.
		if (memoryCacheSize == 0)
			memoryCacheSize = (1024 * 1024 * ((ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE))
					.getMemoryClass()) / 8;

		// For a 64 MB memory class the default is 64*1048576/8 = 8388608. This replaces any cache
		// given earlier through setInMemoryCache.
		mMemoryCache = new LimitedMemoryCache(memoryCacheSize);
		File diskCacheDir = new File(mContext.getCacheDir(),
				"ImageCache");
		// Replaces any disk cache given through setDiskCache, using an ImageCache folder under the
		// app cache directory.
		mDiskCache = new LimitedAgeDiskCache(diskCacheDir, 21600);
	}


}
