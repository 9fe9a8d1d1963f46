/*
 * Opens the debug settings from Home's drawer item 7, as a DebugActivity on a phone or as the
 * DebugFragment dialog on a large screen, and checks what its controls change. The tests cover the
 * feed, article and config environments in Constants.Config and whether they survive a restart,
 * the image and article caches, and the forced GDPR prompt. openDebug and restart are shared
 * helpers. backToLive runs after each test and puts the static configuration and the GDPR override
 * back, so later tests start from live addresses with no forced prompt.
 */
package com.raltelor.medpulse.Fragments;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.raltelor.medpulse.Activities.DebugActivity;
import com.raltelor.medpulse.Activities.HomeActivity;
import com.raltelor.medpulse.Activities.SplashActivity;
import com.beltenex.imagelibrary.util.ImageCache;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Session;
import com.raltelor.medpulse.Utils.Constants;
import com.welrafen.wbmddatacompliance.activities.AcceptActivity;
import com.welrafen.wbmddatacompliance.gdpr.GDPRState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static com.raltelor.medpulse.Session.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DebugFragmentTest {

    /**
     * Without this reset, the environments chosen here and the forced prompt would carry over to
     * the next test in the same JVM.
     */
    @After
    public void backToLive() {
        // Constants.Config and GDPRState live in statics, which outlast a test's application.
        Constants.Config.InitConfig();
        GDPRState.getInstance(RuntimeEnvironment.getApplication()).setForeceShowOverride(false);
    }

    /**
     * Signs in, waits for Home's tiles (and the condition), opens the drawer's Debug item and
     * returns the debug screen it opens.
     */
    private static DebugActivity openDebug(BooleanSupplier homeShown) throws Exception {
        // Home is waited on until exactly three subscription tiles are laid out, then on the
        // caller's condition, so the drawer click comes after Home's loading.
        HomeActivity home = Session.start(HomeActivity.class).get();
        idleUntil(() -> ((RecyclerView) home.findViewById(R.id.lvUserSubscriptions)).getChildCount() == 3);
        idleUntil(homeShown);
        RecyclerView drawer = home.findViewById(R.id.left_drawer);
        // Position 7 of the drawer adapter is the Debug item. Its view holder exists only once the
        // drawer has laid that row out.
        drawer.findViewHolderForAdapterPosition(7).itemView.performClick();
        Intent debug = shadowOf(home).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), debug.getComponent().getClassName());
        DebugActivity screen = Robolectric.buildActivity(DebugActivity.class, debug).setup().get();
        // Idling after setup lets the spinners lay out before a test makes its choice.
        idle();
        return screen;
    }

    /**
     * Lets the screens lay out; a spinner reports a choice after its next layout. (Robolectric's
     * setSelection(int) reports it at once without the chosen view, so the tests choose with
     * setSelection(int, boolean), as the spinner itself does.)
     */
    private static void idle() {
        // Advances the main looper clock by 100 ms and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the app as the launcher does and returns the activity the splash screen opens. */
    private static Intent restart() throws Exception {
        // A launcher intent with ACTION_MAIN and CATEGORY_LAUNCHER builds a fresh SplashActivity,
        // as a cold start does.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        AtomicReference<Intent> next = new AtomicReference<>();
        // getNextStartedActivity removes what it returns, so the reference keeps the first
        // non-null intent and later checks of the condition take no second one. The wait ends once
        // the splash screen has started something.
        idleUntil(() -> next.updateAndGet(i -> i != null ? i : shadowOf(splash).getNextStartedActivity()) != null);
        return next.get();
    }

    @Test
    public void chosenEnvironmentsChangeTheAddressesTheAppUsesAndSurviveARestart() throws Exception {
        DebugActivity debug = openDebug(() -> true);
        ((Spinner) debug.findViewById(R.id.feed_spinner)).setSelection(3, false);   // QA01
        ((Spinner) debug.findViewById(R.id.article_spinner)).setSelection(2, false);   // QA00
        idle();
        // Each spinner sets its own part: the feed URL takes qa01 and the content service URL
        // takes qa00. The config URL, left alone, ends with an empty env value.
        assertTrue(Constants.Config.getFeedUrl().endsWith("/feed?env=qa01"));
        assertTrue(Constants.CONTENT_SERVICE_URL.endsWith("&env=qa00"));
        assertTrue(Constants.Config.getConfigUrl().endsWith("/config?env="));

        // With the in-memory choices cleared, the qa01 and qa00 seen after the restart can only
        // come from what the debug screen saved.
        Constants.Config.setmFeedEnvironment("");   // a new process starts from live
        Constants.Config.setmArticleEnvironment("");
        assertEquals(HomeActivity.class.getName(), restart().getComponent().getClassName());
        assertTrue(Constants.Config.getFeedUrl().endsWith("/feed?env=qa01"));
        assertTrue(Constants.CONTENT_SERVICE_URL.endsWith("&env=qa00"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void tabletDebugDialogSwitchesTheConfigEnvironment() throws Exception {
        // At 800dp smallest width the same drawer item shows the DebugFragment as a dialog tagged
        // settings_7 inside Home instead of starting DebugActivity. Here the wait is only for at
        // least one tile.
        HomeActivity home = Session.start(HomeActivity.class).get();
        idleUntil(() -> ((RecyclerView) home.findViewById(R.id.lvUserSubscriptions)).getChildCount() > 0);
        RecyclerView drawer = home.findViewById(R.id.left_drawer);
        drawer.findViewHolderForAdapterPosition(7).itemView.performClick();
        idle();
        DebugFragment debug = (DebugFragment) home.getSupportFragmentManager().findFragmentByTag("settings_7");
        assertTrue(debug.getDialog().isShowing());
        ((Spinner) debug.getView().findViewById(R.id.config_spinner)).setSelection(4, false);   // QA02
        idle();
        assertTrue(Constants.Config.getConfigUrl().endsWith("/config?env=qa02"));
    }

    @Test
    public void clearingEmptiesTheImageAndArticleCaches() throws Exception {
        // The thumbnail folder of the application's image cache; its parameters live in a static
        // that the first test of the JVM made, so it is read from there.
        Field folder = ImageCache.ImageCacheParams.class.getDeclaredField("mDiskCacheDir");
        folder.setAccessible(true);
        File thumbs = (File) folder.get(RaltelorApplication.getImageCache());
        // Articles are cached in MedpulseCache under the app cache dir. The openDebug condition of
        // at least two thumbnails makes sure both folders hold files before anything is cleared.
        File articles = new File(RuntimeEnvironment.getApplication().getCacheDir(), "MedpulseCache");
        DebugActivity debug = openDebug(() -> thumbs.list() != null && thumbs.list().length >= 2);
        assertTrue(articles.list().length > 0);

        // Each folder is checked right after its click, so clearing must finish synchronously. The
        // article folder staying non-empty after the image clear shows each button clears only its
        // own folder.
        debug.findViewById(R.id.clearImageCache).performClick();
        assertEquals(0, thumbs.list().length);
        assertTrue(articles.list().length > 0);
        debug.findViewById(R.id.clearArticleCache).performClick();
        assertEquals(0, articles.list().length);
    }

    @Test
    public void forcedGdprPromptShowsOnTheNextStartUntilReset() throws Exception {
        DebugActivity debug = openDebug(() -> true);
        CompoundButton force = debug.findViewById(R.id.bttn_gdpr_force);
        // Turning the force switch on makes the next start open AcceptActivity instead of Home.
        force.performClick();
        assertEquals(AcceptActivity.class.getName(), restart().getComponent().getClassName());

        // Reset must uncheck the switch and leave consent not accepted, and the next start must
        // still go to Home, which shows the prompt here came from the forced override.
        debug.findViewById(R.id.reset_gdpr_button).performClick();
        assertFalse(force.isChecked());
        assertFalse(GDPRState.getInstance(debug).isAccepted());
        assertEquals(HomeActivity.class.getName(), restart().getComponent().getClassName());
    }
}
