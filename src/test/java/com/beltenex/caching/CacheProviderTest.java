/*
 * Checks that feed entries written through the application's cache provider can be read back by a
 * new CacheProvider opened on the same folder, and that expiry matters only when the network may
 * be used. One entry expires fifteen minutes ahead and one has already expired. Then get with
 * false skips the expired entry, while get with true still returns it.
 */
package com.beltenex.caching;

import com.raltelor.medpulse.RaltelorApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The feed cache as FeedProvider uses it: entries put with an expiry time, read with
 * cacheControlHeader = no network.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheProviderTest {

    @Test
    public void expiredEntryIsMissedOnlineButReadOfflineAfterARestart() {
        RaltelorApplication app = RaltelorApplication.get();
        put(RaltelorApplication.getCacheProvider(), "Feed_45", "cardiology", System.currentTimeMillis() + 15 * 60 * 1000);
        // The expire time is one millisecond in the past, so this entry has already expired when
        // it is read back.
        put(RaltelorApplication.getCacheProvider(), "Feed_50", "neurology", System.currentTimeMillis() - 1);

        // The next process opens the same folder, as RaltelorApplication.initCacheProvider does.
        CacheProvider restarted = new CacheProvider(app);
        // The size limit is 1024 * 1024 * 2 = 2,097,152 bytes.
        restarted.initialize(new File(app.getCacheDir(), "MedpulseCache"), 1024 * 1024 * 2);

        assertEquals("cardiology", new String(restarted.get("Feed_45", false).data));
        assertNull(restarted.get("Feed_50", false));
        assertEquals("neurology", new String(restarted.get("Feed_50", true).data));
        // A key that was never put gives null even when expired entries are allowed.
        assertNull(restarted.get("Feed_60", true));
    }

    private static void put(ICacheProvider cache, String key, String data, long expireTime) {
        CacheProvider.Entry entry = new CacheProvider.Entry();
        entry.key = key;
        entry.data = data.getBytes();
        entry.ExpireTime = expireTime;
        cache.put(entry);
    }
}
