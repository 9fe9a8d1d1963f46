/*
 * Hosts one feed list for a subscription chosen by the caller. onCreate only reads the
 * subscription id, title and type from the intent, and every onResume builds or refreshes the
 * fragment. For the saved type with no saved articles, a placeholder fragment is shown instead and
 * the title bar is left unchanged. Fragments are found by tag, so a rebuilt activity reuses the
 * one already restored by the fragment manager instead of adding a second one. The three listener
 * methods do nothing here.
 */
package com.raltelor.medpulse.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.raltelor.medpulse.Fragments.FeedFragment;
import com.raltelor.medpulse.Fragments.NoSavedItemsFragment;
import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.Interfaces.IFragmentListener;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.ProviderFactory;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.RequestHelper;

import java.util.List;
import java.util.Map;

public class FeedActivity extends BaseActivity implements IFragmentListener 
{
	FeedFragment mFeedFragment;
	String subscriptionId;
	String title;
	Enumerations.SubscriptionType type;
	IFeedProvider mFeedProvider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getResources().getBoolean(R.bool.isPhone)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		RequestHelper.getInstance().cancelPending();
		setContentView(R.layout.activity_feed);	
		
		Intent intent = getIntent();
		subscriptionId = intent.getStringExtra("subscriptionid");
		title = intent.getStringExtra("subscriptiontitle");
		// A missing type extra falls back to 0 before fromInteger converts it.
		type = Enumerations.SubscriptionType.fromInteger(intent.getIntExtra("subscriptiontype", 0));
	}
	
	/**
	 * Runs on every resume, so the tag lookups are what stop repeated calls from stacking
	 * fragments in the content frame.
	 */
	private void initializeFragment()
	{
		mFeedProvider = ProviderFactory.get().getFeedProvider();
		if (type == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_SAVED)
		{
			List<Feed> feeds = mFeedProvider.getSavedArticles();
			// A null list and an empty list both count as no saved items; the early return also
			// skips the title bar update.
			if (feeds == null || feeds.size() == 0)
			{
				if (getSupportFragmentManager().findFragmentByTag("NO_SAVED_ITEMS") == null) {
					NoSavedItemsFragment nsif = NoSavedItemsFragment.newInstance();
					getSupportFragmentManager().beginTransaction().add(R.id.content_frame, nsif, "NO_SAVED_ITEMS").commit();
				}
				return;
			}
		}
		
		if (getSupportFragmentManager().findFragmentByTag("FEED_FRAGMENT") == null)
		{
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			mFeedFragment = FeedFragment.newInstance(subscriptionId, title, null, mFeedProvider, type);
			trans.add(R.id.content_frame, mFeedFragment, "FEED_FRAGMENT");
			trans.commit();
		}
		else
			
		{
			// An existing fragment, e.g. one restored after rotation, gets the fresh provider, the
			// current subscription and title, and a null listener, because it was not built
			// through newInstance in this instance.
			mFeedFragment = (FeedFragment)getSupportFragmentManager().findFragmentByTag("FEED_FRAGMENT");
			mFeedFragment.setFeedProvider(mFeedProvider);
			mFeedFragment.setSubscriptionId(subscriptionId,type);
			mFeedFragment.setFragmentListener(null);
			mFeedFragment.setSubscriptionTitle(title);
			mFeedFragment.setFeedProvider(mFeedProvider);
		}
		
		// Control characters such as a trailing newline are removed before the title goes into the
		// action bar.
		title = title.replaceAll("\\p{Cc}", "");
		setTitleBar(title);
	}

	@Override
	protected void onResume() 
	{		
		super.onResume();
		initializeFragment();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	private void setTitleBar(String title)
	{
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
        {
            case android.R.id.home:
                // Up finishes this activity outright instead of going through Back.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void attachFragmentWithTag(Enumerations.FragmentTags tag,
			Bundle savedInstanceState) {
	}

	@Override
	public <K, V> void attachListFragmentWithData(Enumerations.FragmentTags tag,
			Enumerations.ListType listType, Map<K, V> articles, Bundle savedInstanceState) {
	}

	@Override
	public void onListFragmentSelectedListener(Enumerations.ListType listType,
			Object selectedItem, int position) {
	}

}
