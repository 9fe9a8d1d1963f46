/*
 * Drives the tweet list (Activities.TwitterActivity) and the Twitter screen
 * (Twitter.TwitterActivity) against Backend's Twitter endpoints. Star and reply taps on the first
 * row start the Twitter screen, and the tests run that screen themselves. signInToTwitter
 * completes the OAuth sign-in in its web dialog, and the tests wait for the screen to finish; for
 * the star, its result code goes back to the list. Only the first star needs a sign-in: the access
 * token saved in SharedPreferenceProvider serves the later tap and the REST look-up in get.
 */
package com.raltelor.medpulse.Twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.raltelor.medpulse.Backend;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Session;
import com.raltelor.medpulse.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {

    /** The star of a tweet signs in to Twitter, favourites it (kept by Twitter), and unfavourites it. */
    @Test
    public void starFavouritesAndUnfavouritesTheTweet() throws Exception {
        Activity list = openList();
        // The screen's result code is 1 for a favourite made after signing in.
        assertEquals(1, tapStar(list, true));
        assertTrue(starOn(list));

        // A new list shows the star on, so the favourite is read back from the server, not kept
        // only in the first list's views.
        Activity again = openList();
        Session.idleUntil(() -> starOn(again));
        // No sign-in this time: the saved token is reused, and the unfavourite returns code 4.
        assertEquals(4, tapStar(again, false));
        assertTrue(!starOn(again));
    }

    /** Reply on a tweet opens the compose box with the handle; Tweet posts the reply to Twitter. */
    @Test
    public void replyPostsAStatusInReplyToTheTweet() throws Exception {
        Activity list = openList();
        row(list).findViewById(R.id.ivTwReply).performClick();
        // Reply starts the screen with a plain start, not for a result, so getNextStartedActivity
        // picks it up.
        TwitterActivity compose = Robolectric.buildActivity(TwitterActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        signInToTwitter();
        Session.idleUntil(() -> compose.findViewById(R.id.review) != null);
        EditText review = compose.findViewById(R.id.review);
        // The compose box opens holding the tweet's handle and a trailing space, and the typed
        // text is appended after it.
        assertEquals("@medpulsenews ", review.getText().toString());
        review.append("Worth a read.");
        compose.findViewById(R.id.save_button).performClick();
        Session.idleUntil(compose::isFinishing);

        assertEquals("Posted Successfully", ShadowToast.getTextOfLatestToast());
        String timeline = get("statuses/user_timeline.json");
        // The timeline JSON must hold the text followed directly by in_reply_to_status_id of the
        // first tweet; contains() depends on that field order.
        assertTrue(timeline, timeline.contains("\"text\":\"@medpulsenews Worth a read.\",\"in_reply_to_status_id\":1739000000000000003"));
    }

    /** A reply Twitter refuses (its tweet was deleted) says so, and the compose box keeps the text. */
    @Test
    public void aRefusedReplyKeepsTheComposeBoxAndItsText() throws Exception {
        Backend.start();
        // Action 3 with a tweet id the server refuses to reply to, and the handle as the starting
        // text.
        Intent reply = new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class).putExtra("twitteraction", 3)
                .putExtra("twitterid", "1739000000000000999").putExtra("embedded_status", "@medpulsenews ");
        TwitterActivity compose = Robolectric.buildActivity(TwitterActivity.class, reply).setup().get();
        signInToTwitter();
        Session.idleUntil(() -> compose.findViewById(R.id.review) != null);
        EditText review = compose.findViewById(R.id.review);
        review.append("Agreed.");
        compose.findViewById(R.id.save_button).performClick();
        Session.idleUntil(() -> "Posting Failed".equals(ShadowToast.getTextOfLatestToast()));
        // The background task reports its end after the toast is posted; the sleep lets it post,
        // and an idle with an always-true condition runs it once.
        Thread.sleep(200);   // the task's end comes back after its toast
        Session.idleUntil(() -> true);
        // After the failure, the screen stays open and the typed text is still in the box.
        assertFalse(compose.isFinishing());
        assertEquals("@medpulsenews Agreed.", review.getText().toString());
    }

    private static Activity openList() throws Exception {
        Backend.start();
        Activity activity = Robolectric.buildActivity(com.raltelor.medpulse.Activities.TwitterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.raltelor.medpulse.Activities.TwitterActivity.class)).setup().get();
        // row() reads child 0, which exists only once the RecyclerView has laid out at least one
        // row.
        Session.idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.lvtwitter)).getChildCount() > 0);
        return activity;
    }

    private static ViewGroup row(Activity list) {
        return (ViewGroup) ((RecyclerView) list.findViewById(R.id.lvtwitter)).getChildAt(0);
    }

    private static boolean starOn(Activity list) {
        ImageView star = row(list).findViewById(R.id.ivTwFavorite);
        // The star's state is read from the drawable resource it was created from: btn_star_big_on
        // means favourited.
        return shadowOf(star.getDrawable()).getCreatedFromResId() == android.R.drawable.btn_star_big_on;
    }

    /** Taps the first tweet's star, runs the Twitter screen it starts and hands its result back. */
    private static int tapStar(Activity list, boolean signIn) throws Exception {
        row(list).findViewById(R.id.ivTwFavorite).performClick();
        // The star starts the screen for a result; the captured intent is needed later to route
        // that result back to the list.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        // Only create() runs at first, so the test can assert the screen is not yet finishing: the
        // favourite request runs off the main thread.
        ActivityController<TwitterActivity> controller = Robolectric.buildActivity(TwitterActivity.class, started).create();
        TwitterActivity twitter = controller.get();
        // Signed in, the favourite goes to Twitter off the main thread: the screen is up before the answer.
        assertFalse(twitter.isFinishing());
        controller.start().postCreate(null).resume().visible();
        if (signIn) {
            signInToTwitter();
        }
        Session.idleUntil(twitter::isFinishing);
        // Hands the result to the list as the system would, then idles once so the list can redraw
        // the star.
        shadowOf(list).receiveResult(started, shadowOf(twitter).getResultCode(), shadowOf(twitter).getResultIntent());
        Session.idleUntil(() -> true);
        return shadowOf(twitter).getResultCode();
    }

    /** What the user does in the sign-in page the web dialog shows: the page's form, then its redirect. */
    private static void signInToTwitter() throws Exception {
        // signInPage returns null for the list's disclaimer dialog, so this waits until the latest
        // dialog holds the web page.
        Session.idleUntil(() -> signInPage(ShadowDialog.getLatestDialog()) != null);
        WebView page = signInPage(ShadowDialog.getLatestDialog());
        // Posts the page's form directly, because the WebView shadow does not run it; redirects
        // stay off so the 302's Location can be handed to the page's WebViewClient, as a real
        // redirect would be.
        HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        // The greedy regex drops everything up to the last "oauth_token=", which leaves the token
        // value.
        String token = shadowOf(page).getLastLoadedUrl().replaceAll(".*oauth_token=", "");
        try (OutputStream out = form.getOutputStream()) {
            out.write(("oauth_token=" + token + "&screen_name=anaruiz_md&password=tw-heart-2026&allow=1").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location"));
    }

    /** The web page of the sign-in dialog (the list's disclaimer is a dialog too). */
    private static WebView signInPage(Dialog dialog) {
        // A missing dialog, a missing content view or a first child that is not a WebView each
        // give null.
        ViewGroup content = dialog == null ? null : (ViewGroup) dialog.findViewById(android.R.id.content);
        View page = content == null ? null : content.getChildAt(0);
        return page instanceof WebView ? (WebView) page : null;
    }

    /** A look-up on Twitter's REST API with the user's access token. */
    private static String get(String call) throws Exception {
        // The token that sign-in saved encrypted is sent alone in the OAuth header; an empty
        // default would make the look-up unauthorised.
        String token = SharedPreferenceProvider.get().getDecrypted("twitter_access_token", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.SERVER + "/twitter/api/1.1/" + call).openConnection();
        connection.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token + "\"");
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
