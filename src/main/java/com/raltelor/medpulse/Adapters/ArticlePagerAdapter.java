package com.raltelor.medpulse.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;

import com.raltelor.medpulse.Activities.ArticleActivity;
import com.raltelor.medpulse.Fragments.ArticleFragment;
import com.raltelor.medpulse.Interfaces.IFragmentListener;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Database.ArticleReadDatabase;
import com.beltenex.logging.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter responsible to manage the view pager responsible to show articles
 */
public class ArticlePagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    static String TAG = ArticlePagerAdapter.class.getSimpleName();
    private final FragmentManager mfragmentManager;
    private final IFragmentListener mFragmentListener;
    ArticleFragment mCurrentFragment;
    /**
     * Maps each position to its fragment for pages built by getItem and not yet destroyed.
     * onPageSelected reads it to reach the selected fragment.
     */
    Map<Integer, ArticleFragment> mPageReferenceMap = new HashMap();
    private final ArrayList<Feed> mFeedList;
    private ActionBar mActionBar;
    private Context mContext;
    private boolean mIsPush;

    /**
     * The activity serves as the action-bar source, the fragment listener and the Context.
     */
    public ArticlePagerAdapter(ArticleActivity context, FragmentManager fm, ArrayList<Feed> feeds,
            boolean enableAdBanner, boolean isPush) {
        super(fm);
        if (context != null) {
            mActionBar = context.getSupportActionBar();
        }
        mFeedList = feeds;
        mfragmentManager = fm;
        mFragmentListener = context;
        mContext = context;
        mIsPush = isPush;
    }



    /**
     * Returns the article details fragment for the given position with the feed. It also adds the
     * feed next to the current feed to show the next article name
     *
     * @param i The postion to view
     */
    @Override
    public Fragment getItem(int i) {
        Feed feed = mFeedList.get(i);
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_share_action", feed.ismShowsShareable());
        ArticleFragment articleFragment = ArticleFragment.newInstance(bundle,
                feed,
                mFragmentListener,
                mIsPush);

        // Hand the following feed, if any, to the fragment.
        try {
            // The last position has no following feed.
            if ((mFeedList.size() > (i + 1))) {
                articleFragment.setNextFeed(mFeedList.get(i + 1));
            }
        } catch (Exception e) {
            Trace.e(TAG, e.getMessage());
        }

        Trace.v(TAG, "" + i);
        mPageReferenceMap.put(i, articleFragment);
        return articleFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mPageReferenceMap.remove(position);
    }

    @Override
    public int getCount() {
        if (mFeedList == null) {
            return 0;
        } else {
            return mFeedList.size();
        }
    }

    /**
     * Track when the page has been scrolled by the user
     *
     * @param position             The position of the first visible page
     * @param positionOffset       The regular offset
     * @param positionOffsetPixels The offset in pixels
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Sent on every scroll callback, which the pager issues repeatedly during one swipe, not
        // once per page change.
        OmnitureManager.get().setBeacon("mp-nvswipe");
    }



    /**
     * Updates the title, the read state and the reading mode for the selected page
     *
     * @param i The selected position
     */
    @Override
    public void onPageSelected(int i) {
        if (mActionBar != null) {
            Feed feed = mFeedList.get(i);
            // Article type 1 gets a fixed title; others show a counter, e.g. position 2 of 5 feeds
            // gives 3 and 5.
            if (feed.getArticleType() == 1) {
                mActionBar.setTitle(mContext.getString(R.string.article_default_info_title));
            } else {
                mActionBar.setTitle(String.format(mContext.getString(R.string.article_page), i + 1, mFeedList.size()));
            }

            // Read state is saved on selection, so pages the pager builds ahead of time are not
            // marked read.
            ArticleReadDatabase.saveRead(feed, RaltelorApplication.get().getLoggedInUserId());
            try {
                if (mPageReferenceMap != null && mPageReferenceMap.containsKey(i)) {
                    ArticleFragment articleFragment = mPageReferenceMap.get(i);
                    // Applies the stored reading mode, default false, to the newly selected page;
                    // failures are only logged.
                    articleFragment.switchMode(SharedPreferenceProvider.get().get("articleMode", false));
                }
            } catch (Exception ex) {
                Trace.e(TAG, ex.getMessage());
            }

        }
    }

    @Override
    public void onPageScrollStateChanged(int pageState) {
        // Any scroll state change, including the return to idle, stops video in the fragment last
        // reported to setPrimaryItem.
        getCurrentDetailsFragment().stopVideo();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentFragment = (ArticleFragment) object;

    }

    public ArticleFragment getCurrentDetailsFragment() {
        return mCurrentFragment;
    }
}
