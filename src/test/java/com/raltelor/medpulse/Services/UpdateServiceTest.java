/*
 * Runs UpdateService against the Backend server and checks two jobs the configuration drives. The
 * first downloads each legal page whose version differs from the one stored in
 * SharedPreferenceProvider into the app directory, then stores the new version. The second shows a
 * blocking update dialog on HomeActivity when the installed versionCode is below the minimum.
 * Helpers run the service synchronously, set the installed versionCode through Robolectric's
 * package manager, and fetch a page as the server serves it for comparison.
 */
package com.raltelor.medpulse.Services;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.TextView;

import com.raltelor.medpulse.Activities.HomeActivity;
import com.raltelor.medpulse.Backend;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.Session;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Legal-page downloads and the mandatory update, as UpdateService runs them from the configuration. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    @Before
    public void setUp() throws Exception {
        // The service's configuration and page requests need the server running before each test.
        Backend.start();
    }

    /** Runs the service as the system runs it for BaseStateReceiverActivity's startService. */
    static void runService() {
        // handleIntent runs the service's work on the test thread; results that reach the main
        // looper still have to be waited for with Session.idleUntil.
        Robolectric.buildIntentService(UpdateService.class, new Intent(RuntimeEnvironment.getApplication(), UpdateService.class))
                .create().handleIntent();
    }

    /** The installed app's versionCode (the manifest's is 1). */
    static void installedVersion(int versionCode) {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // This edits the PackageInfo the shadow package manager returns, so it must run before
        // runService for the service to see the new versionCode.
        info.versionCode = versionCode;
    }

    static String served(String path) throws Exception {
        // Reads the whole body from Constants.SERVER and decodes it as UTF-8, the same way the
        // saved files are read.
        try (InputStream in = new URL(Constants.SERVER + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void downloadsChangedLegalPagesIntoTheAppDirectory() throws Exception {
        // A stored faq version of 1 matches the configured one, so the faq must not be downloaded.
        SharedPreferenceProvider.get().save("faq", 1);
        runService();
        // Stored versions of 1 for terms and about show that both downloads have finished.
        Session.idleUntil(() -> SharedPreferenceProvider.get().get("terms", 0) == 1 && SharedPreferenceProvider.get().get("about", 0) == 1);

        String pages = FileUtils.getAppDirectoryPath();
        // Files are named by page key ("terms"), not by the served path ("/pages/termsofuse").
        assertEquals(served("/pages/termsofuse"), new String(Files.readAllBytes(new File(pages + "/terms").toPath()), StandardCharsets.UTF_8));
        assertEquals(served("/pages/about.html"), new String(Files.readAllBytes(new File(pages + "/about").toPath()), StandardCharsets.UTF_8));
        // The privacy page gets its version and its path key stored, and the terms header is
        // flagged hidden.
        assertEquals(1, SharedPreferenceProvider.get().get("privacy", 0));
        assertEquals("privacy", SharedPreferenceProvider.get().get("PrivacyPath", ""));
        assertTrue(SharedPreferenceProvider.get().get("HideTermsHeader", false));
        // The faq's version is the stored one: no download.
        assertTrue(!new File(pages + "/faq").exists());
    }

    @Test
    public void belowTheMinimumVersionHomeShowsTheBlockingUpdateDialog() throws Exception {
        ActivityController<HomeActivity> home = Session.start(HomeActivity.class);
        // The home screen is started first so the dialog has an activity to show on; version 0 is
        // below the minimum.
        installedVersion(0);
        runService();
        Session.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update required", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("A new version of Medpulse is available. Please update to go on.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // button1 is the dialog's positive button; its click opens a market URI for the app's own
        // package.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.raltelor.medpulse", shadowOf(home.get()).getNextStartedActivity().getDataString());

        // Back in the app, the dialog comes again.
        home.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void atTheMinimumVersionNothingIsAsked() throws Exception {
        ActivityController<HomeActivity> home = Session.start(HomeActivity.class);
        // The manifest's versionCode of 1 is used unchanged; waiting for the about download shows
        // the service has finished before the test asserts there is no dialog.
        runService();
        Session.idleUntil(() -> SharedPreferenceProvider.get().get("about", 0) == 1);
        home.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
