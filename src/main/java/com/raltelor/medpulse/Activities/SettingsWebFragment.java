/*
 * Shows a settings page in a WebView, either embedded or as a dialog, and picks its source from
 * the arguments bundle. onActivityCreated reads the title, URL and hide-header flag. It then loads
 * a copy from the app directory, a bundled raw resource, or a remote URL after copying stored
 * cookies into the WebView cookie store. The inner client hands each navigation the page starts to
 * an external ACTION_VIEW activity. Once a page finishes, the client hides the loading view and
 * can strip header, ad and footer elements with JavaScript. onCreateDialog reads the same title
 * argument for the dialog title.
 */
package com.raltelor.medpulse.Activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltelor.medpulse.Fragments.BaseDialogFragment;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Creates settings fragment with web view to display content
 */
@SuppressLint("SetJavaScriptEnabled")
public class SettingsWebFragment extends BaseDialogFragment {

	WebView mWvSettings;
	String mPageTitle;
    /**
     * Set from the arguments and read in onPageFinished to decide whether page elements are
     * removed.
     */
    boolean mHideHeader = false;
	/**
	 * Root view kept from onCreateView so that onActivityCreated and the web client can find child
	 * views in it.
	 */
	View mView;

	/**
	 * The arguments are read later, in onActivityCreated and onCreateDialog, under the Constants
	 * bundle keys for title, URL and hide-header flag.
	 */
	public static SettingsWebFragment newInstance(Bundle args) {
		SettingsWebFragment webFragment = new SettingsWebFragment();
		webFragment.setArguments(args);
		return webFragment;
	}

