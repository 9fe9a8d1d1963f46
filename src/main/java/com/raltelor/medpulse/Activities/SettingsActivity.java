/*
 * Chooses the page a SettingsWebFragment shows and puts it in the content frame. A data URI
 * containing "terms" or "privacy" maps to a stored path that falls back to that word, a localized
 * title and a stored hide-header flag; any other URI is passed through with the title extra.
 * Without a URI, the page URL extra is needed, and the intent's own extras bundle becomes the
 * fragment's arguments; with no URL, finish is called.
 */
package com.raltelor.medpulse.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Constants;

public class SettingsActivity extends BaseActivity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent i  = getIntent();
		Uri uri = null;
		String title = "";
		if(i != null) 
		{
			uri = i.getData();
			Bundle extras = i.getExtras();
			if(extras != null) 
			{
				// The title stays empty when the extra is absent.
				title = extras.getString(Constants.BUNDLE_PAGE_TITLE, "");
			}
		}
		
		SettingsWebFragment settingsWebFragment = new SettingsWebFragment();
		
		if (uri != null)
		{
			Bundle b = new Bundle();
			String path = uri.toString();
			// "terms" is checked before "privacy", so a URI containing both shows the terms page.
			if (path.contains("terms"))
			{
				settingsWebFragment = new SettingsWebFragment();
				b.putString(Constants.BUNDLE_PAGE_TITLE, getResources().getString(R.string.settings_termsuse));
				// The stored path replaces the URI text entirely; an empty stored value falls back
				// to "terms".
				path = SharedPreferenceProvider.get().get("TermsPath", "");
				if (path.equalsIgnoreCase(""))
					path = "terms";
				b.putBoolean(Constants.BUNDLE_HIDE_HEADER, SharedPreferenceProvider.get().get("HideTermsHeader", false));
				b.putString(Constants.BUNDLE_PAGE_URL, path);
				settingsWebFragment.setArguments(b);
			}
			else if (path.contains("privacy"))
			{
				settingsWebFragment = new SettingsWebFragment();
				b.putString(Constants.BUNDLE_PAGE_TITLE, getResources().getString(R.string.settings_privacypolicy));
				path = SharedPreferenceProvider.get().get("PrivacyPath", "");
				if(path.equalsIgnoreCase(""))
					path = "privacy";
				b.putBoolean(Constants.BUNDLE_HIDE_HEADER, SharedPreferenceProvider.get().get("HidePrivacyHeader", false));
				b.putString(Constants.BUNDLE_PAGE_URL, path);
				settingsWebFragment.setArguments(b);
			}
			else
			{
				settingsWebFragment = new SettingsWebFragment();
				b.putString(Constants.BUNDLE_PAGE_TITLE, title);
				// Other URIs use the terms page's hide-header flag.
				b.putBoolean(Constants.BUNDLE_HIDE_HEADER, SharedPreferenceProvider.get().get("HideTermsHeader", false));
				b.putString(Constants.BUNDLE_PAGE_URL, path);
				settingsWebFragment.setArguments(b);
			}
			
		}
		else if(i != null) 
		{
			Bundle extras = i.getExtras();
		
			String pageUrl = extras == null ? "" : extras.getString(Constants.BUNDLE_PAGE_URL, "");
			if(pageUrl != null && !pageUrl.equalsIgnoreCase("")) 
			{
				settingsWebFragment = new SettingsWebFragment();
				// The intent's own bundle is changed in place and handed to the fragment as its
				// arguments.
				extras.putString(Constants.BUNDLE_PAGE_TITLE, title);
				extras.putString(Constants.BUNDLE_PAGE_URL, pageUrl);
				settingsWebFragment.setArguments(extras);
			}
			else 
			{	
				finish();
			}
		}
		
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, settingsWebFragment).commit();
		
		// Phones are locked to portrait; tablets keep any orientation.
		if (getResources().getBoolean(R.bool.isPhone)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
