/*
 * Tests of SettingsActivity, which shows one page in its wvSettings WebView according to the
 * intent's page extra. A page is loaded from a file URL under FileUtils.getAppDirectoryPath() when
 * a downloaded copy exists; otherwise bundled HTML goes in through loadDataWithBaseURL. Without a
 * page the screen finishes. Pages are reached from drawer items, from settingsweb: links or from
 * explicit intents, and page builds a new activity for each intent checked.
 */
package com.raltelor.medpulse.Activities;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Session;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Privacy, Terms, About and Feedback pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        // On a device, creating a WebView makes CookieSyncManager.getInstance() usable.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Every call builds and sets up a new activity and returns its web view for checking.
     */
    static WebView page(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return settings.findViewById(R.id.wvSettings);
    }

    @Test
    public void drawerItemsOpenTheirPages() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        RecyclerView drawer = home.findViewById(R.id.left_drawer);
        String pages = FileUtils.getAppDirectoryPath();

        // Drawer position 4 is the about page and position 2 the privacy page.
        drawer.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent about = shadowOf(home).getNextStartedActivity();
        WebView web = page(about);
        assertEquals("file:///" + pages + "/about", shadowOf(web).getLastLoadedUrl());
        assertEquals(home.getString(R.string.settings_about), ((SettingsActivity) web.getContext()).getSupportActionBar().getTitle());

        drawer.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("file:///" + pages + "/privacy", shadowOf(page(shadowOf(home).getNextStartedActivity())).getLastLoadedUrl());

        // A settingsweb: link (the Terms link under comments) opens the Terms page.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("settingsweb:terms"));
        // resolveActivity checks that the manifest sends settingsweb: links to SettingsActivity;
        // setClass then lets Robolectric build that screen directly from the link.
        assertEquals(SettingsActivity.class.getName(), home.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertEquals("file:///" + pages + "/terms", shadowOf(page(link.setClass(home, SettingsActivity.class))).getLastLoadedUrl());
    }

    @Test
    public void closesWhenAskedForNoPage() {
        Intent none = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        // An intent without a page extra leaves the screen already finishing right after setup.
        assertTrue(Robolectric.buildActivity(SettingsActivity.class, none).setup().get().isFinishing());
    }

    @Test
    public void showsTheDownloadedCopyElseTheBundledPage() throws Exception {
        Intent feedback = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(Constants.BUNDLE_PAGE_URL, "feedback").putExtra(Constants.BUNDLE_PAGE_TITLE, "Feedback");
        File copy = new File(FileUtils.getAppDirectoryPath() + "/feedback");
        // Deleting the copy first makes the bundled case hold whatever earlier writes left behind;
        // deleting a missing file just returns false.
        copy.delete();

        WebView bundled = page(feedback);
        // No loaded URL shows the page did not come from a file; its HTML went in through
        // loadDataWithBaseURL.
        assertNull(shadowOf(bundled).getLastLoadedUrl());
        assertTrue(shadowOf(bundled).getLastLoadDataWithBaseURL().data.contains("We would like to hear what you think of Medpulse."));

        Files.write(copy.toPath(), "<html><body>Downloaded</body></html>".getBytes(StandardCharsets.UTF_8));
        // Once a copy exists, a new screen loads it from its file URL instead of the bundled HTML.
        assertEquals("file:///" + FileUtils.getAppDirectoryPath() + "/feedback", shadowOf(page(feedback)).getLastLoadedUrl());
    }
}
