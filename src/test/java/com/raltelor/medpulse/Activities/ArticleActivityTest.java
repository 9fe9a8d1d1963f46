/*
 * Drives the article reader through Robolectric against the back-end replacement, which is started
 * before each test. feeds() fetches a speciality feed over HTTP and turns its articles into Feed
 * rows. start() finds the wanted row, sends the extras a feed-row click sends, and idles until the
 * page has shown native text or handed an address to its WebView. page(), fragment(), text() and
 * span() then reach into the pager's current fragment, where every id the tests look up lives. The
 * tests cover article text and next-article paging, references, enlarged images, disclosures,
 * saving, sharing, text settings, video, web-view articles and slideshow cards.
 */
package com.raltelor.medpulse.Activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.SubMenu;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltelor.medpulse.Adapters.ArticlePagerAdapter;
import com.raltelor.medpulse.Backend;
import com.raltelor.medpulse.Fragments.ArticleFragment;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.ProviderFactory;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Session;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.CustomShareActivityProvider;
import com.raltelor.medpulse.Utils.Database.ArticleReadDatabase;
import com.raltelor.medpulse.Utils.Spans.ReferenceUrlSpan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The article reader, opened as a feed row opens it (FeedListAdapter.onFeedClicked), on the
 * articles of the back-end replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

    @Before
    public void setUp() throws Exception {
        // The feed, article, image and share addresses under Constants.SERVER that the tests and
        // the reader call depend on this back end.
        Backend.start();
        // On a device, creating the reader's WebView makes CookieSyncManager.getInstance() usable.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
    }

    /** The rows of a speciality feed, as the app builds them from the feed service. */
    static ArrayList<Feed> feeds(String speciality) throws Exception {
        // The reply is a JSON object keyed by speciality, and the rows sit in its "articles"
        // array. For "cardiology" they are read from root.cardiology.articles. try-with-resources
        // closes the stream even when parsing throws.
        try (InputStream in = new URL(Constants.SERVER + "/feed?specialties=" + speciality).openStream()) {
            JSONArray items = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject(speciality).getJSONArray("articles");
            ArrayList<Feed> feeds = new ArrayList<>();
            // One Feed per array element, in feed order, so indexes here match the position extra
            // and the reader's page numbering.
            for (int i = 0; i < items.length(); i++) feeds.add(new Feed(items.getJSONObject(i)));
            return feeds;
        }
    }

    /** Starts the reader with the extras a feed row click sends, and waits for the article text. */
    static ArticleActivity open(String speciality, String articleId) throws Exception {
        return start(feeds(speciality), articleId).get();
    }

    static ActivityController<ArticleActivity> start(ArrayList<Feed> feeds, String articleId) throws Exception {
        // Linear search for the article's index. An id missing from the feed runs past the end,
        // and feeds.get throws IndexOutOfBoundsException, which fails the test.
        int position = 0;
        while (!feeds.get(position).getArticleId().equals(articleId)) position++;
        // The chosen row's thumbnail and share flag travel with the whole list, so the reader can
        // page on to neighbours.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("articleid", articleId)
                .putParcelableArrayListExtra("articles", feeds)
                .putExtra("position", position)
                .putExtra("articlethumbnail", feeds.get(position).getThumbUrl())
                .putExtra("show_share_action", feeds.get(position).ismShowsShareable());
        // setup() takes the activity through create, start and resume, so the pager and its first
        // fragment exist before the wait below.
        ActivityController<ArticleActivity> controller = Robolectric.buildActivity(ArticleActivity.class, intent).setup();
        ArticleActivity activity = controller.get();
        // Either condition ends the wait. A native article hides its loading view; an article
        // shown in the WebView (such as 900107 below) gives the WebView an address instead.
        Session.idleUntil(() -> page(activity).findViewById(R.id.LoadingView).getVisibility() == View.GONE
                || shadowOf((WebView) page(activity).findViewById(R.id.wvSlideShow)).getLastLoadedUrl() != null);
        return controller;
    }

    /** The view of the page the pager shows. */
    static View page(ArticleActivity activity) {
        return fragment(activity).getView();
    }

    static ArticleFragment fragment(ArticleActivity activity) {
        // The adapter keeps track of the fragment on screen. Ids such as tvArticleContent are
        // looked up in its view rather than the activity's.
        return ((ArticlePagerAdapter) ((ViewPager) activity.findViewById(R.id.vpPager)).getAdapter()).getCurrentDetailsFragment();
    }

    static TextView text(ArticleActivity activity, int id) {
        return page(activity).findViewById(id);
    }

    static <T> T span(TextView view, Class<T> type, int index) {
        Spanned text = (Spanned) view.getText();
        // Takes the index-th span of the given type over the whole text. An index past the number
        // of such spans throws ArrayIndexOutOfBoundsException.
        return text.getSpans(0, text.length(), type)[index];
    }

    @Test
    public void readsAnArticleAndGoesOnToTheNext() throws Exception {
        ArticleActivity activity = open("cardiology", "900101");

        assertEquals("Statins after sixty: who benefits most", text(activity, R.id.tvArticleTitle).getText().toString());
        assertEquals("Medpulse News, 12/15/2026", text(activity, R.id.tvPublication).getText().toString());
        assertEquals("Ana Ruiz, MD | Disclosures", text(activity, R.id.tvContributor).getText().toString());
        TextView content = text(activity, R.id.tvArticleContent);
        assertTrue(content.getText().toString().startsWith("Statin therapy lowered major vascular events by 21%"));
        // The table and the inline image are drawn as images; the table's text is gone.
        assertFalse(content.getText().toString().contains("Placebo"));
        // Two ImageSpans: one for the rendered table and one for the inline image.
        assertEquals(2, ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length);
        assertEquals(View.VISIBLE, text(activity, R.id.tvReferences).getVisibility());
        assertEquals("Hypertension control in primary care", text(activity, R.id.tvNextArticleTitle).getText().toString());

        // The next-article strip pages forward. The wait ends once the new page's content begins
        // with the next article's text.
        page(activity).findViewById(R.id.llNextArticle).performClick();
        Session.idleUntil(() -> text(activity, R.id.tvArticleContent).getText().toString().startsWith("Team-based care"));
        // The action bar title counts pages through the list, so after one step it reads "2 of 2".
        assertEquals("2 of 2", activity.getSupportActionBar().getTitle().toString());
        // Paging onto 900104 records it as read for the logged-in user.
        assertTrue(ArticleReadDatabase.getReadFeeds(RaltelorApplication.get().getLoggedInUserId()).contains("900104"));
    }

    @Test
    public void showsReferencesEnlargesAnImageAndOpensDisclosures() throws Exception {
        ArticleActivity activity = open("cardiology", "900101");
        TextView content = text(activity, R.id.tvArticleContent);

        // The first reference link opens a popup. Robolectric records it as the application's
        // latest popup window.
        span(content, ReferenceUrlSpan.class, 0).onClick(content);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // texts() joins every TextView of the popup. Passing it as the assertion message shows the
        // whole list when the check fails.
        String references = texts(popup.getContentView());
        assertTrue(references, references.contains("1. Pooled statin trials collaboration, 2026.")
                && references.contains("2. Statin trialists, 2025."));
        popup.dismiss();

        // The image's click span (the first clickable that is no link) opens the enlarged image.
        View expanded = page(activity).findViewById(R.id.expandedImageSrcContainer);
        // Reference links are ClickableSpans too, so the loop skips them. break keeps it to the
        // first other span, the image's.
        for (ClickableSpan click : ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)) {
            if (!(click instanceof ReferenceUrlSpan)) {
                click.onClick(content);
                break;
            }
        }
        // While the enlarged image is shown, the toolbar is hidden; the Done button restores both.
        assertEquals(View.VISIBLE, expanded.getVisibility());
        assertEquals("Event-rates", text(activity, R.id.txtImgCaption).getText().toString());
        assertTrue(activity.isToolBarHidden());
        page(activity).findViewById(R.id.btnExpandedDone).performClick();
        assertEquals(View.GONE, expanded.getVisibility());
        assertFalse(activity.isToolBarHidden());

        TextView byline = text(activity, R.id.tvContributor);
        // "Disclosures" in the byline is a clickable span. Robolectric only records the started
        // intent, so a DisclosureActivity is built from it by hand.
        span(byline, ClickableSpan.class, 0).onClick(byline);
        Intent disclosures = shadowOf(activity).getNextStartedActivity();
        DisclosureActivity disclosure = Robolectric.buildActivity(DisclosureActivity.class, disclosures).setup().get();
        assertEquals("Disclosures\n\nThe author reports no conflicts of interest.",
                ((TextView) disclosure.findViewById(R.id.tvDisclosure)).getText().toString());
        // The inline disclosure://localhost link opens the same page.
        span(content, ReferenceUrlSpan.class, 1).onClick(content);
        // The second reference span is the inline disclosure link, and it starts the same
        // activity.
        assertEquals(DisclosureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savesAndUnsavesTheArticle() throws Exception {
        ArticleActivity activity = open("cardiology", "900101");

        // The save item toggles. The first click stores the article and shows the success toast,
        // and the second removes it, leaving the saved list empty.
        shadowOf(activity).clickMenuItem(R.id.menu_article_save);
        assertEquals("900101", ProviderFactory.get().getFeedProvider().getSavedArticles().get(0).getArticleId());
        assertEquals(activity.getString(R.string.article_saved_success), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.menu_article_save);
        assertTrue(ProviderFactory.get().getFeedProvider().getSavedArticles().isEmpty());
    }

    @Test
    public void sharesTitleAndLinkAndTracksTheTarget() throws Exception {
        // Registers a mail app for plain-text ACTION_SEND, so the share provider lists it as the
        // first target of the sub menu built below.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.google.android.gm";
        mail.activityInfo.name = "com.google.android.gm.ComposeActivity";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.google.android.gm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        ArticleActivity activity = open("cardiology", "900101");

        Menu menu = shadowOf(activity).getOptionsMenu();
        CustomShareActivityProvider share = (CustomShareActivityProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));
        // The action provider fills a sub menu created here. Acting on item 0 picks the mail
        // target, as a user tapping it would.
        SubMenu targets = new MenuBuilder(activity).addSubMenu("Share");
        share.onPrepareSubMenu(targets);
        ((MenuBuilder) targets).performItemAction(targets.getItem(0), 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivity"), sent.getComponent());
        // The subject is "Medpulse: " plus the title. The text is the article address, a newline,
        // then the summary.
        assertEquals("Medpulse: Statins after sixty: who benefits most", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Constants.SERVER + "/viewarticle/900101\nA pooled analysis of twelve trials looks at statin therapy in patients older than sixty.",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // OmnitureManager's private mData map is read by reflection. The share is tracked under
        // the module "mp-bartool", with the target named "email".
        Field data = OmnitureManager.class.getDeclaredField("mData");
        data.setAccessible(true);
        Map<?, ?> tracked = (Map<?, ?>) data.get(OmnitureManager.get());
        assertEquals("mp-bartool", tracked.get("wapp.mmodule"));
        assertEquals("email", tracked.get("wapp.mlink"));
    }

    @Test
    public void textSizeAndNightModeAreRemembered() throws Exception {
        ArticleActivity activity = open("cardiology", "900101");
        // The size item opens the settings panel, which holds the text-size seek bar and the
        // night-mode switch.
        shadowOf(activity).clickMenuItem(R.id.menu_article_size);
        assertEquals(View.VISIBLE, page(activity).findViewById(R.id.llSettingContainer).getVisibility());
        ((SeekBar) page(activity).findViewById(R.id.sbTextSize)).setProgress(8);
        ((SwitchCompat) page(activity).findViewById(R.id.swNightBox)).performClick();
        // getTextSize is in pixels. Dividing by scaledDensity gives sp, and seek-bar progress 8
        // must yield 18 sp, within 0.01.
        assertEquals(18f, text(activity, R.id.tvArticleContent).getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);

        // A second reader on the same article must come up with the stored settings: 18 sp, white
        // 0xFFFFFFFF text on a black 0xFF000000 background, and the night switch on.
        ArticleActivity again = open("cardiology", "900101");
        TextView content = text(again, R.id.tvArticleContent);
        assertEquals(18f, content.getTextSize() / again.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        assertEquals(0xFFFFFFFF, content.getCurrentTextColor());
        assertEquals(0xFF000000, ((ColorDrawable) page(again).findViewById(R.id.svArticleContent).getBackground()).getColor());
        assertTrue(((SwitchCompat) page(again).findViewById(R.id.swNightBox)).isChecked());
    }

    @Test
    public void playsTheArticleVideo() throws Exception {
        // Article 900102 carries a video, so the play overlay is shown over it.
        ArticleActivity activity = open("oncology", "900102");
        View overlay = page(activity).findViewById(R.id.ivVideoOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The media decoder's part: the first video of the article XML is playable.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, android.net.Uri.parse(Constants.SERVER + "/images/clip.mp4")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));

        // The media info gives the clip a 60000 ms duration and a 0 ms preparation delay. The
        // player is ready at once, so the progress view goes away and playback starts.
        overlay.performClick();
        Session.idleUntil(() -> page(activity).findViewById(R.id.videoLoadingProgress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, page(activity).findViewById(R.id.videoContainer2).getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(fragment(activity).isPlaying());
    }

    /** Dashes, apostrophes and accents of the article text are kept. */
    @Test
    public void keepsTheTypographyOfTheArticleText() throws Exception {
        // The en dash and the curly apostrophe must come through decoding unchanged.
        ArticleActivity activity = open("neurology", "900103");
        assertTrue(text(activity, R.id.tvArticleContent).getText().toString()
                .startsWith("Very early mobilisation did not improve functional outcome at three months – the trial’s primary endpoint."));
    }

    /** Leaving the page while its video is still getting ready lets the player go. */
    @Test
    public void leavingAVideoThatIsStillPreparingReleasesThePlayer() throws Exception {
        // start() is used instead of open() because the controller is needed later to pause the
        // activity.
        ActivityController<ArticleActivity> controller = start(feeds("oncology"), "900102");
        ArticleActivity activity = controller.get();
        // A 5000 ms preparation delay keeps the player in PREPARING when the pause comes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, android.net.Uri.parse(Constants.SERVER + "/images/clip.mp4")),
                new ShadowMediaPlayer.MediaInfo(60000, 5000));
        page(activity).findViewById(R.id.ivVideoOverlay).performClick();
        // mMediaPlayer is private, so reflection reads the fragment's player to check its state.
        Field field = ArticleFragment.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(fragment(activity));
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player).getState());
        // A MediaPlayer reaches the END state only through release(), so pausing must release a
        // player that is still preparing.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void loadsAnArticleThatIsNoNativeArticleInTheWebViewWithTheSessionCookie() throws Exception {
        // The signed-in session sets a cookie for the portal host. It is kept here to compare
        // after the article opens.
        Session.start(HomeActivity.class);
        String session = CookieManager.getInstance().getCookie("portal-one.example");
        ArticleActivity activity = open("oncology", "900107");

        WebView web = page(activity).findViewById(R.id.wvSlideShow);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The loaded address carries the app version, OS version, source and device type as query
        // parameters.
        assertEquals(Constants.SERVER + "/viewarticle/900107?appversion=1.0&osversion=35&src=medpulseapp-android&devicetype=android",
                shadowOf(web).getLastLoadedUrl());
        // The native article card is hidden while the WebView shows the page.
        assertEquals(View.GONE, page(activity).findViewById(R.id.cvArticleContainer).getVisibility());
        assertNotNull(CookieManager.getInstance().getCookie("portal-one.example"));
        // The cookie is still present after the article opens but no longer equals the one taken
        // before.
        assertFalse(CookieManager.getInstance().getCookie("portal-one.example").equals(session));
    }

    @Test
    public void showsTheSlideshowCardThatOpensTheViewer() throws Exception {
        ArticleActivity activity = open("oncology", "900102");
        // The article after 900102 is the slideshow 900106. It is shown as an HTML card handed to
        // the WebView as data, hence the wait on getLastLoadData.
        page(activity).findViewById(R.id.llNextArticle).performClick();
        WebView web = page(activity).findViewById(R.id.wvSlideShow);
        Session.idleUntil(() -> shadowOf(web).getLastLoadData() != null);

        String card = shadowOf(web).getLastLoadData().data;
        assertTrue(card.contains("Skin lesions: a visual guide") && card.contains("Tap to open"));
        // (?s) lets . cross newlines. With the greedy leading .*, the last href='...' of the card
        // is the one captured.
        String link = card.replaceAll("(?s).*href='([^']*)'.*", "$1");
        assertTrue(link, link.endsWith("&activityId=ACT-77&tcid=TC-5&parId=PAR-12&slideType=0"));
        // Returning true means the app handles the link itself. It starts the viewer with the
        // activity and paragraph ids and the slideshow address as extras.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("ACT-77", viewer.getStringExtra("activityId"));
        assertEquals("PAR-12", viewer.getStringExtra("parId"));
        assertTrue(viewer.getStringExtra("slideshowUrl").startsWith(Constants.SERVER + "/viewarticle/900106"));
    }

    /** A slideshow card whose address has its own query opens the viewer on the whole address. */
    @Test
    public void theSlideshowCardKeepsTheWholeAddress() throws Exception {
        ArrayList<Feed> feeds = feeds("oncology");
        for (Feed feed : feeds) {
            // Gives the slideshow's address its own query, for example "?src=feed&ref=card".
            if (feed.getArticleId().equals("900106")) feed.setUri(Constants.SERVER + "/viewarticle/900106?src=feed&ref=card");
        }
        ArticleActivity activity = start(feeds, "900102").get();
        page(activity).findViewById(R.id.llNextArticle).performClick();
        WebView web = page(activity).findViewById(R.id.wvSlideShow);
        Session.idleUntil(() -> shadowOf(web).getLastLoadData() != null);
        String link = shadowOf(web).getLastLoadData().data.replaceAll("(?s).*href='([^']*)'.*", "$1");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        // The viewer address keeps that query and adds "&responsetype=manifest" after it, instead
        // of dropping the original parameters.
        assertEquals(Constants.SERVER + "/viewarticle/900106?src=feed&ref=card&responsetype=manifest",
                shadowOf(activity).getNextStartedActivity().getStringExtra("slideshowUrl"));
    }

    static String texts(View view) {
        // A TextView, including a subclass such as a button, gives its own text and stops the
        // descent.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            // Depth-first, in child order, with no separator between texts. Views that are neither
            // a TextView nor a ViewGroup add nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
