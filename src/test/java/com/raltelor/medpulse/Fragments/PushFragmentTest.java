/*
 * Opens the notification preferences from Home's drawer item 1 and checks both forms. On a phone
 * Home starts PushActivity, whose rows are checked on tap and show the saved state when the screen
 * is built again. On a 600dp tablet Home shows a PushFragment dialog tagged settings_1 with the
 * same list. openPreferencesFromDrawer and row are shared by both tests.
 */
package com.raltelor.medpulse.Fragments;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.raltelor.medpulse.Activities.HomeActivity;
import com.raltelor.medpulse.Activities.PushActivity;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J35: drawer item 1 opens the notification preferences (PushActivity on phones, the PushFragment
 * dialog on tablets); the topics come from the configuration and a tap saves the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class PushFragmentTest {

    /** Signs in, starts Home as the splash screen does and clicks drawer item 1. */
    private static HomeActivity openPreferencesFromDrawer() throws Exception {
        // After sign-in, Home is built directly with FLAG_ACTIVITY_CLEAR_TOP. The wait for more
        // than one drawer child makes sure position 1 has a view holder to click.
        Session.signIn("ana.ruiz@example.com", "heart-2026");
        Application app = RuntimeEnvironment.getApplication();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
        RecyclerView drawer = home.findViewById(R.id.left_drawer);
        Session.idleUntil(() -> drawer.getChildCount() > 1);
        drawer.findViewHolderForAdapterPosition(1).itemView.performClick();
        return home;
    }

    /** The preference row with this title, once the list has loaded. */
    private static CheckedTextView row(View root, String title) throws Exception {
        // The one-element array carries the matching row out of the lambda. The wait repeats the
        // scan until the list has laid out a row with exactly this title, compared by content.
        ListView list = root.findViewById(R.id.pushList);
        CheckedTextView[] found = new CheckedTextView[1];
        Session.idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                CheckedTextView row = list.getChildAt(i).findViewById(R.id.checkedTextView);
                if (title.contentEquals(row.getText())) {
                    found[0] = row;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void phoneSavesTheTappedPreference() throws Exception {
        HomeActivity home = openPreferencesFromDrawer();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), intent.getComponent().getClassName());

        PushActivity push = Robolectric.buildActivity(PushActivity.class, intent).setup().get();
        CheckedTextView cardiology = row(push.getWindow().getDecorView(), "Cardiology alerts");
        // No check mark drawable means unchecked, and the tap must set one at once.
        assertNull(cardiology.getCheckMarkDrawable());
        cardiology.performClick();
        assertNotNull(cardiology.getCheckMarkDrawable());

        // Opened again, the screen shows the saved choice.
        PushActivity again = Robolectric.buildActivity(PushActivity.class, intent).setup().get();
        // The second screen is built from the same intent, so its state comes only from what the
        // tap saved. Oncology alerts was never tapped and must stay unchecked.
        assertNotNull(row(again.getWindow().getDecorView(), "Cardiology alerts").getCheckMarkDrawable());
        assertNull(row(again.getWindow().getDecorView(), "Oncology alerts").getCheckMarkDrawable());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsThePreferencesDialog() throws Exception {
        HomeActivity home = openPreferencesFromDrawer();
        // On a tablet no activity starts. The fragment is added later, so the test waits for its
        // tag and then reads the rows from the dialog's own window.
        Session.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("settings_1") != null);
        PushFragment dialog = (PushFragment) home.getSupportFragmentManager().findFragmentByTag("settings_1");
        assertTrue(dialog.getDialog().isShowing());
        assertNotNull(row(dialog.getDialog().getWindow().getDecorView(), "Oncology alerts"));
    }
}
