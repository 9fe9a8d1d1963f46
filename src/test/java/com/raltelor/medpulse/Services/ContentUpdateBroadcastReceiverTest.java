package com.raltelor.medpulse.Services;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.view.MenuItem;

import com.raltelor.medpulse.Fragments.FeedFragmentTest;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * New articles (J13, J14): Home sets the 15-minute alarm; when it fires, the user's feeds are
 * fetched and an open feed shows "N New", which reloads the list when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateBroadcastReceiverTest {

    @Test
    public void theAlarmFetchesTheFeedsAndTheOpenFeedOffersTheNewArticles() throws Exception {
        // The list the user saw 15 minutes ago held only the older cardiology article.
        Activity feed = FeedFragmentTest.openTile("Cardiology", () -> FeedFragmentTest.cacheFeed("cardiology",
                System.currentTimeMillis() + 15 * 60 * 1000, "900104", "Hypertension control in primary care"));
        FeedFragmentTest.rowsWhenShown(feed, 1);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RaltelorApplication.get().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        alarm.operation.send();

        MenuItem newArticles = shadowOf(feed).getOptionsMenu().findItem(R.id.menu_new_article);
        Session.idleUntil(newArticles::isVisible);
        assertEquals("1 New", newArticles.getTitle().toString());

        shadowOf(feed).clickMenuItem(R.id.menu_new_article);
        assertEquals(2, FeedFragmentTest.rowsWhenShown(feed, 2).size());
    }
}
