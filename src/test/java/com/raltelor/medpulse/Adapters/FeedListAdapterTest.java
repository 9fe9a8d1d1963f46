/*
 * Checks the saved-articles screen. saveFeedOf() fetches a speciality's feed from the back end and
 * saves each article, and trashRow() removes one row through a long-press and the trash action.
 * The test saves one feed, opens the Saved tile through FeedFragmentTest, and trashes rows one at
 * a time. After each removal it checks the list on screen, the rows left in the saved-feed
 * database, and finally the empty screen and the saved subscription list.
 */
package com.raltelor.medpulse.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.raltelor.medpulse.Backend;
import com.raltelor.medpulse.Fragments.FeedFragmentTest;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Providers.FeedProvider;
import com.raltelor.medpulse.Providers.SubscriptionDataProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Session;
import com.raltelor.medpulse.Utils.Database.FeedDataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Saved articles (J16): the Saved tile lists the bookmarked articles, long-press and trash removes
 * one; removing the last shows the empty screen and takes the Saved tile off Home.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedListAdapterTest {

    /** Saves the articles of a speciality feed as the article screen's bookmark does. */
    static void saveFeedOf(String speciality) throws Exception {
        // The back end must be up because the feed comes from it. saveFeedOf() is package-visible
        // and static so other screen tests can save articles the same way.
        Backend.start();
        AtomicReference<List<Feed>> feeds = new AtomicReference<>();
        FeedProvider.get().getFeedForSpecialities(Arrays.asList(speciality), false,
                new ICallbackEvent<Map<String, List<Feed>>, MedpulseException>() {
                    @Override
                    public void onCompleted(Map<String, List<Feed>> result) {
                        // Keeps only the list for the requested speciality. If the map has no
                        // entry for it, the value stays null and the wait below times out.
                        feeds.set(result.get(speciality));
                    }

                    // An error is ignored here, so a failed fetch shows up as the timeout of the
                    // idleUntil below.
                    @Override
                    public void onError(MedpulseException e) {
                    }
                });
        Session.idleUntil(() -> feeds.get() != null);
        for (Feed feed : feeds.get()) {
            // Saves each article with no callback. Nothing waits for the saves, so they must be
            // done by the time the tile opens.
            FeedProvider.get().saveArticle(feed, null);
        }
    }

    /**
     * The long-press selects the row at that child position. The trash button is looked up in the
     * whole window, since it is not inside the list.
     */
    static void trashRow(Activity activity, int position) {
        ((RecyclerView) activity.findViewById(R.id.lvFeeds)).getChildAt(position).performLongClick();
        activity.getWindow().getDecorView().findViewById(R.id.trash).performClick();
    }

    @Test
    public void savedTileListsSavedArticlesAndTrashRemovesThem() throws Exception {
        saveFeedOf("cardiology");
        // After the cardiology feed is saved, the tile lists its two articles in the order the
        // assertion shows.
        Activity saved = FeedFragmentTest.openTile("Saved Articles");
        assertEquals(Arrays.asList("Hypertension control in primary care", "Statins after sixty: who benefits most"),
                FeedFragmentTest.rowsWhenShown(saved, 2));

        trashRow(saved, 0);
        assertEquals(Arrays.asList("Statins after sixty: who benefits most"), FeedFragmentTest.rowsWhenShown(saved, 1));
        // The first removal leaves one article in the database as well as on screen.
        assertEquals(1, FeedDataBaseManager.getSavedFeeds("").size());

        trashRow(saved, 0);
        // Removing the last article shows the empty layout. The saved-articles entry is then gone
        // from the user's saved subscriptions, which takes the tile off Home.
        Session.idleUntil(() -> saved.findViewById(R.id.no_saved_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, FeedDataBaseManager.getSavedFeeds("").size());
        assertFalse(SubscriptionDataProvider.getSavedList("user_saved_subscription").contains("user_saved_articles"));
    }
}
