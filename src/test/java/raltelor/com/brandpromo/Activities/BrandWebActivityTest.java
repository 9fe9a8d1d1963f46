/*
 * Opens the brand web browser under Robolectric and checks what it loads and how its WebViewClient
 * answers shouldOverrideUrlLoading. Three kinds of link are covered: same-server pages, which the
 * WebView loads itself; system links (tel, geo, mailto), which go out as VIEW intents; and PDFs.
 * The tests also cover an offline connection. The open helper supplies the usual extras, and
 * dialogMessage reads the text of the most recent AlertDialog.
 */
package raltelor.com.brandpromo.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.raltelor.medpulse.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import raltelor.com.brandpromo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J42: the brand web browser shows a brand link, hands phone, map and mail links to the system
 * (and stays when no app takes them), refuses PDFs and tells an offline user so.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandWebActivityTest {

    /**
     * Builds LinkBrowserPortraitActivity with url, contentType and orientationLock extras. setup()
     * runs it through create, start and resume, and it is returned as a BrandWebActivity, which it
     * extends.
     */
    private static BrandWebActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkBrowserPortraitActivity.class)
                .putExtra("url", url).putExtra("contentType", "promo").putExtra("orientationLock", "portrait");
        return Robolectric.buildActivity(LinkBrowserPortraitActivity.class, intent).setup().get();
    }

    private static String dialogMessage() {
        // Returns the latest dialog Robolectric recorded. If none was shown, the findViewById call
        // throws.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsTheBrandLinkAndHandsSystemLinksOver() {
        String page = Constants.SERVER + "/pages/about.html";
        BrandWebActivity browser = open(page);
        WebView web = browser.findViewById(R.id.articleWebView);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // False means the WebView loads the same-server page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, Constants.SERVER + "/pages/faq.html"));
        for (String link : new String[]{"tel:+15550100", "geo:40.7,-74.0", "mailto:info@example.com"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            // getNextStartedActivity takes started intents in order, so each loop pass sees the
            // intent for its own link.
            Intent handed = shadowOf(browser).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, handed.getAction());
            assertEquals(link, handed.getDataString());
        }
    }

    @Test
    public void aSystemLinkNoAppTakesLeavesThePageAsItIs() {
        // With checkActivities(true), starting an activity that nothing resolves throws. The
        // browser must still return true and stay open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        BrandWebActivity browser = open(Constants.SERVER + "/pages/about.html");
        WebView web = browser.findViewById(R.id.articleWebView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+15550100"));
        assertFalse(browser.isFinishing());
    }

    @Test
    public void opensWithoutExtrasAndLoadsNothing() {
        // With no extras, the browser must open without a crash and load nothing.
        BrandWebActivity browser = Robolectric.buildActivity(BrandWebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BrandWebActivity.class)).setup().get();
        assertNull(shadowOf((WebView) browser.findViewById(R.id.articleWebView)).getLastLoadedUrl());
    }

    @Test
    public void refusesPdfsAndWarnsWhenOffline() {
        BrandWebActivity browser = open(Constants.SERVER + "/pages/label.pdf");
        WebView web = browser.findViewById(R.id.articleWebView);
        // A .pdf address is never loaded. A dialog explains why.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals("PDF viewing is not supported", dialogMessage());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline. Even an ordinary page is then overridden, and the
        // network error string is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Constants.SERVER + "/pages/faq.html"));
        assertEquals(browser.getString(R.string.alert_dialog_rss_article_network_connection_error_message), dialogMessage());
    }
}
