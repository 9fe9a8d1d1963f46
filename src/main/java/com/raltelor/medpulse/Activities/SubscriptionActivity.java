/*
 * Hosts the subscription tab fragment on a screen titled from resources, and owns an image fetcher
 * that its fragments obtain through getImageFetcher. On creation it first cancels pending requests
 * and image loads, then adds the tab fragment only on a fresh start. The fetcher's work is paused
 * and its cache flushed in onPause, then resumed in onResume. onDestroy clears image memory,
 * removes subscription fragments and closes the cache. Back presses, including the action bar home
 * button, send a tracking beacon.
 */
package com.raltelor.medpulse.Activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.raltelor.medpulse.Fragments.SubscriptionFragment;
import com.raltelor.medpulse.Fragments.SubscriptionTabFragment;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Tuples;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.RequestHelper;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.imagelibrary.Imager;
import com.beltenex.imagelibrary.util.ImageFetcher;

import java.util.HashMap;
import java.util.List;

public class SubscriptionActivity extends BaseActivity {
	ImageFetcher mImageFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	//Cancel pending requests and image loads
		RequestHelper.getInstance().cancelPending();
        Imager.with(RaltelorApplication.get()).cancelAll();

		setContentView(R.layout.activity_subscription);

		String title = getResources().getString(R.string.subscriptions_title);

		getSupportActionBar().setTitle(title);
		getSupportActionBar().setElevation(0.0f);
		
		if (getResources().getBoolean(R.bool.isPhone)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Skipped on recreation because the fragment manager restores the tab fragment itself,
		// which avoids adding a duplicate.
		if (savedInstanceState == null) {
			SubscriptionTabFragment subscriptionTabFragment = SubscriptionTabFragment.newInstance(false, null);
			
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.add(R.id.root_layout_details, subscriptionTabFragment,
					"subscriptiontag").commit();
		}
		
		// The fetcher image size is computed from the resources with factors 0.5 and 0.25, and the
		// tuple items are unboxed to the two int dimensions.
		Tuples.Tuple tuple = Utilities.calculateSize(getResources(), .5, .25);
		mImageFetcher = new ImageFetcher(RaltelorApplication.get(), (Integer)tuple.item1, (Integer)tuple.item2);
		
		mImageFetcher.addImageCache(getSupportFragmentManager(), RaltelorApplication.getImageCache());
		mImageFetcher.setLoadingImage(R.drawable.placeholder_image);
		mImageFetcher.setImageFadeIn(true);

	}

	@Override
	protected void onDestroy() {
		Imager.with(RaltelorApplication.get()).cleanMemory();
		List<Fragment> allFragments = getSupportFragmentManager().getFragments();
		if(allFragments != null)
		{
    		// Committed with state loss allowed because onDestroy can run after the activity state
    		// has been saved.
    		FragmentTransaction ta = getSupportFragmentManager().beginTransaction();
    		for(Fragment f:allFragments)
    		{
    			if(f instanceof SubscriptionFragment)
    			{
    				ta.remove(f);    				
    			}
    		}
    		ta.commitAllowingStateLoss();
		}		
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Makes in-flight image tasks stop early while the screen is paused; onResume clears the
		// flag again.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The tracking data is built after the back navigation has been handled, with the
		// formatted module added under wapp.module.
		HashMap<String, String> data = Utilities.getSubscriptionDoneOmnitureData();
		String omnitureModule = OmnitureManager.get().getFormattedModule("mp-barnav_done");
		data.put("wapp.module", omnitureModule);
		OmnitureManager.get().setBeaconDictionary(data); 
		
	}
	
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Routes the home button through onBackPressed so it also sends the tracking beacon.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
