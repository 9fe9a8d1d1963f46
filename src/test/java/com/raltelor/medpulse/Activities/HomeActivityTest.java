/*
 * Robolectric tests of the home screen on a phone and, with the TABLET qualifiers, on a tablet.
 * Each test starts the screen with Session.start and waits with idleUntil until the tile list
 * holds the expected number of rows. It then drives the screen by clicks, menu actions, Gestures
 * and drawer taps, and checks the tiles, fragments, started intents and popups. Several tests
 * close and start the screen again to check what lasts between launches, such as tile order and
 * the add hint. The helpers idleFor and popup let tests wait on the main looper and read the
 * latest popup.
 */
package com.raltelor.medpulse.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.beltenex.wbmdproffesionalauthentication.providers.AccountProvider;
import com.raltelor.medpulse.Fragments.FeedFragment;
import com.raltelor.medpulse.AppNetwork;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Session;

import android.os.Looper;

import com.beltenex.wbmdproffesionalauthentication.activities.LoginActivity;
import com.raltelor.medpulse.CustomViews.AddSubscriptionPopUp;
import com.raltelor.medpulse.Fragments.SubscriptionTabFragment;
import com.raltelor.medpulse.Providers.SubscriptionDataProvider;
import com.raltelor.medpulse.Utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import android.widget.PopupWindow;
import java.time.Duration;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.raltelor.medpulse.Session.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** A tablet in portrait, tall enough to show four tiles. */
    static final String TABLET = "sw800dp-w800dp-h1280dp";

    /** Titles of the tiles on screen, in order; the Add tile shows as "+". */
    static List<String> tiles(HomeActivity home) {
        // Only children attached to the RecyclerView are read, not the adapter's items, so the
        // result follows what is laid out at that moment.
        RecyclerView list = home.findViewById(R.id.lvUserSubscriptions);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvTitle);
            // A row without a tvTitle view is recorded as "+", which is how the Add tile is told
            // apart from subscription tiles.
            titles.add(title == null ? "+" : title.getText().toString());
        }
        return titles;
    }

    static void drawerItem(HomeActivity home, int position) {
        // The holder is looked up by adapter position, so the drawer row must already be laid out;
        // findViewHolderForAdapterPosition returns null for a row that is not, and the click then
        // throws NullPointerException.
        RecyclerView drawer = home.findViewById(R.id.left_drawer);
        drawer.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void phoneShowsSubscribedTilesInAGridWithTodaysHeadline() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        // Tiles fill in after start, so assertions wait for three rows to avoid reading a
        // half-filled list.
        idleUntil(() -> tiles(home).size() == 3);
        assertEquals(List.of("Today", "Cardiology", "+"), tiles(home));
        RecyclerView list = home.findViewById(R.id.lvUserSubscriptions);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        TextView headline = list.getChildAt(0).findViewById(R.id.tvFeed);
        // The headline text is set later than the tile itself, so it gets its own wait.
        idleUntil(() -> headline.getText().length() > 0);
        assertEquals("Statins after sixty: who benefits most", headline.getText().toString());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletShowsTilesInAListBesideTheFirstTopicsFeed() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        idleUntil(() -> tiles(home).size() == 3);
        assertEquals(List.of("Today", "Cardiology", "+"), tiles(home));
        RecyclerView list = home.findViewById(R.id.lvUserSubscriptions);
        // The same three tiles show on a tablet, but the layout manager is not a grid there.
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        FeedFragment feed = (FeedFragment) home.getSupportFragmentManager().findFragmentById(R.id.feed_frame);
        // The feed pane holds the first tile's subscription, identified in lower case while its
        // tile title is "Today".
        assertEquals("today", feed.getSubscriptionId());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRefreshItemSpinsUntilTheFeedsAndTilesAreReloaded() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        idleUntil(() -> tiles(home).size() == 3);
        android.support.v7.widget.Toolbar toolbar = home.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.action_refresh);
        // performIdentifierAction runs the menu handler as a tap on the item would. While the
        // reload runs, the item carries an action view and SearchingView is visible; both are
        // cleared when it ends.
        toolbar.getMenu().performIdentifierAction(R.id.action_refresh, 0);
        assertNotNull(refresh.getActionView());
        assertEquals(View.VISIBLE, home.findViewById(R.id.SearchingView).getVisibility());
        idleUntil(() -> refresh.getActionView() == null);
        assertEquals(View.GONE, home.findViewById(R.id.SearchingView).getVisibility());
        assertEquals(List.of("Today", "Cardiology", "+"), tiles(home));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRefreshItemStopsSpinningWhenTheFeedsCannotBeLoaded() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        idleUntil(() -> tiles(home).size() == 3);
        android.support.v7.widget.Toolbar toolbar = home.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.action_refresh);
        // The outage object is closed when the block ends, whatever the outcome, so the failing
        // network covers only this refresh.
        try (AppNetwork down = AppNetwork.down()) {
            toolbar.getMenu().performIdentifierAction(R.id.action_refresh, 0);
            assertNotNull(refresh.getActionView());
            idleUntil(() -> refresh.getActionView() == null);
            assertEquals(View.GONE, home.findViewById(R.id.SearchingView).getVisibility());
        }
    }

    @Test
    public void phonePullToRefreshReloadsTheTiles() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        idleUntil(() -> tiles(home).size() == 3);
        SwipeRefreshLayout pull = home.findViewById(R.id.feedRefresh);
        // pullDown moves the finger half the layout's height in ten 16 ms steps, enough for the
        // layout to start refreshing.
        Gestures.pullDown(pull);
        assertTrue(pull.isRefreshing());
        // The spinner's animation must be ended before the wait below can see the refresh finish.
        Gestures.endAnimations(pull);
        idleUntil(() -> !pull.isRefreshing());
        assertEquals(List.of("Today", "Cardiology", "+"), tiles(home));
    }

    @Test
    public void phoneReorderedTilesComeBackInTheirNewOrderOnTheNextStart() throws Exception {
        ActivityController<HomeActivity> controller = Session.start(HomeActivity.class);
        HomeActivity home = controller.get();
        idleUntil(() -> tiles(home).size() == 3);
        // A fourth subscription is saved behind the screen's back; the pause and resume that
        // follow make the screen read its subscriptions again.
        SubscriptionDataProvider.saveUserData("feed_oncology", "user_saved_subscription");
        controller.pause().resume();
        idleUntil(() -> tiles(home).size() == 4);
        assertEquals(List.of("Today", "Cardiology", "Oncology", "+"), tiles(home));
        RecyclerView list = home.findViewById(R.id.lvUserSubscriptions);
        // The Oncology tile is dragged onto Cardiology. The end point lies 1.25 times the distance
        // between the centres: with centres 200 px apart vertically, the finger moves 250 px, 50
        // px past Cardiology's centre.
        Gestures.longPressDrag(list, list.getChildAt(2), list.getChildAt(1));
        assertEquals(List.of("Today", "Oncology", "Cardiology", "+"), tiles(home));
        controller.pause().stop().destroy();

        // A fresh instance built from the same intent shows that the new order was stored, not
        // just kept in the old screen's adapter.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup().get();
        idleUntil(() -> tiles(again).size() == 4);
        assertEquals(List.of("Today", "Oncology", "Cardiology", "+"), tiles(again));
    }

    @Test
    public void phoneAddHintPointsAtTheAddTileOnTheSecondLaunch() throws Exception {
        ActivityController<HomeActivity> first = Session.start(HomeActivity.class);
        idleUntil(() -> tiles(first.get()).size() == 3);
        // A second of looper time gives the first launch the chance to show a popup; the null that
        // follows shows the hint is not offered then.
        idleFor(1000);
        assertNull(popup());
        first.pause().stop().destroy();

        HomeActivity home = Session.start(HomeActivity.class).get();
        idleUntil(() -> popup() != null);
        assertTrue(popup() instanceof AddSubscriptionPopUp);
        assertTrue(popup().isShowing());
        assertEquals(View.VISIBLE, home.getSemiTransparentView().getVisibility());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletAddHintPointsAtTheAddTileOnTheSecondLaunch() throws Exception {
        ActivityController<HomeActivity> first = Session.start(HomeActivity.class);
        idleUntil(() -> tiles(first.get()).size() == 3);
        first.pause().stop().destroy();

        HomeActivity home = Session.start(HomeActivity.class).get();
        idleUntil(() -> popup() != null && popup().isShowing());
        assertEquals(View.VISIBLE, home.getSemiTransparentView().getVisibility());
    }

    @Test
    public void phoneAddTileOpensTopicsWhereATapSubscribesAndHomeShowsIt() throws Exception {
        ActivityController<HomeActivity> controller = Session.start(HomeActivity.class);
        HomeActivity home = controller.get();
        idleUntil(() -> tiles(home).size() == 3);
        RecyclerView list = home.findViewById(R.id.lvUserSubscriptions);
        // Child 2 is the "+" Add tile, since tiles lists "Today", "Cardiology", "+".
        list.getChildAt(2).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        // Home is paused as it would be when the next activity opens, so that the resume further
        // down can refresh its tiles.
        controller.pause();

        ActivityController<SubscriptionActivity> topics = Robolectric.buildActivity(SubscriptionActivity.class, next).setup();
        idleFor(500);
        // The topic row is found by its upper-case label and clicked through its RecyclerView row.
        Gestures.clickRow(topics.get().getWindow().getDecorView(), "ONCOLOGY");
        topics.get().onBackPressed();
        topics.pause().stop().destroy();

        controller.resume();
        idleUntil(() -> tiles(home).size() == 4);
        assertEquals(List.of("Today", "Cardiology", "Oncology", "+"), tiles(home));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletAddTileOpensTopicsDialogWhereATapSubscribesAndHomeShowsIt() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        idleUntil(() -> tiles(home).size() == 3);
        RecyclerView list = home.findViewById(R.id.lvUserSubscriptions);
        list.getChildAt(2).performClick();
        idleFor(500);
        // On a tablet the Add tile opens a dialog fragment under this tag instead of starting
        // SubscriptionActivity.
        SubscriptionTabFragment dialog = (SubscriptionTabFragment) home.getSupportFragmentManager().findFragmentByTag("subscriptionadd");
        Gestures.clickRow(dialog.getDialog().getWindow().getDecorView(), "ONCOLOGY");
        dialog.getDialog().cancel();
        idleUntil(() -> tiles(home).size() == 4);
        assertEquals(List.of("Today", "Cardiology", "Oncology", "+"), tiles(home));
    }

    @Test
    public void phoneDrawerItemsOpenTheirScreens() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        idleUntil(() -> tiles(home).size() == 3);
        // Drawer position 4 starts SettingsActivity for the about page, and position 1 starts
        // PushActivity.
        drawerItem(home, 4);
        Intent about = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("about", about.getStringExtra(Constants.BUNDLE_PAGE_URL));
        drawerItem(home, 1);
        assertEquals(PushActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletDrawerHomeBringsBackTilesWhoseTapOpensTheirFeed() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        idleUntil(() -> tiles(home).size() == 3);
        drawerItem(home, 4);
        idleFor(300);
        // The fragment's tag ends with the drawer position tapped.
        SettingsWebFragment about = (SettingsWebFragment) home.getSupportFragmentManager().findFragmentByTag("settings_4");
        assertTrue(about.getDialog().isShowing());
        about.dismiss();
        // Position 0 brings the tiles back; the wait is repeated because they fill in again.
        drawerItem(home, 0);
        idleFor(300);
        idleUntil(() -> tiles(home).size() == 3);
        RecyclerView list = home.findViewById(R.id.lvUserSubscriptions);
        list.getChildAt(1).performClick();
        idleFor(300);
        FeedFragment feed = (FeedFragment) home.getSupportFragmentManager().findFragmentById(R.id.feed_frame);
        assertEquals("cardiology", feed.getSubscriptionId());
    }

    @Test
    public void drawerLogOutAsksThenSignsOutToTheSignInScreen() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        idleUntil(() -> tiles(home).size() == 3);
        // Position 6 asks for confirmation first; ShadowDialog hands back the dialog shown last.
        drawerItem(home, 6);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(home.isFinishing());
        assertFalse(AccountProvider.isUserLoggedIn(home));
        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

        // With the account now signed out, a new splash screen forwards to LoginActivity.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        idleFor(500);
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    static PopupWindow popup() {
        // Robolectric gives each test a fresh application, so only popups shown during the running
        // test are seen.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void idleFor(long millis) throws InterruptedException {
        // The loop runs in 50 ms steps, rounding up: idleFor(1000) makes 20 steps and about 400 ms
        // of real sleep, and idleFor(120) makes 3 steps, or 150 ms of looper time.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives other threads time to run between steps of looper time.
            Thread.sleep(20);
        }
    }
}
