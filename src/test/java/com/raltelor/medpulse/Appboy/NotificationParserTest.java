/*
 * Checks how NotificationParser chooses the activity for an opened push from its uri extra.
 * route() builds the opened-push intent and returns the parser's choice, which is inspected by
 * class name and extras. Signed out, any uri leads to the splash with the go-to-login extra, and
 * that splash in turn opens the sign-in form. Signed in, a custom web uri, a slideshow uri, a
 * missing uri and an unknown kind each get their own target.
 */
package com.raltelor.medpulse.Appboy;

import android.content.Intent;

import com.raltelor.medpulse.Activities.HomeActivity;
import com.raltelor.medpulse.Activities.SplashActivity;
import com.raltelor.medpulse.Activities.WebActivity;
import com.raltelor.medpulse.Models.Push.SlideShowPush;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.Backend;
import com.raltelor.medpulse.Session;
import com.beltenex.wbmdproffesionalauthentication.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NotificationParser's routing of an opened push by its uri.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationParserTest {

    /**
     * route() adds the uri extra only when one is given, so a push without a uri can be routed
     * too. The result may be null.
     */
    private static Intent route(String uri) {
        Intent push = new Intent("com.raltelor.medpulse.intent.APPBOY_NOTIFICATION_OPENED");
        if (uri != null) {
            push.putExtra("uri", uri);
        }
        // Routing only picks the intent; the target activity is not started here.
        return new NotificationParser(RuntimeEnvironment.getApplication()).getActivityToStart(push);
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void signedOutUserIsSentToSignIn() throws Exception {
        // Nobody has signed in during this test, so the article uri is not followed.
        Intent intent = route("medpulse://viewarticle/900101");
        assertEquals(SplashActivity.class.getName(), target(intent));
        assertTrue(intent.getBooleanExtra("com.raltelor.cme.android.EXTRA_GO_TO_LOGIN", false));

        Backend.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // peekNextStartedActivity() waits without consuming the intent, then
        // getNextStartedActivity() takes it for the check.
        Session.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), target(shadowOf(splash).getNextStartedActivity()));
    }

    @Test
    public void signedInUserIsRoutedByTheUri() throws Exception {
        // Signs in through the Session helper before routing.
        Session.signIn("ana.ruiz@example.com", "heart-2026");

        // Everything after the customweb prefix, a full http address, becomes the web url extra.
        Intent web = route("medpulse://customweb/http://localhost/pages/faq.html");
        assertEquals(WebActivity.class.getName(), target(web));
        assertEquals("http://localhost/pages/faq.html", web.getStringExtra("bundle_key_web_url"));

        // The flag is set to true before routing the slideshow uri, and routing it leaves the
        // stored flag false.
        SharedPreferenceProvider.get().save("slideshow_redirect_is_shown", true);
        Intent slideshow = route("medpulse://slideshow?contentURL=http%3A%2F%2Flocalhost%2Fslideshow%2Fheart-failure-drugs");
        assertEquals(HomeActivity.class.getName(), target(slideshow));
        assertTrue(slideshow.getBooleanExtra("redirect_push_medpulse", false));
        SlideShowPush push = slideshow.getParcelableExtra("slide_show_push_object");
        // The slideshow address is URL-decoded from the contentURL parameter and has the manifest
        // response type appended.
        assertEquals("http://localhost/slideshow/heart-failure-drugs?responsetype=manifest", push.contentUrl);
        assertFalse(SharedPreferenceProvider.get().get("slideshow_redirect_is_shown", true));

        // A push with no uri opens Home.
        assertEquals(HomeActivity.class.getName(), target(route(null)));
        // A uri of no known kind opens nothing; the handler only logs it.
        assertNull(route("medpulse://unknown/1"));
    }
}
