/*
 * Sends the push broadcasts the Appboy SDK would send to the app's own package, and observes the
 * activities the app starts. An opened article push leads to the article screen, which is built
 * and waited on until the article's title arrives from the back end. A push that was only received
 * starts nothing, even after a consent-accept broadcast is sent later through
 * LocalBroadcastManager.
 */
package com.raltelor.medpulse.Appboy;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.raltelor.medpulse.Activities.ArticleActivity;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J33: the Appboy SDK's notification-opened broadcast reaches the manifest receiver, passes the
 * consent check and opens the pushed article.
 */
@RunWith(RobolectricTestRunner.class)
public class PushBroadcastReceiverTest {

    @Test
    public void openedArticlePushShowsTheArticle() throws Exception {
        // The article push is checked with a signed-in user.
        Session.signIn("ana.ruiz@example.com", "heart-2026");
        Application app = RuntimeEnvironment.getApplication();
        // Setting the package keeps the broadcast inside this app, so it reaches the receivers the
        // manifest declares. The uri names the article, and cid and t go along as extras.
        app.sendBroadcast(new Intent("com.raltelor.medpulse.intent.APPBOY_NOTIFICATION_OPENED")
                .setPackage(app.getPackageName())
                .putExtra("uri", "medpulse://viewarticle/900101")
                .putExtra("cid", "campaign-1")
                .putExtra("t", "Statins after sixty"));
        ShadowApplication shadowApp = shadowOf(app);
        Intent[] started = new Intent[1];
        // The receiver starts the activity from outside any activity, so the start is recorded on
        // the application's shadow.
        Session.idleUntil(() -> (started[0] = shadowApp.getNextStartedActivity()) != null);
        assertEquals(ArticleActivity.class.getName(), started[0].getComponent().getClassName());
        // The started intent carries the viewing_push flag along with the article uri's target.
        assertTrue(started[0].getBooleanExtra("viewing_push", false));

        // The article screen is built from the very intent that was started. The looper is idled
        // until its title view holds the article's title from the back end.
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, started[0]).setup().get();
        Session.idleUntil(() -> {
            TextView title = article.findViewById(R.id.tvArticleTitle);
            return title != null && "Statins after sixty: who benefits most".equals(title.getText().toString());
        });
    }

    /** A push that only arrived opens nothing, also when consent is given later. */
    @Test
    public void aReceivedPushOpensNothingWhenConsentIsGivenLater() throws Exception {
        Session.signIn("ana.ruiz@example.com", "heart-2026");
        Application app = RuntimeEnvironment.getApplication();
        // A received action, unlike the opened action above, only reports that the push arrived.
        app.sendBroadcast(new Intent("com.raltelor.medpulse.intent.APPBOY_PUSH_RECEIVED")
                .setPackage(app.getPackageName())
                .putExtra("uri", "medpulse://viewarticle/900101")
                .putExtra("cid", "campaign-1"));
        Session.idleUntil(() -> true);
        // The consent-accept action is sent through the local broadcast manager, so only receivers
        // registered there hear it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.beltenex.android.intent.GDPR_ACCEPT_ACTION"));
        Session.idleUntil(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
