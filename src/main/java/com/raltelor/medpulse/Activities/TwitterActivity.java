/*
 * Shows a toolbar screen with a fixed title and an up button that finishes it, and keeps an image
 * fetcher that other code reaches through getmImageFetcher. It also overrides startActivity. A
 * view intent tagged with this app's own package ID starts and sets a flag, and the next start
 * request after it is then dropped once and the flag is cleared.
 */
package com.raltelor.medpulse.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.R;
import com.beltenex.imagelibrary.util.ImageFetcher;

public class TwitterActivity extends BaseActivity {
	ImageFetcher mImageFetcher;
	boolean mHandledIntent = false;

	public ImageFetcher getmImageFetcher() {
		return mImageFetcher;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_twitter);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("Today on Twitter");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The later setLoadingImage call replaces this one, so the placeholder image is the one
		// shown while loading.
		mImageFetcher = new ImageFetcher(this, 480);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getSupportFragmentManager(), RaltelorApplication.getImageCache());
		mImageFetcher.setLoadingImage(R.drawable.placeholder_image);

		if (getResources().getBoolean(R.bool.isPhone)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Example: a view intent carrying this package's application ID starts and sets the flag. A
	 * following intent without that ID is not started and resets the flag, so the one after it
	 * starts normally.
	 */
	@Override
	public void startActivity(Intent intent) {

		//A view intent sent from this app starts normally and marks itself handled;
		//the next other start after it is skipped once.
		if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
			final String appPackageName = intent.getStringExtra(Browser.EXTRA_APPLICATION_ID);
			if (TextUtils.equals(getApplicationContext().getPackageName(), appPackageName)) {
				mHandledIntent = true;
				super.startActivity(intent);
				return;
			}
		}
		// ensure activity starting from before still starts normally
		if (!mHandledIntent) {
			super.startActivity(intent);
		} else {
			mHandledIntent = false;
		}
	}
}
