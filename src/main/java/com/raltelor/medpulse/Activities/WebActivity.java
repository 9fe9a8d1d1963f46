/*
 * Shows one web page inside a WebView, with the URL taken from the launching intent. onCreate tags
 * the WebView user agent, wires the retry button and copies stored cookies into the cookie store
 * for the page's domains. It then loads the page when a network is available, or shows the offline
 * view otherwise. After loading, taps on links leave the WebView for an external viewer, and some
 * page elements are stripped by script. When the page was opened from a push, back and up lead to
 * the home screen instead of the previous one.
 */
package com.raltelor.medpulse.Activities;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Utilities;

/**
 * Activity to show web pages for raltelor.
 */
public class WebActivity extends BaseActivity
{
    private static final String TAG = WebActivity.class.getSimpleName();
    private WebView mWebview;
    private ProgressBar mProgressBar;
    private View mErrorLayout;
    /**
     * Read from the intent's viewing_push extra, false when absent; it switches back and up
     * navigation to the home screen.
     */
    private boolean mIsPush;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        mWebview = (WebView) findViewById(R.id.activity_web_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mErrorLayout = findViewById(R.id.no_network_view);

        // The same URL is used for the cookie domains, the first load and every retry.
        final String url = getIntent().getStringExtra("bundle_key_web_url");
        mIsPush = getIntent().getBooleanExtra("viewing_push", false);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle("");
        }
        // Order matters: the user agent gets one suffix here and a second in
        // setCookiesForRaltelor, giving "<default> cmepulseapp/<version> medpulseapp/1.3.2".
        // Cookies are written before loadWebPage so the first request carries them, and the retry
        // button is wired before a first offline attempt can show it.
        setUpWebView();
        setUpErrorLayout(url);
        setCookiesForRaltelor(url);
        loadWebPage(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            // Up only gets custom handling when opened from a push; it then reuses onBackPressed
            // so both paths land on HomeActivity.
            if (mIsPush)
            {
                onBackPressed();
                return true;
            }
            return super.onOptionsItemSelected(item);
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        if (mIsPush)
        {
            // Starting HomeActivity and finishing this one means back from a push-opened page
            // always leads to the home screen rather than to whatever lies below in the stack.
            startActivity(new Intent(WebActivity.this, HomeActivity.class));
            finish();
        }
        else
        {
            super.onBackPressed();
        }

    }

    private void loadWebPage(final String url)
    {
        // Offline, only the error view is shown; the WebView keeps its current visibility and
        // content, and the retry button calls back here.
        if (Utilities.isNetworkAvailable())
        {
            if(mErrorLayout.getVisibility() != View.GONE)
            mErrorLayout.setVisibility(View.GONE);
            mWebview.setVisibility(View.VISIBLE);
            // The client is set before loadUrl so link interception and the finish handling apply
            // from the first page load.
            mWebview.setWebViewClient(new InsideWebViewClient());
            mWebview.loadUrl(url);
        }
        else
        {
            mErrorLayout.setVisibility(View.VISIBLE);
        }

    }

    private void setUpErrorLayout(final String url)
    {
        final Button noNetworkBtn = (Button) mErrorLayout.findViewById(R.id.noNetworkBtn);
        noNetworkBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hiding first means the view stays hidden if the network is now up, and
                // loadWebPage shows it again if it is still offline.
                mErrorLayout.setVisibility(View.GONE);
                loadWebPage(url);
            }
        });
    }

    private class InsideWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Open links in new browser
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            // Returning true tells the WebView not to load the URL itself, so it only ever
            // displays the initial URL while every followed link goes to whatever app handles
            // ACTION_VIEW.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            mProgressBar.setVisibility(View.GONE);
            // Each removal runs as a separate script, so a missing element only stops its own
            // call.
            view.loadUrl("javascript:document.getElementById('header').remove();");
            view.loadUrl("javascript:document.getElementById('ads-pos-1004').remove();");
            view.loadUrl("javascript:document.getElementById('footer').remove();");
        }
    }

    private void setUpWebView()
    {
        String useragentWV = mWebview.getSettings ().getUserAgentString ();
        // Fallback used when the package lookup throws, giving the suffix cmepulseapp/1.0.
        String version = "1.0";
        try {
            // The ComponentName only supplies this app's package name for the versionName lookup.
            ComponentName comp = new ComponentName(getApplicationContext(), WebActivity.class);
            version = getApplicationContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Appends to whatever agent the WebView already reports, so calling this twice would add
        // the suffix twice.
        useragentWV += " cmepulseapp/" + version;
        mWebview.getSettings ().setUserAgentString (useragentWV);
        mWebview.getSettings().setJavaScriptEnabled(true);
    }

    private void setCookiesForRaltelor(String url)
    {
        String useragentWV = mWebview.getSettings ().getUserAgentString ();
        useragentWV += " medpulseapp/1.3.2";
        mWebview.getSettings().setUserAgentString(useragentWV);
        initCookies(url);
    }

    private void initCookies(String endPoint)
    {
        // Synchronize cookies
        final CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        final CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager is a process-wide singleton, so this setting applies to every WebView in
        // the app.
        cookieManager.setAcceptCookie(true);

        try
        {
            String decryptedCookie = SharedPreferenceProvider.get().getDecrypted("pref_cookie","");

            Uri uri = Uri.parse(endPoint);
            uri.getHost();
            String domainName = uri.getHost();
            // Parallel arrays: entry j of mapDomains is the domain attribute appended for host
            // normalDomains[j], so both must keep the same length and order.
            String []mapDomains = {"domain=raltelor.com;","domain=raltelor.org;"};
            String []normalDomains = {"raltelor.com","raltelor.org"};

            // Hosts matching one of the two alternate sites get their own domain pair, and the
            // domain names inside the cookie text are rewritten to match; any other host keeps the
            // defaults.
            if(domainName!=null && domainName.contains("raltelor.fr"))
            {
                decryptedCookie=decryptedCookie.replaceAll("raltelor.com","raltelor.fr");
                mapDomains = new String[] {"domain=raltelor.fr;","domain=raltelor.org;"};
                normalDomains  = new String[] {"raltelor.fr","raltelor.org"};

            }
            else if(domainName.contains("medscapemedizin.de"))
            {
                decryptedCookie = decryptedCookie.replaceAll(".raltelor.com","medscapemedizin.de");
                mapDomains = new String []{"domain=medscapemedizin.de;","domain=raltelor.org;"};
                normalDomains = new String[] {"medscapemedizin.de","raltelor.org"};
            }

            // Splits the header into name=value pairs. For example, "a=1; b=2" gives [a=1, b=2],
            // which with two domains makes four setCookie calls, each with the pair followed by a
            // domain attribute.
            String [] cookieList = decryptedCookie.split(";\\s*");

            for(int i=0; i < cookieList.length; i++)
            {
                for(int j=0; j < normalDomains.length; j++)
                    cookieManager.setCookie(normalDomains[j], cookieList[i] + "; " + mapDomains[j]);
            }
            // Flushes the stored cookies so the first page request can carry them. An exception
            // earlier in the try skips the remaining writes and this sync.
            cookieSyncManager.sync();
        }
        catch (Exception ex)
        {
        }
    }
}
