package com.raltelor.medpulse.Adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.raltelor.medpulse.Fragments.SubscriptionFragment;
import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.Interfaces.ISubscriptionProvider;
import com.raltelor.medpulse.ProviderFactory;
import com.raltelor.medpulse.Utils.Enumerations;

/**
 * This fragment adapter provides views(Tabs) for Subscriptions
 */
public class TabListAdapter extends FragmentPagerAdapter {

    CharSequence[] Titles;
    private long baseId = 0;

    ISubscriptionProvider mSubscriptionProvider;
    IFeedProvider mFeedProvider;

    public TabListAdapter(FragmentManager manager, CharSequence[] titles) {

        super(manager);
        Titles = titles;
        mFeedProvider = ProviderFactory.get().getFeedProvider();
        mSubscriptionProvider = ProviderFactory.get().getSubscriptionProvider();
    }

    @Override
    public Fragment getItem(int position) {
        // Build the container view for each tab
        Bundle args = new Bundle();
        SubscriptionFragment fragment = SubscriptionFragment.newInstance(mFeedProvider, mSubscriptionProvider, args);
        fragment.setType(Enumerations.SubscriptionType.fromInteger(position));
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        return Titles.length;
    }

    @Override
    public long getItemId(int position) {
        // The ID distinguishes fragments, and raising baseId makes every position look like a new
        // item.
        return baseId + position;
    }

    /**
     * Notify that the position of a fragment has been changed.
     * Create a new ID for each position to force recreation of the fragment
     *
     * @param n number of items which have been changed
     */
    public void notifyChangeInPosition(int n) {
        // shift the ID returned by getItemId outside the range of all previous fragments
        baseId += getCount() + n;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every notifyDataSetChanged treats all pages as removed, so fragments are rebuilt from
        // getItem.
        return POSITION_NONE;
    }
}
