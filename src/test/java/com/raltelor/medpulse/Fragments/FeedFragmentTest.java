/*
 * Exercises feed screens started from Home's subscription tiles. openTile starts Home, waits for
 * the titled tile, runs an optional step, taps the tile and builds FeedActivity from the intent
 * Home records. tile, rows and rowsWhenShown read the laid-out children of the tile and feed
 * lists. cacheFeed writes a serialized feed list into the application's CacheProvider, so a test
 * can plant a fresh or expired entry before a feed screen loads. The helpers are public or
 * package-visible so other test classes can reuse them.
 */
package com.raltelor.medpulse.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beltenex.caching.CacheProvider;
import com.raltelor.medpulse.Activities.ArticleActivity;
import com.raltelor.medpulse.Activities.CustomWebViewActivity;
import com.raltelor.medpulse.Activities.FeedActivity;
import com.raltelor.medpulse.Activities.HomeActivity;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Providers.SubscriptionDataProvider;
import com.raltelor.medpulse.AppNetwork;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Services.ArticleLoadService;
import com.raltelor.medpulse.Session;
import com.raltelor.medpulse.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Speciality and blog feeds (J11, J12): a Home tile opens the feed, rows open the article or post;
 * the 15-minute feed cache, pull-to-refresh and an empty answer.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {

    /** Signs in, taps the Home tile with this title and starts the screen it asks for. */
    public static Activity openTile(String title) throws Exception {
        // Same as the two-argument form with a step that does nothing.
        return openTile(title, () -> { });
    }

    /** As above, running beforeTap once Home shows its tiles. */
    public static Activity openTile(String title, ThrowingRunnable beforeTap) throws Exception {
        // beforeTap runs after Home's tiles are shown but before the tap, which lets a test plant
        // cache entries before the feed screen exists.
        HomeActivity home = Session.start(HomeActivity.class).get();
        RecyclerView tiles = home.findViewById(R.id.lvUserSubscriptions);
        Session.idleUntil(() -> tile(tiles, title) != null);
        beforeTap.run();
        tile(tiles, title).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(FeedActivity.class, next).setup().get();
    }

    /**
     * A Runnable that may throw checked exceptions, so a beforeTap step can call cacheFeed
     * directly.
     */
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Only attached children are scanned, so a tile outside the laid-out range is not found. Null
     * means the tile is not shown yet, and openTile's wait keeps going on null. contentEquals
     * compares the text by content, whatever CharSequence the TextView holds.
     */
    static View tile(RecyclerView tiles, String title) {
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView text = tiles.getChildAt(i).findViewById(R.id.tvTitle);
            if (text != null && title.contentEquals(text.getText())) return tiles.getChildAt(i);
        }
        return null;
    }

    /**
     * A screen without lvFeeds gives an empty list rather than failing. Only rows currently laid
     * out are read, in display order.
     */
    public static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.lvFeeds);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * Waits for exactly count rows, not at least count, and then reads the titles again after the
     * wait.
     */
    public static List<String> rowsWhenShown(Activity activity, int count) throws Exception {
        Session.idleUntil(() -> rows(activity).size() == count);
        return rows(activity);
    }

    /** A one-article feed list cached as FeedProvider caches it, expiring at the given time. */
    public static void cacheFeed(String speciality, long expireTime, String id, String title) throws Exception {
        Feed feed = new Feed();
        feed.setArticleId(id);
        feed.setTitle(title);
        ArrayList<Feed> feeds = new ArrayList<>(List.of(feed));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(feeds);
        CacheProvider.Entry entry = new CacheProvider.Entry();
        entry.key = "Feed_" + speciality;
        entry.data = bytes.toByteArray();
        entry.ExpireTime = expireTime;
        RaltelorApplication.getCacheProvider().put(entry);
    }

    /**
     * The second row is article 900104, so the article intent carries that id and position 1, the
     * row's index in the list.
     */
    @Test
    public void specialityTileListsItsArticlesAndARowOpensTheArticle() throws Exception {
        Activity feed = openTile("Cardiology");
        assertEquals("Cardiology", ((FeedActivity) feed).getSupportActionBar().getTitle());
        assertEquals(List.of("Statins after sixty: who benefits most", "Hypertension control in primary care"),
                rowsWhenShown(feed, 2));

        ((RecyclerView) feed.findViewById(R.id.lvFeeds)).getChildAt(1).performClick();
        Intent article = shadowOf(feed).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("900104", article.getStringExtra("articleid"));
        assertEquals(1, article.getIntExtra("position", -1));
    }

    /**
     * At 600dp smallest width the tile's feed loads into Home itself. No activity is started, so
     * getNextStartedActivity returns null.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheTileFillsTheFeedPane() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        RecyclerView tiles = home.findViewById(R.id.lvUserSubscriptions);
        Session.idleUntil(() -> tile(tiles, "Cardiology") != null);
        tile(tiles, "Cardiology").performClick();
        assertEquals(List.of("Statins after sixty: who benefits most", "Hypertension control in primary care"),
                rowsWhenShown(home, 2));
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    /**
     * The blog subscription is added before Home starts so its tile is listed.
     */
    @Test
    public void blogTileListsThePostsAndAPostOpensInTheWebViewer() throws Exception {
        SubscriptionDataProvider.addSubscription("blog_clinicnotes", "user_saved_subscription");
        Activity feed = openTile("Clinic Notes");
        assertEquals(List.of("Notes from a night shift", "Antibiotic stewardship in practice"), rowsWhenShown(feed, 2));

        ((RecyclerView) feed.findViewById(R.id.lvFeeds)).getChildAt(0).performClick();
        // A post row opens CustomWebViewActivity with the post page URL, and the viewer's WebView
        // must have loaded that same URL.
        Intent post = shadowOf(feed).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(Constants.SERVER + "/pages/night-shift.html", post.getStringExtra(Constants.BUNDLE_PAGE_URL));
        Activity web = Robolectric.buildActivity(CustomWebViewActivity.class, post).setup().get();
        android.webkit.WebView webView = (android.webkit.WebView) findWebView(web.getWindow().getDecorView());
        assertEquals(Constants.SERVER + "/pages/night-shift.html", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Depth-first search of the view tree. It returns the first WebView found, or null when the
     * tree holds none.
     */
    static View findWebView(View view) {
        if (view instanceof android.webkit.WebView) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void firstLoadReadsAFreshCachePullToRefreshFetchesAndAnExpiredCacheIsFetched() throws Exception {
        // The planted entry expires 15 * 60 * 1000 = 900000 ms after now, so the first load must
        // show only the cached row.
        Activity feed = openTile("Cardiology",
                () -> cacheFeed("cardiology", System.currentTimeMillis() + 15 * 60 * 1000, "cached-1", "Cached earlier"));
        assertEquals(List.of("Cached earlier"), rowsWhenShown(feed, 1));

        SwipeRefreshLayout refresh = feed.findViewById(R.id.feedRefresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener and called
        // directly in place of a pull gesture. The two rows that follow come from the server, not
        // from the one-row cache.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals(2, rowsWhenShown(feed, 2).size());

        // An entry that expired 1 ms ago must not be shown: the neurology screen lists the
        // server's article, not Expired.
        cacheFeed("neurology", System.currentTimeMillis() - 1, "expired-1", "Expired");
        Intent neurology = new Intent(feed, FeedActivity.class).putExtra("subscriptionid", "neurology")
                .putExtra("subscriptiontitle", "Neurology").putExtra("subscriptiontype", 0);
        Activity next = Robolectric.buildActivity(FeedActivity.class, neurology).setup().get();
        assertEquals(List.of("Early mobilisation after stroke"), rowsWhenShown(next, 1));
    }

    /** A feed answer that comes after the user left the feed is taken quietly: a failure is dropped, articles are still prefetched. */
    @Test
    public void anAnswerAfterTheFeedClosedIsTakenQuietly() throws Exception {
        Session.start(HomeActivity.class);
        Intent neurology = new Intent(RaltelorApplication.get(), FeedActivity.class).putExtra("subscriptionid", "neurology")
                .putExtra("subscriptiontitle", "Neurology").putExtra("subscriptiontype", 0);
        // Two passes, with the held network's flag true and then false. In each pass the feed
        // screen is built and destroyed before release, so the neurology answer comes after the
        // screen is gone. answered turns true on the first finished request whose URL carries
        // specialties=neurology, and compareAndSet from false keeps it true afterwards.
        for (boolean down : new boolean[]{true, false}) {
            try (AppNetwork network = AppNetwork.held(down)) {
                AtomicBoolean answered = new AtomicBoolean();
                network.onFinished(url -> answered.compareAndSet(false, url.contains("specialties=neurology")));
                Robolectric.buildActivity(FeedActivity.class, neurology).setup().pause().stop().destroy();
                network.release();
                Session.idleUntil(answered::get);
            }
        }
        List<String> prefetched = null;
        // Every recorded service start is drained. The ids of the last ArticleLoadService start
        // are kept, and they must be exactly 900103 even though the screen was destroyed.
        for (Intent started; (started = shadowOf(RaltelorApplication.get()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(ArticleLoadService.class.getName()))
                prefetched = started.getStringArrayListExtra("com.raltelor.medpulse.ArticleIDs");
        }
        assertEquals(List.of("900103"), prefetched);
    }

    @Test
    public void anEmptyFeedShowsServiceUnavailable() throws Exception {
        // The dermatology answer must leave the screen with the unavailable view visible, the
        // service-unavailable text and no rows.
        Session.start(HomeActivity.class);
        Intent intent = new Intent(RaltelorApplication.get(), FeedActivity.class).putExtra("subscriptionid", "dermatology")
                .putExtra("subscriptiontitle", "Dermatology").putExtra("subscriptiontype", 0);
        Activity feed = Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
        View unavailable = feed.findViewById(R.id.noNetworkView);
        Session.idleUntil(() -> unavailable.getVisibility() == View.VISIBLE);
        assertEquals(feed.getString(R.string.error_service_unavailable),
                ((TextView) feed.findViewById(R.id.txtReloadText)).getText().toString());
        assertTrue(rows(feed).isEmpty());
    }
}
