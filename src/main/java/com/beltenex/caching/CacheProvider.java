package com.beltenex.caching;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Keyed byte[] store on disk with an expiry time per entry. The files live in the directory given
 * to initialize and are kept under its size limit, least recently used first out (Volley's
 * DiskBasedCache does the file work). An expired entry stays on disk until it is replaced, removed
 * or pruned, so it can still be read when there is no network.
 */
public class CacheProvider implements ICacheProvider {

    /**
     * One cached item. ExpireTime is an absolute time in epoch milliseconds.
     */
    public static class Entry {
        public String key;
        public byte[] data;
        public long ExpireTime;

        public Entry() {
        }
    }

    private DiskBasedCache mDiskCache;

    /**
     * The context is not needed by the disk store; initialize must be called before use.
     */
    public CacheProvider(Context context) {
    }

    @Override
    public synchronized void initialize(File diskCacheDir, int diskCacheSize) {
        mDiskCache = new DiskBasedCache(diskCacheDir, diskCacheSize);
        // Reads the headers of the files already in the directory, so entries survive restarts.
        mDiskCache.initialize();
    }

    /**
     * Returns null on a miss, before initialize, or when the entry has expired. cacheControlHeader
     * true (callers pass it when no network is available) returns an expired entry too.
     */
    @Override
    public synchronized Entry get(String key, boolean cacheControlHeader) {
        if (mDiskCache == null || key == null) {
            return null;
        }
        Cache.Entry cached = mDiskCache.get(key);
        if (cached == null) {
            return null;
        }
        if (cached.ttl < System.currentTimeMillis() && !cacheControlHeader) {
            return null;
        }
        Entry entry = new Entry();
        entry.key = key;
        entry.data = cached.data;
        entry.ExpireTime = cached.ttl;
        return entry;
    }

    /**
     * An entry without a key is ignored; a null data array is stored as an empty one.
     */
    @Override
    public synchronized void put(Entry entry) {
        if (mDiskCache == null || entry == null || entry.key == null) {
            return;
        }
        Cache.Entry cached = new Cache.Entry();
        cached.data = entry.data != null ? entry.data : new byte[0];
        cached.ttl = entry.ExpireTime;
        cached.softTtl = entry.ExpireTime;
        cached.serverDate = System.currentTimeMillis();
        mDiskCache.put(entry.key, cached);
    }

    @Override
    public synchronized void removeKey(String key) {
        if (mDiskCache != null && key != null) {
            mDiskCache.remove(key);
        }
    }

    @Override
    public synchronized void clear() {
        if (mDiskCache != null) {
            mDiskCache.clear();
        }
    }
}
