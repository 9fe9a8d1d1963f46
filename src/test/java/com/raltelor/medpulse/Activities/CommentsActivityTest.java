/*
 * Tests the discussion screen against the comments service. open() signs in and authenticates
 * through LiveFyreClient to learn the article's collection id and author id. It then starts
 * CommentsActivity with them and waits until the list has an adapter. row() scrolls a position
 * into view and waits for its holder. texts() and collect() turn a row into "Author: body"
 * strings. quill() calls the service as another user's device would, so tests can check that
 * outside posts and deletions reach the open list. Every controller is kept in mOpen and torn down
 * after the test.
 */
package com.raltelor.medpulse.Activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltelor.medpulse.DeviceToast;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.LiveFyre.LiveFyreClient;
import com.raltelor.medpulse.Models.CommentUser;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceToast.class)
public class CommentsActivityTest {

    /**
     * JUnit makes a new instance per test, so this list only holds the controllers opened by the
     * current test.
     */
    private final List<ActivityController<CommentsActivity>> mOpen = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<CommentsActivity> controller : mOpen) {
            // Follows the lifecycle order, so each screen stops its work before the next test
            // starts.
            controller.pause().stop().destroy();
        }
    }

    /** The newest threads, with authors and their credentials; "load more" adds the older thread. */
    @Test
    public void showsTheDiscussionAndLoadsOlderComments() throws Exception {
        RecyclerView list = open("900101");

        assertEquals("Dr. Ana Ruiz: Our clinic now checks LDL at six weeks.", texts(list, 0));
        assertEquals("Mark Chen, RN: Deprescribing at the end of life deserves a trial too.", texts(list, 1));
        assertEquals("Nurse | Oncology Nursing", ((TextView) row(list, 1).findViewById(R.id.tvCredentials)).getText().toString());
        // Four rows: the threads shown, and a last row carrying "load more".
        assertEquals(4, list.getAdapter().getItemCount());

        row(list, 3).findViewById(R.id.txtLoadMore).performClick();
        // The count stays 4 because the load-more row is replaced by the older thread; the wait
        // also checks its button is gone.
        Session.idleUntil(() -> list.getAdapter().getItemCount() == 4 && row(list, 3).findViewById(R.id.txtLoadMore) == null);
        assertEquals("Mark Chen, RN: Do the pooled data separate primary from secondary prevention?"
                + " | Dr. Ana Ruiz: Yes, the benefit held in both groups."
                + " | Oncology Nurses Forum: Thanks, sharing this with our nurses.", texts(list, 3));
    }

    /** The form posts a comment; Reply posts under it; both come back when the discussion is opened again. */
    @Test
    public void postsACommentAndAReply() throws Exception {
        RecyclerView list = open("900102");
        assertEquals(View.VISIBLE, list.getRootView().findViewById(R.id.no_comment_layout).getVisibility());

        post(list, "Is the doublet worth the toxicity?");
        Session.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // Reply on the first thread, then posting again, puts the answer under that comment. The
        // wait below ends once the row holds two comments joined by " | ".
        row(list, 0).findViewById(R.id.btnReply).performClick();
        post(list, "For fit patients, yes.");
        Session.idleUntil(() -> texts(list, 0).contains("|"));
        String thread = "Dr. Ana Ruiz: Is the doublet worth the toxicity? | Dr. Ana Ruiz: For fit patients, yes.";
        assertEquals(thread, texts(list, 0));

        // A second screen on the same article shows the same thread, so both posts were stored by
        // the service and not only shown locally.
        assertEquals(thread, texts(open("900102"), 0));
    }

    /** Like counts the user's like and turns into Unlike; Unlike takes it back. */
    @Test
    public void likesAndUnlikesAComment() throws Exception {
        RecyclerView list = open("900101");
        TextView like = row(list, 1).findViewById(R.id.btnLike);
        TextView likes = row(list, 1).findViewById(R.id.tvLikesNum);
        // The label is singular for one like and plural from two on.
        assertEquals("1 Like", likes.getText().toString());

        like.performClick();
        // The test treats the button becoming enabled again as the end of the like request.
        Session.idleUntil(like::isEnabled);
        assertEquals("2 Likes", likes.getText().toString());
        assertEquals("Unlike", like.getText().toString());

        like.performClick();
        Session.idleUntil(like::isEnabled);
        assertEquals("1 Like", likes.getText().toString());
        assertEquals("Like", like.getText().toString());
    }

    /** Comments posted and removed elsewhere show in the open discussion. */
    @Test
    public void showsCommentsPostedAndRemovedElsewhere() throws Exception {
        RecyclerView list = open("900103");
        // The collection id is read back from the first screen's intent, so the outside posts land
        // in the open discussion.
        String collectionId = mOpen.get(0).getIntent().getStringExtra("CollectionId");

        // Posts as another user with that user's token. The regex pulls the numeric id out of the
        // reply's "content":{"id":"..."} part.
        String id = quill("collection/" + collectionId + "/post/?body=" + URLEncoder.encode("Seen the same on our ward.", "UTF-8")
                + "&lftoken=lf-mark-chen-91ab").replaceAll(".*\"content\":\\{\"id\":\"(\\d+)\".*", "$1");
        // Waits for the adapter count and the laid-out children, so row 0 can be read right away.
        Session.idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Mark Chen, RN: Seen the same on our ward.", texts(list, 0));

        // Deletes that post by its id. The open list must drop back to no comments.
        quill("message/" + id + "/delete?collection_id=" + collectionId + "&lftoken=lf-mark-chen-91ab");
        Session.idleUntil(() -> list.getAdapter().getItemCount() == 0);
    }

    /** Opens the discussion as the article's comment link does, once the comments service knows the user. */
    private RecyclerView open(String articleId) throws Exception {
        // Signs in first; the same account is used on every call, so replies and likes belong to
        // one user.
        Session.signIn("ana.ruiz@example.com", "heart-2026");
        AtomicReference<CommentUser> user = new AtomicReference<>();
        // Any authentication error becomes an AssertionError instead of a silent wait.
        new LiveFyreClient().authenticateUser(articleId, new ICallbackEvent<CommentUser, String>() {
            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }

            @Override
            public void onCompleted(CommentUser result) {
                user.set(result);
            }
        });
        // The callback writes the user through an AtomicReference, which the lambda here reads
        // until it is set.
        Session.idleUntil(() -> user.get() != null);
        Intent link = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("articleid", articleId)
                .putExtra("CollectionId", user.get().CollectionId)
                .putExtra("commentuser", user.get().Author.AuthorId);
        ActivityController<CommentsActivity> controller = Robolectric.buildActivity(CommentsActivity.class, link).setup();
        mOpen.add(controller);
        RecyclerView list = controller.get().findViewById(R.id.lvComments);
        // The adapter is set only after the screen has loaded its comments.
        Session.idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    private static void post(RecyclerView list, String text) {
        ((EditText) list.getRootView().findViewById(R.id.etPostComment)).setText(text);
        list.getRootView().findViewById(R.id.btnPost).performClick();
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView only binds holders for laid-out positions, so the row is scrolled into
        // view before asking for it.
        list.scrollToPosition(position);
        try {
            Session.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** "Author: text" of each comment shown in a row, replies after their parent, joined by " | ". */
    private static String texts(RecyclerView list, int position) {
        List<String> comments = new ArrayList<>();
        collect(row(list, position), comments);
        // A parent with one reply gives "A: question | B: answer".
        return String.join(" | ", comments);
    }

    private static void collect(View view, List<String> comments) {
        if (view.getId() == R.id.tvAuthor) {
            // The body is looked up from the author's parent, so each author is paired with the
            // body of the same comment, not a reply's.
            View body = ((View) view.getParent()).findViewById(R.id.tvBodyContent);
            comments.add(((TextView) view).getText() + ": " + ((TextView) body).getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), comments);
            }
        }
    }

    /** What another user's device sends to the comments service (quill). */
    private static String quill(String call) throws Exception {
        // Each call is a POST to API v3.0 of the service, with the path and query appended. A
        // reply with an error status makes getInputStream throw, failing the test.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://quill.medpulse.fyre.localhost/api/v3.0/" + call).openConnection();
        connection.setRequestMethod("POST");
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
