/*
 * Checks what Appboy learns about the user. It waits for the Firebase token to be registered with
 * Appboy at start-up, then signs in and builds Home. The Appboy user's id and custom attributes
 * are then compared with the stored session token and the profile. Home is restarted once more to
 * see the push state it tags.
 */
package com.raltelor.medpulse.Appboy;

import android.app.Application;
import android.content.Intent;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.raltelor.medpulse.Activities.HomeActivity;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J34: the app registers its Firebase token with Appboy at start-up, and Home's start identifies
 * the signed-in user to Appboy and tags the audience attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTaggerTest {

    @Test
    public void signedInUserIsRegisteredAndTaggedWhenHomeStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same Appboy instance is kept so its current user can be read after Home starts.
        Appboy appboy = Appboy.getInstance(app);
        // Registration happens in the background after start-up, so the looper is idled until
        // Appboy's registration id equals the Firebase token.
        Session.idleUntil(() -> FirebaseInstanceId.getInstance().getToken().equals(appboy.getAppboyPushMessageRegistrationId()));

        Session.signIn("ana.ruiz@example.com", "heart-2026");
        // Home is built with CLEAR_TOP set, after the sign-in stored the session token and
        // profile.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup();
        AppboyUser user = appboy.getCurrentUser();
        String token = SharedPreferenceProvider.get().getDecrypted("token", "");
        assertFalse(token.isEmpty());
        // Appboy knows the user by the stored session token, which must be non-empty for the
        // comparison to mean anything.
        assertEquals(token, user.getUserId());
        // Country, state, profession and specialty come from the signed-in profile, written as the
        // values shown.
        assertEquals("us", user.getCustomUserAttribute("ct"));
        assertEquals("ny", user.getCustomUserAttribute("st"));
        assertEquals("Physician", user.getCustomUserAttribute("profid"));
        assertEquals("Cardiology", user.getCustomUserAttribute("spid"));

        // The push state tagged is the one the previous start saw: enabled once Home starts again.
        home.pause().stop().restart().start();
        // The push-state attribute reads enabled only after this second start.
        assertEquals("enabled", user.getCustomUserAttribute("raltelorPush"));
    }
}
