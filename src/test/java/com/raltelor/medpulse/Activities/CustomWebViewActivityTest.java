/*
 * Tests CustomWebViewActivity for links of its two schemes, and WebActivity for web pages opened
 * from a push. open() resolves a link through the package manager and asserts it reaches
 * CustomWebViewActivity, then builds that activity on the same intent. The tests check the address
 * the WebView loads for server pages, outside pages, relative paths and PDFs, that only server
 * pages get the "android" JavaScript interface, the open-in-browser item, that pause and resume
 * keep the page, and where back leads from a push page.
 */
package com.raltelor.medpulse.Activities;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The in-app web viewers: links of the medpulseweb: and twitterweb: schemes, and push web pages. */
@RunWith(RobolectricTestRunner.class)
public class CustomWebViewActivityTest {

    @Before
    public void setUp() {
        // On a device, creating a WebView makes CookieSyncManager.getInstance() usable.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
    }

    /** Opens a link the way the system does: resolves the app's activity for it, then starts it. */
    static CustomWebViewActivity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The lookup uses the app's manifest filters, so a scheme not declared there fails here
        // and not at launch.
        String activity = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(CustomWebViewActivity.class.getName(), activity);
        // setClass makes the intent explicit for Robolectric while the link stays as its data.
        return Robolectric.buildActivity(CustomWebViewActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), CustomWebViewActivity.class)).setup().get();
    }

    @Test
    public void opensLinksOfItsSchemesAndSharesThePage() {
        CustomWebViewActivity reference = open("medpulseweb:" + Constants.SERVER + "/pages/about.html");
        // The scheme prefix is stripped, and the rest is loaded as the address.
        assertEquals(Constants.SERVER + "/pages/about.html", shadowOf((WebView) reference.findViewById(R.id.wvCustom)).getLastLoadedUrl());
        // The bottom bar shows the loaded address.
        assertEquals(Constants.SERVER + "/pages/about.html", ((TextView) reference.findViewById(R.id.bottom_title)).getText().toString());

        assertNotNull(shadowOf((WebView) reference.findViewById(R.id.wvCustom)).getJavascriptInterface("android"));
        // A link in a comment may name any site: its page gets no JavaScript interface.
        CustomWebViewActivity other = open("medpulseweb:http://example.org/dosing.html");
        assertEquals("http://example.org/dosing.html", shadowOf((WebView) other.findViewById(R.id.wvCustom)).getLastLoadedUrl());
        assertNull(shadowOf((WebView) other.findViewById(R.id.wvCustom)).getJavascriptInterface("android"));

        CustomWebViewActivity relative = open("twitterweb:/viewarticle/900101");
        // A path after twitterweb: gets Constants.SERVER put in front of it.
        assertEquals(Constants.SERVER + "/viewarticle/900101", shadowOf((WebView) relative.findViewById(R.id.wvCustom)).getLastLoadedUrl());

        CustomWebViewActivity pdf = open("medpulseweb:" + Constants.SERVER + "/pages/guide.pdf");
        // A .pdf address is not loaded directly but passed as the url parameter of the embedded
        // docs.google.com viewer.
        assertEquals("http://docs.google.com/viewer?embedded=true&url=" + Constants.SERVER + "/pages/guide.pdf",
                shadowOf((WebView) pdf.findViewById(R.id.wvCustom)).getLastLoadedUrl());

        shadowOf(reference).clickMenuItem(R.id.open_browser);
        Intent browser = shadowOf(reference).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the page's plain address, without the medpulseweb: prefix.
        assertEquals(Constants.SERVER + "/pages/about.html", browser.getDataString());
    }

    @Test
    public void comingBackKeepsThePageTheUserWentOnTo() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("medpulseweb:" + Constants.SERVER + "/pages/about.html"))
                .setClass(RuntimeEnvironment.getApplication(), CustomWebViewActivity.class);
        ActivityController<CustomWebViewActivity> controller = Robolectric.buildActivity(CustomWebViewActivity.class, link).setup();
        WebView web = controller.get().findViewById(R.id.wvCustom);
        // Navigates away from the opening link, as a user following a link would.
        web.loadUrl(Constants.SERVER + "/pages/faq.html");
        controller.pause().resume();
        // Pausing and resuming must not load the opening link again.
        assertEquals(Constants.SERVER + "/pages/faq.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void webActivityOpensThePageOfAPush() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("bundle_key_web_url", Constants.SERVER + "/pages/faq.html").putExtra("viewing_push", true);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, push).setup().get();
        assertEquals(Constants.SERVER + "/pages/faq.html", shadowOf((WebView) web.findViewById(R.id.activity_web_view)).getLastLoadedUrl());

        web.onBackPressed();
        // Back from a push page starts HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }
}
