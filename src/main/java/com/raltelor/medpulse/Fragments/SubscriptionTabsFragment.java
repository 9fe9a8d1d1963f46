/*
 * Hosts the subscription sections as a design-library TabLayout over a ViewPager. The inner
 * adapter builds one SubscriptionFragment per page and gives each the feed and subscription
 * providers that this fragment fetched from ProviderFactory when it was constructed. It sets each
 * page's type from its position. The titles array sets both the page count and the tab labels.
 */
package com.raltelor.medpulse.Fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.Interfaces.ISubscriptionProvider;
import com.raltelor.medpulse.ProviderFactory;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Enumerations;

public class SubscriptionTabsFragment extends Fragment {

    IFeedProvider mFeedProvider = ProviderFactory.get().getFeedProvider();
    ISubscriptionProvider mSubscriptionProvider = ProviderFactory.get().getSubscriptionProvider();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragment = inflater.inflate(R.layout.fragment_subscriptions, container, false);
        TabLayout tabLayout = (TabLayout) fragment.findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) fragment.findViewById(R.id.pager);
        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        viewPager.setAdapter(new TabListAdapter(getChildFragmentManager(), Enumerations.SubscriptionType.getSubscriptionTabNames()));
        tabLayout.setupWithViewPager(viewPager);

        return fragment;
    }


    public class TabListAdapter extends FragmentPagerAdapter {

        /**
         * Page titles by position; the array's length is the page count.
         */
        CharSequence[] Titles;

        public TabListAdapter(FragmentManager fm, CharSequence[] Titles) {
            super(fm);
            this.Titles = Titles;

        }

        /**
         * FragmentPagerAdapter asks for a page only when it has none for that position, so each
         * call builds a fresh fragment with an empty Bundle. The position goes to
         * SubscriptionType.fromInteger, so title i labels the page of type fromInteger(i).
         */
        @Override
        public Fragment getItem(int position) {
            SubscriptionFragment fragment = SubscriptionFragment.newInstance(mFeedProvider, mSubscriptionProvider, new Bundle());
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


    }
}