	/**
	 * Inflate the view for this fragment.
	 */
	@Override
	@Nullable
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.activity_settings_web, container, false);
		return mView;

	}

	/**
	 * Get the webview widget and load data into it.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mWvSettings = (WebView) mView.findViewById(R.id.wvSettings);
		WebSettings ws = mWvSettings.getSettings();
		// JavaScript must be on for the element-removal scripts that onPageFinished runs.
		ws.setJavaScriptEnabled(true);
		mWvSettings.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// The client is installed before any load so that navigations and page-finished events go
		// through InsideWebViewClient.
		mWvSettings.setWebViewClient(new InsideWebViewClient());

		//Get screen title and url
		Bundle b = getArguments();
		if (b != null) {
			String urlToLoad;
			mPageTitle = b.getString(Constants.BUNDLE_PAGE_TITLE);
			urlToLoad = b.getString(Constants.BUNDLE_PAGE_URL);
            mHideHeader = b.getBoolean(Constants.BUNDLE_HIDE_HEADER);

			// The cast assumes that on phones the host is an AppCompatActivity with a support
			// action bar to carry the title.
			if (getResources().getBoolean(R.bool.isPhone)) {
				AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
				parentActivity.getSupportActionBar().setTitle(mPageTitle);
			}
			// The loading view stays visible until onPageFinished hides it; the null check allows
			// layouts without one.
			final View loadingView = mView.findViewById(R.id.loadingView);
			if (loadingView != null)
				loadingView.setVisibility(View.VISIBLE);

			String deviceLocale = RaltelorApplication.get().getLocale();
			// Only the en_us locale chooses between local and remote sources; every other locale
			// loads the URL as a file under the app directory.
			if (deviceLocale.equalsIgnoreCase("en_us")) {
				if (!Extensions.IsNullOrEmpty(urlToLoad)) {

					// Example: "faq" maps to R.raw.faq and is served locally, while a full web
					// address maps to -1 and is loaded remotely with cookies.
					int resource = getResourceId(urlToLoad);
					if (resource != -1) {
						File file = new File(FileUtils.getAppDirectoryPath() + "/" + urlToLoad);
						if (file.exists()) {
							mWvSettings.loadUrl("file:///" + FileUtils.getAppDirectoryPath() + "/" + urlToLoad);
						} else {
							String data = readRawTextFile(getActivity(), resource);
							// The base URL is the same file path, so relative links in the raw
							// HTML resolve against the app directory as if the file existed.
							mWvSettings.loadDataWithBaseURL("file:///" + FileUtils.getAppDirectoryPath() + "/" + urlToLoad, data, "text/html", "UTF-8", null);
						}
					} else {
						//Give the WebView the cookie
						initCookies(urlToLoad);
						// Cookies are set above before this call so that the first request already
						// carries them.
						mWvSettings.loadUrl(urlToLoad);
					}
				}
			} else {
				mWvSettings.loadUrl("file:///" + FileUtils.getAppDirectoryPath() + "/" + urlToLoad);
			}
		}
	}

	/**
	 * Sets the cookie to display the
	 * appropreate content in the web view.
	 */
	private void initCookies(String urlToLoad) {
		// Splits the stored cookie string into separate cookies and sets each one for two sites.
		// The first site entry is retargeted when the URL host matches one of the two other
		// domains checked below.
		CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		String COOKIE_RALTELOR_DOMAIN = "raltelor.com";
		String PARA_RALTELOR_DOMAIN = ".raltelor.com";

		try {
			String baseCookie;
			String key = "pref_cookie";
			SharedPreferenceProvider preferences = SharedPreferenceProvider.get();
			String defaultValue = "";
			baseCookie = preferences.getDecrypted(key, defaultValue);		

			Uri u = Uri.parse(urlToLoad);
			u.getHost();
			String openUrlDomain = u.getHost();
			String org = "raltelor.org";
			String[] domain = {"domain=raltelor.com;", "domain=" + org +";"};
			String[] website = {COOKIE_RALTELOR_DOMAIN, org};

			// For these hosts, the matching text in the stored cookie and the first domain and
			// site entries are rewritten; the second entry stays unchanged.
			if ( (openUrlDomain != null) && (openUrlDomain.contains("raltelor.fr")) ) {
				baseCookie = baseCookie.replaceAll(COOKIE_RALTELOR_DOMAIN, "raltelor.fr");

				domain[0] = "domain=raltelor.fr;";
				website[0] = "raltelor.fr";
			} else if ( (openUrlDomain != null) && (openUrlDomain.contains("medscapemedizin.de")) ) {
				//rename the raltelor.com by medscapemedizin.de because it'll change the default value depending the url
				baseCookie = baseCookie.replaceAll(PARA_RALTELOR_DOMAIN, "medscapemedizin.de");

				domain[0] = "domain=medscapemedizin.de;";
				website[0] = "medscapemedizin.de";
			}

			// Splits on a semicolon plus any following spaces, so "A=1; B=2" becomes A=1 and B=2.
			String[] cookies = baseCookie.split(";\\s*");

			// Each cookie is set once per site with its own domain attribute, so two cookies give
			// four setCookie calls, such as "A=1; " followed by the first domain entry.
			for (int i = 0; i < cookies.length; i++){
				String cmd;
				for (int j = 0; j < website.length; j++){
					//create a cmd string containing the cookie, i.e. "SESSION=<value>"
					//then add the domain ";domain:raltelor.com;" to the cookie, so it is treated as an independent/unique cookie
					cmd = cookies[i] + "; " + domain[j];
					cookieManager.setCookie(website[j], cmd);
				}
			}

			// Syncs the new cookies through CookieSyncManager before onActivityCreated loads the
			// URL.
			cookieSyncManager.sync();

		} catch (Exception e) {
			// catching for invalid input exception.
		}

	}

	private class InsideWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Returning true after handing the URL to another app keeps navigations started by the
			// page out of this WebView.
			Intent i = new Intent(Intent.ACTION_VIEW);

			i.setData(Uri.parse(url));
			startActivity(i);

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			final View loadingView = mView.findViewById(R.id.loadingView);
			if (loadingView != null)
				loadingView.setVisibility(View.GONE);
            // Each removal runs as a javascript: URL against the loaded page, which relies on
            // JavaScript having been enabled in onActivityCreated.
            if(mHideHeader)
            {
				//Remove the page's header, ad and footer elements
				view.loadUrl("javascript:document.getElementById('header').remove();");
				view.loadUrl("javascript:document.getElementById('ads-pos-1004').remove();");
				view.loadUrl("javascript:document.getElementById('footer').remove();");
            }
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}
	}

	/**
	 * Get raw resource id of the string, or -1 if there is none
	 */
	private int getResourceId(String str) {
		int resourceValue = -1;
		// Names not listed map to -1, which onActivityCreated treats as a remote URL.
		switch(str) {
			case "about":
				resourceValue = R.raw.about; 
				break;

			case "privacy":
				resourceValue = R.raw.privacy; 
				break;

			case "terms":
				resourceValue = R.raw.terms; 
				break;

			case "faq":
				resourceValue = R.raw.faq; 
				break;

			case "feedback":
				resourceValue = R.raw.feedback; 
				break;

			default:
				resourceValue = -1; 
			break;
		  }
		  
		  return resourceValue;
	}
	

	/**
	 * Read the raw text file, or return null on a read error
	 */
	public static String readRawTextFile(Context ctx, int resId) 
	{
	     InputStream inputStream = ctx.getResources().openRawResource(resId);
	     
	     // Decodes with the platform default charset; lines are joined without their line breaks.
	     InputStreamReader in = new InputStreamReader(inputStream);
	     BufferedReader buf = new BufferedReader(in);
	     String line;
	     StringBuilder text = new StringBuilder();
	     
	     try { 
	         while (( line = buf.readLine()) != null) text.append(line); 
	     } catch (IOException e) { 
	         return null; 
	     } finally {
	         // Closing the outer reader also closes the raw resource stream, and any failure to
	         // close is ignored.
	         try { buf.close(); } catch (IOException e) { }
	     }
	     return text.toString();
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstance) {
		// The title is read from the arguments here because onCreateDialog runs before
		// onActivityCreated has read them.
		Dialog dialog = super.onCreateDialog(savedInstance);
		Bundle b = getArguments();
		if (b != null) {
			mPageTitle = b.getString(Constants.BUNDLE_PAGE_TITLE);
		}
		dialog.setTitle(mPageTitle);
		return dialog;
	}
    
}
