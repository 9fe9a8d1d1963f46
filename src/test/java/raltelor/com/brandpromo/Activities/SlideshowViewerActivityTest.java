/*
 * Drives the app end to end under Robolectric: signing in, opening the Perspectives feed, clicking
 * rows, opening an article's slideshow card and handling a slideshow push. Each path leads to
 * SlideshowViewerActivity, and the test checks the slides shown, the link browser a slide link
 * opens, and the events recorded on Backend.server(). Activities are built by hand from the
 * intents their predecessors started. Session.idleUntil waits for the asynchronous loads. The
 * public static helpers let other tests reuse the feed setup, row clicking and event lookup.
 */
package raltelor.com.brandpromo.Activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.raltelor.medpulse.Activities.ArticleActivity;
import com.raltelor.medpulse.Activities.FeedActivity;
import com.raltelor.medpulse.Activities.HomeActivity;
import com.raltelor.medpulse.Backend;
import com.raltelor.medpulse.Session;
import com.raltelor.medpulse.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: the slideshow viewer opened from a feed row, an article's slideshow card and a slideshow
 * push shows the slides of the manifest and reports the view to the promo event servers.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowViewerActivityTest {

    /**
     * Depth-first search for a TextView whose text equals the given text exactly. When the match
     * lies below a RecyclerView, the RecyclerView's direct child is returned instead, so a click
     * reaches the row and not the inner label. The loop condition checks for ViewGroup before
     * casting, so plain views end the search at once.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return view instanceof RecyclerView ? ((ViewGroup) view).getChildAt(i) : found;
            }
        }
        return null;
    }

    static boolean shows(Activity activity, String text) {
        // Searches the whole window, starting from the decor view.
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * True when any recorded event has the type, the activityId and the given key equal to the
     * value. A missing key gives null, which never equals the value.
     */
    public static boolean recorded(String type, String activityId, String key, String value) {
        for (Map<String, String> event : Backend.server().promoEvents()) {
            if (type.equals(event.get("type")) && activityId.equals(event.get("activityId")) && value.equals(event.get(key))) {
                return true;
            }
        }
        return false;
    }

    /** Signs in and opens the Perspectives feed (an article and a slideshow) as its Home tile does. */
    public static FeedActivity openPerspectivesFeed() throws Exception {
        // The feed needs a signed-in session. The extras match those the Home tile sends.
        Session.signIn("ana.ruiz@example.com", "heart-2026");
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), FeedActivity.class)
                .putExtra("subscriptionid", "perspectives").putExtra("subscriptiontitle", "Perspectives").putExtra("subscriptiontype", 0);
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, tile).setup().get();
        RecyclerView list = feed.findViewById(com.raltelor.medpulse.R.id.lvFeeds);
        // More than one item means both the article and the slideshow have arrived.
        Session.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        return feed;
    }

    /** Scrolls the feed to the row with this title and clicks it. */
    public static void clickRow(FeedActivity feed, String title) {
        RecyclerView list = feed.findViewById(com.raltelor.medpulse.R.id.lvFeeds);
        View row = null;
        // Scrolls one position at a time and idles the main looper so the newly visible rows are
        // laid out before the search. If no row ever matches, row stays null and performClick
        // throws, failing the test.
        for (int position = 0; row == null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            row = find(list, title);
        }
        row.performClick();
    }

    @Test
    public void feedRowOpensTheSlideshowAndReportsTheView() throws Exception {
        FeedActivity feed = openPerspectivesFeed();
        clickRow(feed, "Heart failure drugs in five slides");
        // The started intent is only recorded, so the test builds the viewer from it below.
        Intent started = shadowOf(feed).getNextStartedActivity();
        assertEquals(SlideshowViewerActivity.class.getName(), started.getComponent().getClassName());
        // The slideshow address is expected with the manifest parameter already added.
        assertEquals(Constants.SERVER + "/slideshow/heart-failure-drugs?responsetype=manifest", started.getStringExtra("slideshowUrl"));
        assertEquals("act-4101", started.getStringExtra("activityId"));
        assertEquals("par-77", started.getStringExtra("parId"));
        assertTrue(started.getBooleanExtra("isEditorial", false));

        SlideshowViewerActivity viewer = Robolectric.buildActivity(SlideshowViewerActivity.class, started).setup().get();
        // "1 / 2" is the page counter for the first of two slides.
        Session.idleUntil(() -> shows(viewer, "Beta blockers") && shows(viewer, "1 / 2"));
        // Waits for a "wp" event that carries parId and a "cp" event for page 1, both for this
        // activity.
        Session.idleUntil(() -> recorded("wp", "act-4101", "parId", "par-77") && recorded("cp", "act-4101", "pageN", "1"));
    }

    /** A link in a slide's text opens in the link browser of the slideshow's orientation, which loads the page. */
    @Test
    public void slideLinkOpensInTheLinkBrowserOfTheOrientation() throws Exception {
        FeedActivity feed = openPerspectivesFeed();
        clickRow(feed, "Heart failure drugs in five slides");
        SlideshowViewerActivity viewer = Robolectric.buildActivity(SlideshowViewerActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        Session.idleUntil(() -> shows(viewer, "Beta blockers"));
        // The slide text view is the sibling right after the title in the same parent, so this
        // depends on that layout order.
        View title = find(viewer.getWindow().getDecorView(), "Beta blockers");
        ViewGroup page = (ViewGroup) title.getParent();
        TextView text = (TextView) page.getChildAt(page.indexOfChild(title) + 1);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        Spanned body = (Spanned) text.getText();
        // Calls the first link's click handler directly, as a tap on it would.
        body.getSpans(0, body.length(), ClickableSpan.class)[0].onClick(text);

        Intent link = shadowOf(viewer).getNextStartedActivity();
        assertEquals(LinkBrowserPortraitActivity.class.getName(), link.getComponent().getClassName());
        String address = Constants.SERVER + "/pages/titration.html";
        assertEquals(address, link.getStringExtra("url"));
        BrandWebActivity browser = Robolectric.buildActivity(LinkBrowserPortraitActivity.class, link).setup().get();
        assertEquals(address, shadowOf((WebView) browser.findViewById(raltelor.com.brandpromo.R.id.articleWebView)).getLastLoadedUrl());
        // Confirms that the linked page really answers with HTTP 200.
        assertEquals(200, ((HttpURLConnection) new URL(address).openConnection()).getResponseCode());
    }

    @Test
    public void articleSlideshowCardOpensTheSlideshow() throws Exception {
        // A reader who has seen the swipe hint (the hint itself belongs to the article job).
        com.raltelor.medpulse.Providers.SharedPreferenceProvider.get().save("has_seen_swipe_hint", true);
        FeedActivity feed = openPerspectivesFeed();
        clickRow(feed, "What we learned from a decade of telehealth");
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        ViewPager pager = article.findViewById(com.raltelor.medpulse.R.id.vpPager);
        // The slideshow card is expected on the pager's last page.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // A one-element array lets the lambda store the found view, because lambdas may only
        // capture effectively final locals.
        WebView[] card = new WebView[1];
        Session.idleUntil(() -> (card[0] = findCard(article.getWindow().getDecorView())) != null);
        // Pulls the single-quoted href out of the HTML the card was loaded with. Html.fromHtml
        // decodes entities such as &amp; before the address is handed to the client.
        Matcher href = Pattern.compile("href='([^']*)'").matcher(shadowOf(card[0]).getLastLoadData().data);
        assertTrue(href.find());
        assertTrue(shadowOf(card[0]).getWebViewClient().shouldOverrideUrlLoading(card[0], Html.fromHtml(href.group(1)).toString()));

        Intent started = shadowOf(article).getNextStartedActivity();
        assertEquals(SlideshowViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("act-4101", started.getStringExtra("activityId"));
        assertEquals("par-77", started.getStringExtra("parId"));
        SlideshowViewerActivity viewer = Robolectric.buildActivity(SlideshowViewerActivity.class, started).setup().get();
        // Either slide title counts as the slideshow having opened.
        Session.idleUntil(() -> shows(viewer, "SGLT2 inhibitors") || shows(viewer, "Beta blockers"));
    }

    /** The WebView showing an article's slideshow card. */
    static WebView findCard(View view) {
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null
                && shadowOf((WebView) view).getLastLoadData().data.contains("slideshow://")) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findCard(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void slideshowPushOpensHomeThenTheSlideshow() throws Exception {
        Session.signIn("ana.ruiz@example.com", "heart-2026");
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.raltelor.medpulse.intent.APPBOY_NOTIFICATION_OPENED").setPackage(app.getPackageName())
                .putExtra("uri", "medpulse://slideshow?contentURL=" + android.net.Uri.encode(Constants.SERVER + "/slideshow/oncology-brand-play")));
        Intent[] started = new Intent[1];
        // Waits until the push handling starts an activity, which is expected to be Home.
        Session.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), started[0].getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started[0]).setup().get();
        // Home starts the viewer during setup, so the intent is already there without further
        // idling.
        Intent viewerIntent = shadowOf(home).getNextStartedActivity();
        assertNotNull(viewerIntent);
        assertEquals(SlideshowViewerActivity.class.getName(), viewerIntent.getComponent().getClassName());
        SlideshowViewerActivity viewer = Robolectric.buildActivity(SlideshowViewerActivity.class, viewerIntent).setup().get();
        // "1 / 1" shows that this slideshow has a single slide.
        Session.idleUntil(() -> shows(viewer, "Study design") && shows(viewer, "1 / 1"));
    }
}
