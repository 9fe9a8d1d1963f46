/*
 * Drives the app from its launcher entry through start-up against the local back end, using
 * Robolectric activities that each test builds with start() and then follows with next() or
 * idleUntil(). Both helpers drain the main looper and sleep in rounds until a started intent or a
 * condition appears, and they fail after ten seconds. Before each test the back end is started and
 * forgetProcessState() drops the in-memory user, personas and consent instance. A second launch()
 * after that call therefore behaves like a cold start that keeps only the stored preferences and
 * keychain. After each test the country property is cleared and every recorded activity is torn
 * down.
 */
package com.raltelor.medpulse.Activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltenex.wbmdproffesionalauthentication.activities.LandingActivity;
import com.beltenex.wbmdproffesionalauthentication.activities.LoginActivity;
import com.beltenex.wbmdproffesionalauthentication.keychain.KeychainManager;
import com.beltenex.wbmdproffesionalauthentication.providers.AccountProvider;
import com.raltelor.medpulse.Backend;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.RaltelorApplication;
import com.welrafen.wbmddatacompliance.activities.AcceptActivity;
import com.welrafen.wbmddatacompliance.gdpr.GDPRState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (J01), the consent gate (J02), sign-in (J03) and the returning user (J04), each from
 * the MAIN/LAUNCHER intent against the back-end replacement (stubs/server, users.json).
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Credentials the back end accepts, as the sign-in test shows. The wrong-password test reuses
     * the user name with a different password.
     */
    private static final String USER = "ana.ruiz@example.com";
    private static final String PASSWORD = "heart-2026";
    /** guid 1000001 of users.json; the app keeps it multiplied by 27. */
    private static final String USER_ID = "27000027";

    /**
     * The Robolectric application of this sandbox. The first test checks that the manifest made it
     * the app's own Application subclass.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller that start() built, so each activity can be taken through pause, stop
     * and destroy. Only forgetProcessState() clears the list.
     */
    private final List<ActivityController<?>> mStarted = new ArrayList<>();

    /**
     * Runs before each test. The back end must be listening before any launch sends requests, and
     * the in-memory state is reset so every test begins with no user in memory.
     */
    @Before
    public void newProcess() throws Exception {
        Backend.start();
        forgetProcessState();
    }

    @After
    public void closeScreens() {
        // Only the EU test sets this property, and it lives on in the JVM. Clearing it keeps later
        // tests from seeing that test's visitor country.
        System.clearProperty("backend.geo.country");
        for (ActivityController<?> controller : mStarted) {
            // Destroy is reached through pause and stop, in the order an activity's lifecycle
            // takes.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void launcherStartsSplashScreenWhichGoesOnToSignIn() throws Exception {
        assertTrue(mApp instanceof RaltelorApplication);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        // Asks the package manager which activity answers MAIN/LAUNCHER for this package. get(0)
        // requires at least one match, otherwise it throws.
        ResolveInfo launcher = mApp.getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(SplashActivity.class.getName(), launcher.activityInfo.name);

        SplashActivity splash = launch();
        // shows() walks the splash window's view tree for a visible TextView with the app name.
        // With nobody signed in, the splash then starts the landing screen.
        assertTrue(shows(splash.getWindow().getDecorView(), mApp.getString(R.string.app_name)));
        assertEquals(LandingActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void euVisitorAcceptsTheDataTermsAndStartUpGoesOn() throws Exception {
        // The country code tells the back end the visitor is in the EU, so the splash starts the
        // consent screen instead of the landing screen.
        System.setProperty("backend.geo.country", "DE");
        SplashActivity splash = launch();
        Intent prompt = next(splash);
        assertEquals(AcceptActivity.class.getName(), prompt.getComponent().getClassName());

        // The consent screen is built on its own from the intent the splash started, and Accept is
        // clicked there. The splash is still running, so the second next(splash) waits for the
        // intent it starts once consent is given.
        start(AcceptActivity.class, prompt).findViewById(R.id.gdpr_accept_button).performClick();
        assertEquals(LandingActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void userSignsInAndTheFirstRunScreenOpensWithTheProfileStored() throws Exception {
        SplashActivity splash = launch();
        logIn(splash, USER, PASSWORD);
        // logIn() already consumed the landing intent, so this next() yields what the splash
        // starts after the sign-in completes.
        Intent nextScreen = next(splash);

        assertEquals(PushActivity.class.getName(), nextScreen.getComponent().getClassName());
        // A first run goes to the push screen with this extra set. Then come the profile fields,
        // which SharedPreferenceProvider stores encrypted and which are read back decrypted.
        assertTrue(nextScreen.getBooleanExtra("select_home_page_id", false));
        assertEquals(USER_ID, RaltelorApplication.get().getLoggedInUserId());
        assertEquals("Cardiology", SharedPreferenceProvider.get().getDecrypted("userSpecialtyString", ""));
        assertEquals("cardio-us-physician", SharedPreferenceProvider.get().getDecrypted("targetLists", ""));
        assertTrue(SharedPreferenceProvider.get().getDecrypted("pref_cookie", "").startsWith("medpulse_session="));
        assertEquals("Dr. Ana Ruiz", RaltelorApplication.get().getLiveFyrePersonas().get(0).displayName);
    }

    @Test
    public void wrongPasswordShowsTheLibrarysError() throws Exception {
        SplashActivity splash = launch();
        LoginActivity login = logIn(splash, USER, "not-her-password");
        // The error dialog appears only after the back end answers, so the looper is idled until
        // the fragment is added under its tag.
        idleUntil(() -> login.getSupportFragmentManager().findFragmentByTag("auth_error") != null);

        DialogFragment error = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("auth_error");
        TextView message = error.getDialog().findViewById(android.R.id.message);
        assertEquals("Username or password are invalid", message.getText().toString());
        assertFalse(AccountProvider.isUserLoggedIn(mApp));
        // The landing intent was consumed inside logIn(), so a null here means the splash started
        // nothing after the failed sign-in.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void returningUserGoesStraightHomeAndTheSessionIsRenewed() throws Exception {
        SplashActivity first = launch();
        logIn(first, USER, PASSWORD);
        next(first);
        // The token of the first session is kept so it can be compared after the simulated
        // restart.
        String token = SharedPreferenceProvider.get().getDecrypted("token", "");
        forgetProcessState();

        Intent home = next(launch());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // A different token after the cold launch shows that start-up asked for a new session and
        // did not reuse the stored one.
        assertNotEquals(token, SharedPreferenceProvider.get().getDecrypted("token", ""));
        assertEquals(USER_ID, RaltelorApplication.get().getLoggedInUserId());
    }

    @Test
    public void afterAColdStartOfflineTheUserIdIsStillThere() throws Exception {
        SplashActivity first = launch();
        logIn(first, USER, PASSWORD);
        next(first);
        forgetProcessState();
        // With the active network set to null, the connectivity shadow reports no connection for
        // the second launch.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertEquals(HomeActivity.class.getName(), next(launch()).getComponent().getClassName());
        // setUser(null) cleared the in-memory user, yet the id is still found after an offline
        // launch.
        assertEquals(USER_ID, RaltelorApplication.get().getLoggedInUserId());
    }

    @Test
    public void sessionTheServiceRefusesLogsTheUserOut() throws Exception {
        // A session stored by an earlier sign-in that the service no longer knows (it keeps them in memory).
        KeychainManager.saveToKeychain(mApp, "auth_session_token", "session-the-service-dropped");

        // The splash restarts itself with the go-to-login extra and the user signed out. A splash
        // built from that intent then goes straight to the sign-in form.
        Intent afterLogout = next(launch());
        assertEquals(SplashActivity.class.getName(), afterLogout.getComponent().getClassName());
        assertTrue(afterLogout.getBooleanExtra("com.raltelor.cme.android.EXTRA_GO_TO_LOGIN", false));
        assertFalse(AccountProvider.isUserLoggedIn(mApp));
        assertEquals(LoginActivity.class.getName(), next(start(SplashActivity.class, afterLogout)).getComponent().getClassName());
    }

    /** What lives in memory only is gone in a new process; the preferences stay. */
    private void forgetProcessState() throws Exception {
        for (ActivityController<?> controller : mStarted) {
            controller.pause().stop().destroy();
        }
        mStarted.clear();
        // The user and the personas are held only in memory, so a new process would start without
        // them.
        RaltelorApplication.get().setUser(null);
        RaltelorApplication.get().setLiveFyrePersonas(null);
        // GDPRState keeps its instance in the private static field sInstance. Setting it to null
        // through reflection drops the cached consent state between launches, so the field name
        // must match that class.
        Field consent = GDPRState.class.getDeclaredField("sInstance");
        consent.setAccessible(true);
        consent.set(null, null);
    }

    private SplashActivity launch() {
        // Builds the same action and category as the launcher but names the class directly, so no
        // intent resolution is needed.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mApp, SplashActivity.class);
        return start(SplashActivity.class, launch);
    }

    /** From the splash screen: the landing screen's Log In, then the form typed in and sent. */
    private LoginActivity logIn(SplashActivity splash, String user, String password) throws Exception {
        // Each screen is built from the intent its predecessor started. The first next(splash)
        // therefore expects the landing screen, which only appears when no one is signed in.
        LandingActivity landing = start(LandingActivity.class, next(splash));
        landing.findViewById(R.id.auth_landing_sign_in).performClick();
        LoginActivity login = start(LoginActivity.class, next(landing));
        ((TextView) login.findViewById(R.id.auth_login_username)).setText(user);
        ((TextView) login.findViewById(R.id.auth_login_password)).setText(password);
        // Returns right after the click without waiting for the answer. Callers wait with next()
        // or idleUntil().
        login.findViewById(R.id.auth_login_submit).performClick();
        return login;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is recorded
        // so the activity can be torn down later.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mStarted.add(controller);
        return controller.get();
    }

    /** The intent of the next activity the given one starts, once network answers and broadcasts arrived. */
    private static Intent next(Activity activity) throws Exception {
        // A one-element array lets the lambda store the intent it found. getNextStartedActivity()
        // removes the intent it returns, so each call yields the following start.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void idleUntil(BooleanSupplier condition) throws Exception {
        // The deadline uses wall-clock time. Each round idles the main looper, then sleeps 50 ms
        // so that answers from the network threads can arrive, giving about 200 rounds before the
        // "timed out" assertion fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static boolean shows(View view, String text) {
        // Only a shown TextView matches, so a label inside a hidden parent does not count.
        // contentEquals compares the text as a CharSequence, so styled text with the same
        // characters also matches.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Searches depth first and stops at the first matching child. A view that is neither a
        // matching TextView nor a group ends up at false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
