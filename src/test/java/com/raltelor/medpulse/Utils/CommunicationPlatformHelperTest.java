/*
 * Checks reports to the communication platform. Opening the perspectives feed must record an
 * impression for activity act-4101. After ArticleLoadService has cached article 900105, opening
 * that row must record a "viewarticle/view" entry. Entries are read through
 * SlideshowViewerActivityTest.recorded, which also opens the feed and clicks rows.
 */
package com.raltelor.medpulse.Utils;

import android.content.Intent;

import com.raltelor.medpulse.Activities.ArticleActivity;
import com.raltelor.medpulse.Activities.FeedActivity;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Services.ArticleLoadService;
import com.raltelor.medpulse.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static raltelor.com.brandpromo.Activities.SlideshowViewerActivityTest.clickRow;
import static raltelor.com.brandpromo.Activities.SlideshowViewerActivityTest.openPerspectivesFeed;
import static raltelor.com.brandpromo.Activities.SlideshowViewerActivityTest.recorded;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J40 (CP part): a shown feed reports its promo items' impressions and an opened article its view
 * to the communication platform, whose stand-in records them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationPlatformHelperTest {

    @Test
    public void feedImpressionsAndArticleViewsAreReported() throws Exception {
        // Marks the swipe hint as seen before the feed opens.
        SharedPreferenceProvider.get().save("has_seen_swipe_hint", true);
        FeedActivity feed = openPerspectivesFeed();
        Session.idleUntil(() -> recorded("cp", "act-4101", "activityName", "impression"));

        // The feed hands its article ids to ArticleLoadService, which the system runs.
        Intent service;
        // Skips other started services until ArticleLoadService; if it never started,
        // getNextStartedService returns null and getComponent throws.
        while (!(service = shadowOf(feed).getNextStartedService()).getComponent().getClassName().equals(ArticleLoadService.class.getName())) {
        }
        // handleIntent runs the service on the test thread, and the cache entry arrives
        // asynchronously.
        Robolectric.buildIntentService(ArticleLoadService.class, service).handleIntent();
        // The article is cached before its row is clicked, so the article screen has it to show.
        Session.idleUntil(() -> RaltelorApplication.get().getCacheProvider().get("Article_900105", false) != null);

        clickRow(feed, "What we learned from a decade of telehealth");
        Intent article = shadowOf(feed).getNextStartedActivity();
        // setup() runs the article screen through its lifecycle; its view report is what the wait
        // below checks.
        Robolectric.buildActivity(ArticleActivity.class, article).setup();
        Session.idleUntil(() -> recorded("cp", "900105", "activityName", "viewarticle/view"));
    }
}
