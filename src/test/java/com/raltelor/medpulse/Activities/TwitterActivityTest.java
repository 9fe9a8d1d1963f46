/*
 * Checks the tweet list screen against the local back end in three ways: the rows it shows, its
 * polling after a resume, and what happens to a request that fails after the screen is gone. Waits
 * go through Session.idleUntil. The last test routes the app's requests through AppNetwork, which
 * holds them until release() and then fails them, and gives the app its own queue back when the
 * try block closes.
 */
package com.raltelor.medpulse.Activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.raltelor.medpulse.AppNetwork;
import com.raltelor.medpulse.Backend;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Session;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.RequestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * No state is shared between methods. Each test starts the back end itself before it builds the
 * activity.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {

    /** The Twitter tile on a phone starts TwitterActivity: the disclaimer, then the curated tweets. */
    @Test
    public void twitterTileListsTheCuratedTweets() throws Exception {
        // The back end must be up before setup(), because the list asks for its tweets as soon as
        // it starts.
        Backend.start();
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class);
        TwitterActivity activity = Robolectric.buildActivity(TwitterActivity.class, tile).setup().get();
        RecyclerView list = activity.findViewById(R.id.lvtwitter);
        // Waits until the list has laid out at least one row, which means the answer arrived and
        // was bound.
        Session.idleUntil(() -> list.getChildCount() > 0);

        // The disclaimer dialog is still open over the list when the rows appear.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Statins after sixty: who benefits most medpulse.example/900101 via @medpulsenews", text(first, R.id.tvTwText));
        assertEquals("@medpulsenews", text(first, R.id.tvTwScreenName));
        // A RecyclerView binds only the rows in view, so the list is scrolled and the looper idled
        // until the view holder for that position exists. Only then are its fields read.
        list.scrollToPosition(1);
        Session.idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        View retweet = list.findViewHolderForAdapterPosition(1).itemView;
        // The second row is a retweet. It names the account that retweeted it, and the original
        // author's name in its own view.
        assertEquals("Medpulse News retweeted", text(retweet, R.id.tvTwRetweetedBy));
        assertEquals("Onco Review", text(retweet, R.id.tvTwAuthorName));
        assertEquals("Five-year melanoma data medpulse.example/900102", text(retweet, R.id.tvTwText));
        list.scrollToPosition(2);
        Session.idleUntil(() -> list.findViewHolderForAdapterPosition(2) != null);
        assertEquals("Flu season: check your own vaccination before the first night shift.",
                text(list.findViewHolderForAdapterPosition(2).itemView, R.id.tvTwText));
    }

    /** Coming back to the list polls for new tweets again, every minute and a half. */
    @Test
    public void theListPollsAgainAfterTheUserComesBack() throws Exception {
        Backend.start();
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class);
        ActivityController<TwitterActivity> controller = Robolectric.buildActivity(TwitterActivity.class, tile).setup();
        RecyclerView list = controller.get().findViewById(R.id.lvtwitter);
        Session.idleUntil(() -> list.getChildCount() > 0);
        // Pausing and resuming makes the screen start polling again.
        controller.pause().resume();
        AtomicInteger polls = new AtomicInteger();
        // Registered after the first load has finished, so only requests to the tweet address that
        // finish from now on are counted.
        RequestHelper.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().equals(Constants.TWITTER_URL)) polls.incrementAndGet();
        });
        // idleFor moves the looper clock forward 91 seconds, one past the 90-second poll interval,
        // and runs the delayed tasks that became due. The request itself then goes over the
        // network, hence the wait that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        Session.idleUntil(() -> polls.get() > 0);
    }

    /** A list whose request fails after the user has left it lets the app go on. */
    @Test
    public void aFailureAfterTheListClosedIsDropped() throws Exception {
        Backend.start();
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class);
        // held(true) keeps each request waiting until release() and then fails it as a lost
        // connection. Closing the try block gives the app its own request queue back.
        try (AppNetwork network = AppNetwork.held(true)) {
            AtomicBoolean failed = new AtomicBoolean();
            // The flag can only go from false to true. A finished request for any other address
            // leaves it false, and once the tweet request has finished it stays true.
            network.onFinished(url -> failed.compareAndSet(false, url.equals(Constants.TWITTER_URL)));
            // The screen is destroyed before release(), so its failure is delivered after it
            // closed. The test passes if that delivery reaches the listener without breaking the
            // app.
            Robolectric.buildActivity(TwitterActivity.class, tile).setup().pause().stop().destroy();
            network.release();
            Session.idleUntil(failed::get);
        }
    }

    private static String text(View row, int id) {
        // Assumes the row holds a TextView under that id. Otherwise the cast or the getText() call
        // throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
