/*
 * Checks the prefetch path. Opening the Cardiology tile loads a two-row feed, and the feed starts
 * ArticleLoadService with the feed's article ids. Running that service must then cache each
 * article under "Article_<id>".
 */
package com.raltelor.medpulse.Services;

import android.app.Activity;
import android.content.Intent;

import com.raltelor.medpulse.Fragments.FeedFragmentTest;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Prefetch (J15): once a feed has loaded, ArticleLoadService fetches its articles into the cache
 * for offline reading.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleLoadServiceTest {

    @Test
    public void aLoadedFeedHasItsArticlesCachedForOfflineReading() throws Exception {
        Activity feed = FeedFragmentTest.openTile("Cardiology");
        FeedFragmentTest.rowsWhenShown(feed, 2);
        Intent prefetch = null;
        // Drains the queue of started services and keeps the last ArticleLoadService intent; if
        // none was started, prefetch stays null and the next assertion fails.
        for (Intent started; (started = shadowOf(RaltelorApplication.get()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(ArticleLoadService.class.getName())) prefetch = started;
        }
        assertEquals(Arrays.asList("900101", "900104"), prefetch.getStringArrayListExtra("com.raltelor.medpulse.ArticleIDs"));

        // Robolectric only records started services, so the test runs the service itself from the
        // captured intent; the cache writes finish asynchronously and are waited for.
        Robolectric.buildIntentService(ArticleLoadService.class, prefetch).create().startCommand(0, 1);
        Session.idleUntil(() -> RaltelorApplication.getCacheProvider().get("Article_900101", false) != null
                && RaltelorApplication.getCacheProvider().get("Article_900104", false) != null);
    }
}
