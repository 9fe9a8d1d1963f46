/*
 * Shows one web page in an embedded WebView, with a toolbar menu that can share the address or
 * open it in an outside browser. onCreate takes the address from the intent's data URI or from an
 * extra and turns it into an absolute http address. For the app's own hosts it also sets an app
 * user agent and copies stored session cookies into the WebView before anything loads. onResume
 * starts the first load and a tracking ping. The nested WebViewClient hides the loading view and
 * shows the title when a page finishes, and adds that title to the share intent built in
 * onCreateOptionsMenu.
 */
package com.raltelor.medpulse.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.CustomShareActivityProvider;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.logging.Trace;

import java.util.HashMap;
import java.util.Map;

public class CustomWebViewActivity extends BaseActivity {
	private String mOmniturePageName = "";
	private String mDestUrl = "";
	/**
	 * Non-null only when the activity is rebuilt from saved state; sendOmniturePing skips its ping
	 * on the first resume after a rebuild, then clears this field.
	 */
	private Bundle mSavedInstanceState;
	static final String TAG = CustomWebViewActivity.class.getSimpleName();
	TextView mTopTitle;
	/**
	 * Final address after normalization in onCreate; it is loaded, shown in the bottom bar, shared
	 * and opened in a browser, and never follows later in-page navigation.
	 */
	String url;
	String title;
	/**
	 * Created by setShareIntent; onPageFinished adds the page title to this same object as the
	 * subject.
	 */
	Intent shareIntent;
	private CustomShareActivityProvider mShareActionProvider;
	WebView mwvCustom;
	View mLoadingView;
	View mNoNetWorkView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_webview);
		
		mSavedInstanceState = savedInstanceState;

		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mwvCustom = (WebView) findViewById(R.id.wvCustom);
		mNoNetWorkView = findViewById(R.id.noNetworkView);
		mLoadingView = findViewById(R.id.loadingView);

		Intent intent = getIntent();
		Uri uri = intent.getData();	
		mDestUrl = intent.getStringExtra(Constants.BUNDLE_DEST_URL);
		mOmniturePageName = intent.getStringExtra(Constants.BUNDLE_OMNITURE_PAGENAME);
		if (uri == null) {
			url = intent.getStringExtra(Constants.BUNDLE_PAGE_URL);
		} else {
			String uriString = uri.toString();
			if (uriString.indexOf("twitterweb:") > -1) {
				// deal with the scheme stuff
				url = uri.toString().replace("twitterweb:", "");
				// Links from this scheme always report under a fixed page name, replacing any name
				// passed as an extra.
				mOmniturePageName = "twitter-article/view/";
			} else {
				url = uri.toString().replace("medpulseweb:", "");
			}
		}
		
		// PDF addresses are wrapped in a hosted document viewer page, with the original address
		// appended as is as the url parameter.
		if (url.endsWith(".pdf"))
		{
			url = "http://docs.google.com/viewer?embedded=true&url=" + url;
		}
		
		// A path with no scheme that does not already contain the configured domain gets that
		// domain prepended, e.g. "/news/1" becomes domain + "/news/1".
		if(!Extensions.IsNullOrEmpty(url) && 
           !(url.startsWith("http") || url.startsWith("https")) && 
           !url.contains(Constants.Config.getDomain())) {
			
			url = Constants.Config.getDomain() + url;
		}

		if(!Extensions.IsNullOrEmpty(url) && 
		   !(url.startsWith("http"))) {
			url = "http://" + url;
		}

		((TextView)findViewById(R.id.bottom_title)).setText(url);
		mTopTitle = (TextView) findViewById(R.id.top_title);

		boolean ownPage = false;
		if(!Extensions.IsNullOrEmpty(url)) {
            String host = Uri.parse(url).getHost();
            // Only the app's own site gets the JavaScript interface; links from comments and
            // other apps may name any page.
            ownPage = !com.beltenex.utils.Extensions.IsNullOrEmpty(host)
                    && host.equals(Uri.parse(Constants.Config.getDomain()).getHost());

            // Hosts containing either name fragment get the app user agent and session cookies
            // here, before onResume's first load, so the first request already carries them.
            if(!com.beltenex.utils.Extensions.IsNullOrEmpty(host)
                    && (host.contains("raltelor") || host.contains("medscapemedizin"))) {
                setCookiesForRaltelor(url);
            }
        }

		mwvCustom.getSettings().setJavaScriptEnabled(true);

		mwvCustom.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mwvCustom.getSettings().setUseWideViewPort(true);
		mwvCustom.getSettings().setLoadWithOverviewMode(true);
		mwvCustom.getSettings().setUseWideViewPort(true);
		mwvCustom.getSettings().setBuiltInZoomControls(true);
		mwvCustom.getSettings().setSupportZoom(true);
		mwvCustom.setWebViewClient(new CustomWebViewClient());
		// Together with overview mode and the wide viewport, this opens the page zoomed out to its
		// full width.
		mwvCustom.setInitialScale(1);

		mwvCustom.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		if (ownPage) {
			mwvCustom.addJavascriptInterface(this, "android");
		}
		// The retry button repeats the network check and load after an offline start.
		Button noNetworkBtn = (Button)findViewById(R.id.noNetworkBtn);
        noNetworkBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadWebView();
			}
        	
        });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The start page loads once; a later resume keeps the page the user went on to.
		if (mwvCustom.getUrl() == null) {
			loadWebView();
		}
		sendOmniturePing();
	}
	
	/**
	 * Sends a page view with the page name and, when present, the destination URL; it is skipped
	 * when no page name was given.
	 */
	private void sendOmniturePing(){
		if(mSavedInstanceState == null && !Extensions.IsNullOrEmpty(mOmniturePageName)){
			Map<String,String> linkMap = new HashMap<String,String>();
			if(!Extensions.IsNullOrEmpty(mDestUrl)){
	            linkMap.put("wapp.desurl", mDestUrl);
	        }
			linkMap.put("pageName", mOmniturePageName);
			OmnitureManager.get().trackPage(linkMap);
		}
		mSavedInstanceState = null;
	}
	
	/**
	 * With no network the offline view shows and the spinner hides; otherwise the offline view
	 * hides and the load starts, leaving the loading view up until a WebViewClient callback hides
	 * it.
	 */
	private void loadWebView(){
		
		if(!Utilities.isNetworkAvailable()){
			mNoNetWorkView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
		}
		else{
			mNoNetWorkView.setVisibility(View.GONE);
			mwvCustom.loadUrl(url);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		switch (item.getItemId()) {
		case R.id.menu_item_share:
			// Rebuilds the share intent from url; the new intent has no subject until the next
			// page finishes loading.
			setShareIntent();
			return true;
		case R.id.open_browser:
			// Opens the start address, not whatever page the user has navigated to.
			startActivity(new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(url)));
			return true;
		case android.R.id.home:
			onBackPressed();
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate menu resource file.
		getMenuInflater().inflate(R.menu.menu_custom_web, menu);

		// Locate MenuItem with ShareActionProvider
		MenuItem item = menu.findItem(R.id.menu_item_share);

		// Fetch and store ShareActionProvider
		mShareActionProvider = (CustomShareActivityProvider) MenuItemCompat.getActionProvider(item);

		// Called here because the provider exists only after the menu is inflated; before that,
		// setShareIntent does nothing.
		setShareIntent();
		
		return true;
	}
	
	public void setShareIntent() {
		if (mShareActionProvider != null) {
			// create an Intent that shares the page URL
			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);

			mShareActionProvider.setShareIntent(shareIntent);

		}
	}
	
	private class CustomWebViewClient extends  WebViewClient{
		
		/**
		 * Returning false lets the WebView load every link itself, so navigation stays in this
		 * activity.
		 */
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {		
			return false;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// On a load error the loading view is removed so the screen is not left on the
			// spinner.
			mLoadingView.setVisibility(View.GONE);
			mwvCustom.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			mTopTitle.setText("");
			mLoadingView.setVisibility(View.GONE);
			mwvCustom.setVisibility(View.VISIBLE);

			// The stored title feeds the share subject, e.g. a page titled "News" gives "Medpulse:
			// News".
			CustomWebViewActivity.this.title = view.getTitle();
			mTopTitle.setText(view.getTitle());

			if (shareIntent != null) {
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Medpulse: " + title);
			}
		}
	}

	/**
	 * Adds the app token to the WebView's existing user agent, then copies in the stored session
	 * cookies.
	 */
	private void setCookiesForRaltelor(String url) {
		String uaString = mwvCustom.getSettings().getUserAgentString();
		mwvCustom.getSettings().setUserAgentString(uaString + " medpulseapp/1.3.2");
		initCookies(url);
	}

	/**
	 * Reads the decrypted stored cookie text and sets every piece of it on each of two cookie
	 * domains, each with a matching domain attribute. It then syncs so the WebView has them before
	 * loading; any exception is logged and leaves the remaining cookies unset.
	 */
	private void initCookies(String inPageUrl) {
		CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		String sessionData = null;
		try {
			sessionData = SharedPreferenceProvider.get()
					.getDecrypted("pref_cookie", "");
			Uri uri = Uri.parse(inPageUrl);
			String  host = uri.getHost();
			host = uri.getHost();
			String[] appDomains = {"domain=raltelor.com;", "domain=raltelor.org;"};
			String[] cookieDomains = {"raltelor.com", "raltelor.org"};
			
			// For the two regional hosts, the stored cookie text is rewritten to the regional
			// domain and the first entry of both domain lists is switched, while the second domain
			// stays the same.
			if(host != null && host.contains("raltelor.fr")) {
				sessionData = sessionData.replaceAll("raltelor.com", "raltelor.fr");
				appDomains = new String[] {"domain=raltelor.fr;", "domain=raltelor.org;"};
				cookieDomains = new String[] {"raltelor.fr", "raltelor.org"};
			}else if(host.contains("medscapemedizin.de")){
				sessionData = sessionData.replaceAll(".raltelor.com", "medscapemedizin.de");
				appDomains = new String[] {"domain=medscapemedizin.de;", "domain=raltelor.org;"};
				cookieDomains = new String[] {"medscapemedizin.de", "raltelor.org"};
			}
			// Splitting on a semicolon and any following spaces turns "a=1; b=2" into "a=1" and
			// "b=2", each then set as "a=1; domain=...;" on every domain.
			String [] cookieStrings = sessionData.split(";\\s*");
			
			for(int j =0; j < cookieStrings.length; j++) 
			{	
				for(int i=0; i < cookieDomains.length; i++) {
					cookieManager.setCookie(cookieDomains[i], cookieStrings[j] + "; " + appDomains[i]);
				}
			}
			cookieSyncMngr.sync();

		} catch (Exception e) {
			Trace.e(TAG, "Error getting session cookie");
		}
	}
}
