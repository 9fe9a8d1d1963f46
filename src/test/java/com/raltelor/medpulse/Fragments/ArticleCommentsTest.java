/*
 * Drives the comment link under a native article. read signs in, fetches the Cardiology feed from
 * the test server and builds the article screen as a feed row would. openDiscussion taps the
 * comments label until a CommentsActivity start is recorded, then returns that intent. The first
 * test checks the count label and the extras the intent carries; the second opens the discussion
 * for an article without comments and posts the first one. The DeviceToast shadow gives any text
 * toast a TextView view.
 */
package com.raltelor.medpulse.Fragments;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.TextView;

import com.raltelor.medpulse.Activities.ArticleActivity;
import com.raltelor.medpulse.Activities.CommentsActivity;
import com.raltelor.medpulse.DeviceToast;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Session;
import com.raltelor.medpulse.Utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceToast.class)
public class ArticleCommentsTest {

    /** Under a native article "N Comments" shows; tapping it opens the article's discussion. */
    @Test
    public void showsTheCommentCountAndOpensTheDiscussion() throws Exception {
        ArticleActivity article = read("900101");
        // The count arrives after the screen is built, so the wait checks both that the label
        // exists and that its text already starts with the expected count; a bare null check could
        // pass before the count is set.
        Session.idleUntil(() -> article.findViewById(R.id.tvComments) != null
                && ((TextView) article.findViewById(R.id.tvComments)).getText().toString().startsWith("6"));
        TextView comments = article.findViewById(R.id.tvComments);
        assertEquals("6 Comments", comments.getText().toString());

        Intent link = openDiscussion(article);
        assertEquals("900101", link.getStringExtra("articleid"));
        assertEquals("71000101", link.getStringExtra("CollectionId"));
        assertEquals("1000001-0", link.getStringExtra("commentuser"));
    }

    /** Without comments the label still reads "Comments" and opens the discussion, where the first comment is posted. */
    @Test
    public void opensAnEmptyDiscussionForTheFirstComment() throws Exception {
        ArticleActivity article = read("900104");
        Session.idleUntil(() -> article.findViewById(R.id.tvComments) != null);
        TextView comments = article.findViewById(R.id.tvComments);
        assertEquals(View.VISIBLE, comments.getVisibility());
        assertEquals("Comments", comments.getText().toString());

        Intent link = openDiscussion(article);
        assertEquals("900104", link.getStringExtra("articleid"));
        // The captured intent is replayed into a real CommentsActivity. The adapter is set later,
        // so the item count is read only after the wait, and 0 confirms the discussion starts
        // empty.
        CommentsActivity discussion = Robolectric.buildActivity(CommentsActivity.class, link).setup().get();
        RecyclerView list = discussion.findViewById(R.id.lvComments);
        Session.idleUntil(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
        ((EditText) discussion.findViewById(R.id.etPostComment)).setText("Home readings changed our targets.");
        discussion.findViewById(R.id.btnPost).performClick();
        // Posting counts as done when the list holds exactly the one new comment.
        Session.idleUntil(() -> list.getAdapter().getItemCount() == 1);
    }

    /** Opens the article as a Cardiology feed row does. */
    private static ArticleActivity read(String articleId) throws Exception {
        Session.signIn("ana.ruiz@example.com", "heart-2026");
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        ArrayList<Feed> feeds = new ArrayList<>();
        // The article list is the server's cardiology feed, parsed into Feed models in server
        // order; the whole list and the chosen index both go into the intent.
        try (InputStream in = new URL(Constants.SERVER + "/feed?specialties=cardiology").openStream()) {
            JSONArray items = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("cardiology").getJSONArray("articles");
            for (int i = 0; i < items.length(); i++) {
                feeds.add(new Feed(items.getJSONObject(i)));
            }
        }
        int position = 0;
        // Position is the index of the requested id in that order. For example, 900104 is the
        // second Cardiology row, index 1, as FeedFragmentTest also finds. An id that is not in the
        // feed runs past the end, and get throws IndexOutOfBoundsException.
        while (!feeds.get(position).getArticleId().equals(articleId)) {
            position++;
        }
        Intent row = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("articleid", articleId).putParcelableArrayListExtra("articles", feeds).putExtra("position", position)
                .putExtra("articlethumbnail", feeds.get(position).getThumbUrl()).putExtra("show_share_action", true);
        return Robolectric.buildActivity(ArticleActivity.class, row).setup().get();
    }

    /** Taps the comments label until the comments sign-in has answered and the discussion starts. */
    private static Intent openDiscussion(ArticleActivity article) throws InterruptedException {
        TextView comments = article.findViewById(R.id.tvComments);
        // The click sits inside the condition, so every check taps again until a tap after the
        // comments sign-in takes effect. peek leaves the recorded start in place for
        // getNextStartedActivity to take below.
        Session.idleUntil(() -> {
            comments.performClick();
            return shadowOf(article).peekNextStartedActivity() != null;
        });
        Intent link = shadowOf(article).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), link.getComponent().getClassName());
        return link;
    }
}
