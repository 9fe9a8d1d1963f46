/*
 * Contract for a cache that is initialized with a disk directory and size, and stores, fetches and
 * removes entries.
 */
package com.beltenex.caching;

import java.io.File;

public interface ICacheProvider
{

	void initialize(File diskCacheDir, int diskCacheSize);



	CacheProvider.Entry get(String key, boolean cacheControlHeader);



	void put(CacheProvider.Entry entry);



	void removeKey(String key);



	void clear();
}
