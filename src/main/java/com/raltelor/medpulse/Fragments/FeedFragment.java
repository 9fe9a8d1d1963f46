/*
 * Shows the articles of one subscription (a feed or columnist speciality, a blog, or the saved
 * list) in a RecyclerView. bindFeeds and populateAdapter pick the source from mType. Provider
 * callbacks go to bindAdapter on success or showError on failure, and getCommentsCount then fills
 * in comment counts in the background. While the fragment is resumed, a local broadcast receiver
 * refetches the feed and compares article ids with mFeeds to show an "N New" menu item; choosing
 * that item rebuilds the adapter. The subscription id, type and provider must be set before
 * onCreateView, because that method loads the feed at once.
 */
package com.raltelor.medpulse.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltelor.medpulse.Adapters.FeedListAdapter;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.Interfaces.IFragmentListener;
import com.raltelor.medpulse.LiveFyre.LiveFyreClient;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.ProviderFactory;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Services.ArticleLoadService;
import com.raltelor.medpulse.Utils.CommunicationPlatformHelper;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.imagelibrary.util.ImageFetcher;
import com.beltenex.logging.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedFragment extends Fragment implements FeedListAdapter.IFeedRemoved {
    String mSubscriptionId;
    String mSubscriptionTitle;
    View mRootView;
    IFeedProvider mFeedProvider;
    FeedListAdapter mAdapter;
    RecyclerView recyclerView;
    /**
     * Set only when bindAdapter creates a new adapter; later calls that reuse the adapter leave it
     * unchanged. showError uses it to tell whether anything is on screen, and addNewFeeds compares
     * incoming articles against it.
     */
    List<Feed> mFeeds;
    View mNosavedlayout;
    View mLoadingView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    IFragmentListener mFragmentListener;
    /**
     * Chooses the data source in bindFeeds, populateAdapter, onResume and the receiver, and the
     * page section in trackCall.
     */
    Enumerations.SubscriptionType mType;
    /**
     * Null until onCreateOptionsMenu runs, which is why addNewFeeds checks it before use.
     */
    MenuItem newFeedMenu;
    ImageFetcher mImageFetcher;
    View mNoNetworkView;
    static final String TAG = "FeedFragment";

    public void setSubscriptionTitle(String mSubscriptionTitle) {
        this.mSubscriptionTitle = mSubscriptionTitle;
    }

    public void setFeedProvider(IFeedProvider feedProvider) {
        mFeedProvider = feedProvider;
    }

    public void setFragmentListener(IFragmentListener fragmentListener) {
        this.mFragmentListener = fragmentListener;
    }

    public String getSubscriptionId() {
        return mSubscriptionId;
    }

    /**
     * Id and type are always set together because every loader branches on the type and then reads
     * the id.
     */
    public void setSubscriptionId(String mSubscriptionId, Enumerations.SubscriptionType type) {
        this.mSubscriptionId = mSubscriptionId;
        this.mType = type;
    }

    /**
     * The values are stored in fields rather than an arguments Bundle, so they live only on this
     * instance; setRetainInstance in onCreate keeps that instance across configuration changes.
     */
    public static FeedFragment newInstance(String subscriptionId,
                                           String subscriptionName, IFragmentListener fragmentListener, IFeedProvider feedProvider, Enumerations.SubscriptionType type) {
        FeedFragment feedFragment = new FeedFragment();
        feedFragment.setSubscriptionId(subscriptionId, type);
        feedFragment.setFragmentListener(fragmentListener);
        feedFragment.setSubscriptionTitle(subscriptionName);
        feedFragment.setFeedProvider(feedProvider);
        return feedFragment;
    }

    /**
     * Both are created in onResume and cleared in onPause, so broadcasts reach the fragment only
     * while it is resumed.
     */
    IntentFilter mStatusIntentFilter;
    ContentUpdateReceiver mContentUpdateReceiver;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the layout manager so the tablet column count follows the new orientation.
        setRecyclerLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Max size used when loading images
        int longest = 480;

        // The fetcher is shared by the adapter and the scroll listener. It caches through the
        // application-wide image cache and shows the placeholder drawable until each image
        // arrives.
        mImageFetcher = new ImageFetcher(getActivity(), longest);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), RaltelorApplication.getImageCache());
        mImageFetcher.setLoadingImage(R.drawable.placeholder_image);
        // The fetcher, adapter and lists survive activity recreation, so onResume can redraw an
        // existing adapter instead of loading again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_feed, container, false);
        mLoadingView = mRootView.findViewById(R.id.loadingView);
        recyclerView = (RecyclerView) mRootView.findViewById(R.id.lvFeeds);
        // Any change of scroll state turns off the adapter's item animation for the rest of this
        // adapter's life.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (null != mAdapter) {
                    mAdapter.setShouldAnimate(false);
                }
            }
        });
        mNosavedlayout = mRootView.findViewById(R.id.no_saved_layout);
        setRecyclerLayout();
        // Only the phone layout gets pull-to-refresh; on tablets mSwipeRefreshLayout stays null,
        // hence the null checks before each use.
        if (getResources().getBoolean(R.bool.isPhone))
            setRefreshLayout(mRootView);
        setHasOptionsMenu(true);

        mNoNetworkView = mRootView.findViewById(R.id.noNetworkView);
        Button retry = (Button) mNoNetworkView.findViewById(R.id.noNetworkBtn);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindFeeds();
            }
        });

        // Tablets record the page view once per view creation, while phones record it on every
        // onResume.
        if (!getResources().getBoolean(R.bool.isPhone)) {
            trackCall(mSubscriptionId, mType);
        }

        bindFeeds();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
        // The saved list is reread from local storage on every resume. Other types load only when
        // nothing is bound yet; otherwise the existing rows are just redrawn.
        if (mType == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_SAVED) {
            getSavedArticles();
        } else if (null == mAdapter || mAdapter.getItemCount() == 0) {
            bindFeeds();
        } else {
            mAdapter.notifyDataSetChanged();
        }

        mStatusIntentFilter = new IntentFilter(
                "com.raltelor.medpulse.contentupdate.BROADCAST");

        // Instantiates a new ContentUpdateReceiver
        mContentUpdateReceiver = new ContentUpdateReceiver();
        // Registers the ContentUpdateReceiver and its intent filter
        LocalBroadcastManager.getInstance(RaltelorApplication.get()).registerReceiver(
                mContentUpdateReceiver,
                mStatusIntentFilter);

        if (getResources().getBoolean(R.bool.isPhone)) {
            trackCall(mSubscriptionId, mType);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.hideActionModeIfOpen();
        }
        // On phones, pending image work is released and told to finish early, and the cache is
        // flushed so loads in progress stop while the screen is hidden.
        if (getResources().getBoolean(R.bool.isPhone)) {
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }

        if (mContentUpdateReceiver != null) {
            // Matches the registration in onResume. Clearing the fields makes a second onPause
            // skip unregistering.
            LocalBroadcastManager.getInstance(RaltelorApplication.get()).unregisterReceiver(
                    mContentUpdateReceiver);
            mStatusIntentFilter = null;
            mContentUpdateReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getResources().getBoolean(R.bool.isPhone)) {
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
        // Dropping the adapter makes late comment-count callbacks return without touching a dead
        // view.
        if (mFragmentListener != null) {
            mFragmentListener = null;
            mAdapter = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_feed, menu);
        newFeedMenu = menu.findItem(R.id.menu_new_article);
        // Starts hidden; addNewFeeds shows it with a count once a broadcast finds new articles.
        newFeedMenu.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With the adapter cleared, bindAdapter builds a fresh one and resets mFeeds to the
        // reloaded list, so the next new-article comparison uses it. For a blog, populateAdapter
        // ignores the flag and calls getBlogsFeed(false).
        if (item.getItemId() == R.id.menu_new_article) {
            // Reset the adapter and reload the feed
            mAdapter = null;
            populateAdapter(true);
            newFeedMenu.setTitle("");
            newFeedMenu.setVisible(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setRefreshLayout(View root) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.feedRefresh);
        mSwipeRefreshLayout.setColorScheme(R.color.medscapeblue, R.color.medscapeblue, R.color.medscapedarkblue, R.color.medscapedarkblue);
        // Pull-to-refresh reloads without forcing a fetch; bindAdapter or showError stops the
        // spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                populateAdapter(false);
            }
        });
    }

    /**
     * Tablets get a grid with 2 columns in portrait and 3 in landscape; phones get a single-column
     * list.
     */
    private void setRecyclerLayout() {
        RecyclerView.LayoutManager layoutManager;
        if (!getResources().getBoolean(R.bool.isPhone)) {
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                layoutManager = new GridLayoutManager(getActivity(), 2);
            } else {
                layoutManager = new GridLayoutManager(getActivity(), 3);
            }
            recyclerView.setLayoutManager(layoutManager);
        } else {
            layoutManager = new LinearLayoutManager(getActivity());
        }



        recyclerView.setLayoutManager(layoutManager);

        // Image loading pauses while the list is dragged or settling after a fling and resumes
        // once scrolling stops.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * With no network and nothing on screen, the no-network panel replaces the list and no
     * snackbar is shown. Otherwise the message depends on connectivity and appears in a snackbar
     * whose retry reloads through populateAdapter(false).
     */
    private void showError(MedpulseException exception) {
        // The callback can arrive after the fragment has left its activity.
        if (!isAdded())
            return;
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (!Utilities.isNetworkAvailable()) {
            if (mFeeds == null || mFeeds.size() <= 0) {
                TextView noNetworkText = (TextView) mNoNetworkView.findViewById(R.id.txtReloadText);
                noNetworkText.setText(getString(R.string.error_connection_required));
                mNoNetworkView.setVisibility(View.VISIBLE);
                // An empty adapter is bound so rows from an earlier subscription do not stay
                // behind the panel.
                mAdapter = new FeedListAdapter(new ArrayList<Feed>(), mFragmentListener, getActivity(), mType, mImageFetcher, FeedFragment.this);
                recyclerView.setAdapter(mAdapter);
                return;
            } else {
                // getString needs the fragment to be attached, so the message is only replaced
                // while it is; otherwise the exception keeps its own message.
                if (!isDetached() && !isRemoving())
                    exception.setMessage(getString(R.string.error_connection_required));
            }
        } else {
            if (!isDetached() && !isRemoving() && getActivity() != null && isAdded())
                exception.setMessage(getString(R.string.error_service_unavailable));
        }
        exception.showSnackBar(mRootView, Snackbar.LENGTH_LONG, getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is set again by hand because the retry does not come from a pull
                // gesture.
                populateAdapter(false);
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }
        });
    }

    /**
     * Used for the first load and the retry button. It differs from populateAdapter in forcing a
     * fetch: feeds go through populateAdapter(true) and blogs through getBlogsFeed(true). Feed
     * types are skipped when the id is empty or there is no provider.
     */
    private void bindFeeds() {
        if (mType == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_FEED || mType == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_COLUMNIST) {
            if (!Extensions.IsNullOrEmpty(mSubscriptionId) && mFeedProvider != null) {
                populateAdapter(true);
            }
        } else if (mType == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_BLOG) {
            getBlogsFeed(true);
        } else {
            getSavedArticles();
        }

    }

    /**
     * Reuses the adapter when one exists, updating its type and list, and then hides both loading
     * indicators.
     */
    private void bindAdapter(List<Feed> list) {
        if (mAdapter == null) {
            mAdapter = new FeedListAdapter(list, mFragmentListener, getActivity(), mType, mImageFetcher, FeedFragment.this);
            recyclerView.setAdapter(mAdapter);
            mFeeds = list;
        } else {
            mAdapter.setType(mType);
            mAdapter.setFeeds(list);
            recyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }

        // Each promo item logs an ad impression with its position as the beacon value. For
        // example, a promo at index 2 sends "2", with a URL of "ad-ph_" followed by the slideshow
        // URL and the item's uri.
        for (int i = 0; i < list.size(); i++) {
            Feed feed = list.get(i);
            if(feed.isPromo()) {
                Map<String, String> map = new HashMap<>();
                map.put("wapp.desurl", String.format("ad-ph_%s", Constants.Config.getSlideShowUrl() + feed.getUri()));
                OmnitureManager.get().setBeacon("mp-ad-prmhdln-imp", "" + i);
                OmnitureManager.get().adHocTrackingWithDictionary(map);
            }
        }

        CommunicationPlatformHelper.sendCPImpressionJsonForFeedItems(list, mSubscriptionId);
        // The empty-result branches call bindAdapter before showing the no-network panel, because
        // this line would hide it again.
        mNoNetworkView.setVisibility(View.GONE);
    }

    /**
     * Lets a container switch the fragment to another subscription. The adapter is kept, and
     * bindAdapter gives it the new type.
     */
    public void bindSubscription(String subscriptionID, Enumerations.SubscriptionType type) {
        setSubscriptionId(subscriptionID, type);
        bindFeeds();
    }

    /**
     * Called by refresh, snackbar retry and the new-article menu item. The flag only reaches the
     * feed and columnist path; blogs always pass false.
     */
    private void populateAdapter(boolean shouldFetch) {
        if (mType == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_FEED || mType == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_COLUMNIST) {
            if (!Extensions.IsNullOrEmpty(mSubscriptionId) && mFeedProvider != null) {
                getSpecialityFeed(shouldFetch);
            }
        } else if (mType == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_BLOG) {
            getBlogsFeed(false);
        } else {
            getSavedArticles();
        }


    }

    /**
     * Reads synchronously from the factory's provider, not mFeedProvider. Pull-to-refresh is
     * disabled on phones for this list, and comment counts are then fetched for the saved items.
     */
    private void getSavedArticles() {
        IFeedProvider feedProvider = ProviderFactory.get().getFeedProvider();
        List<Feed> list = feedProvider.getSavedArticles();
        bindAdapter(list);
        getCommentsCount(list);
        if (getResources().getBoolean(R.bool.isPhone)) {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setEnabled(false);
            }
        }
    }

    /**
     * Called by the adapter after items are removed. Only an empty result acts: phones show the
     * no-saved layout, and tablets ask the listener to open the subscriptions fragment.
     */
    @Override
    public void onFeedRemoved(List<Feed> feeds) {
        if (feeds == null || feeds.size() == 0) {
            //Display diff UI or send to subscriptions;
            if (getResources().getBoolean(R.bool.isPhone)) {
                mNosavedlayout.setVisibility(View.VISIBLE);
            } else {
                if (mFragmentListener != null) {
                    mFragmentListener.attachFragmentWithTag(Enumerations.FragmentTags.TAG_USER_SUBSCRIPTION, new Bundle());
                }
            }
        }
    }

    /**
     * Falls back to the factory provider when none was injected, and keeps it in mFeedProvider for
     * later calls.
     */
    private void getBlogsFeed(boolean shouldFetch) {
        if (mFeedProvider == null) {
            mFeedProvider = ProviderFactory.get().getFeedProvider();
        }
        mFeedProvider.getFeedForBlogs(
                mSubscriptionId, shouldFetch, new ICallbackEvent<Map<String, List<Feed>>, MedpulseException>() {
                    @Override
                    public void onError(MedpulseException e) {
                        showError(e);
                    }

                    @Override
                    public void onCompleted(Map<String, List<Feed>> s) {
                        // The result is keyed by subscription id, read when the callback runs; if
                        // bindSubscription changed the id in between, the lookup uses the new one.
                        List<Feed> list = s.get(FeedFragment.this.getSubscriptionId());
                        if (list != null && list.size() != 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            bindAdapter(list);
                        } else {
                            if (null != mNoNetworkView) {
                                TextView noNetworkText = (TextView) mNoNetworkView.findViewById(R.id.txtReloadText);
                                noNetworkText.setText(RaltelorApplication.get().getString(R.string.error_service_unavailable));
                                // Binding an empty list clears old rows and stops the spinners
                                // before the panel is shown.
                                bindAdapter(new ArrayList<Feed>());
                                mNoNetworkView.setVisibility(View.VISIBLE);
                                if (mSwipeRefreshLayout != null) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        }
                    }
                });


    }

    /**
     * Requests a single speciality, the current subscription id. Callers have already checked that
     * mFeedProvider is not null. On success the list is bound, comment counts are requested, and
     * the article ids are handed to ArticleLoadService.
     */
    private void getSpecialityFeed(boolean shouldFetch) {
        List<String> specialities = new ArrayList<>();
        specialities.add(getSubscriptionId());

        mFeedProvider.getFeedForSpecialities(specialities, shouldFetch, new ICallbackEvent<Map<String, List<Feed>>, MedpulseException>() {
            @Override
            public void onError(MedpulseException e) {
                showError(e);
            }

            @Override
            public void onCompleted(Map<String, List<Feed>> s) {
                List<Feed> list = s.get(FeedFragment.this.getSubscriptionId());
                if (list != null && list.size() > 0) {
                    bindAdapter(list);
                    getCommentsCount(list);
                    if (null != list) {
                        List<String> arrIds = new ArrayList<String>();
                        for (Feed article : list) {
                            arrIds.add(article.getArticleId());
                        }
                        Intent svc = new Intent(RaltelorApplication.get(), ArticleLoadService.class);
                        // The cast is needed because putExtra takes an ArrayList of strings, not a
                        // List.
                        svc.putExtra("com.raltelor.medpulse.ArticleIDs", (ArrayList<String>) arrIds);
                        RaltelorApplication.get().startService(svc);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != mNoNetworkView) {
                        TextView noNetworkText = (TextView) mNoNetworkView.findViewById(R.id.txtReloadText);
                        noNetworkText.setText(RaltelorApplication.get().getString(R.string.error_service_unavailable));
                        bindAdapter(new ArrayList<Feed>());
                        mNoNetworkView.setVisibility(View.VISIBLE);
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
            }
        });

    }


    /**
     * Writes counts straight into the Feed objects; articles missing from the result keep their
     * old count. The updated list is then pushed to the adapter, and errors leave the list as it
     * was.
     */
    private void getCommentsCount(final List<Feed> lstFeeds) {
        List<String> ids = new ArrayList<>();
        for (Feed articleRef : lstFeeds) {
            ids.add(articleRef.getArticleId());
        }
        LiveFyreClient client = new LiveFyreClient();
        client.getCountForArticles(ids, new ICallbackEvent<Map<String, Integer>, String>() {
            @Override
            public void onCompleted(Map<String, Integer> s) {
                for (Feed feed : lstFeeds) {
                    if (s.containsKey(feed.getArticleId())) {
                        feed.CommentCount = s.get(feed.getArticleId());
                    }
                }
                // Counts that come after onDestroy (or a reset for new articles) find no adapter.
                if (mAdapter == null) {
                    return;
                }
                mAdapter.setFeeds(lstFeeds);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String e) {
            }
        });
    }

    /**
     * Builds the page name as section/view/id. For example, a blog with id 123 gives
     * "blog/view/123", and the saved list gives "saved-list/view/" with an empty id. Any other
     * type keeps "section-name".
     */
    private void trackCall(String subscriptionId, Enumerations.SubscriptionType type) {
        String section = "section-name";
        if (type == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_BLOG) {
            section = "blog";
        } else if (type == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_FEED) {
            section = "section-name";
        } else if (type == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_COLUMNIST) {
            section = "section-name";
        } else if (type == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_SAVED) {
            section = "saved-list";
            subscriptionId = "";
        }
        Map<String, String> map = new HashMap<>();
        map.put("pageName", String.format("%s/view/%s", section, subscriptionId));
        OmnitureManager.get().trackPage(map);
    }


    /**
     * On each content-update broadcast, refetches the current feed or blog with a forced fetch and
     * passes the result to addNewFeeds; the saved list is not refetched. Errors are only logged,
     * so the user sees nothing.
     */
    private class ContentUpdateReceiver extends BroadcastReceiver {

        public ContentUpdateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (FeedFragment.this.mFeedProvider == null) {
                FeedFragment.this.mFeedProvider = ProviderFactory.get().getFeedProvider();
            }
            if (FeedFragment.this.mFeedProvider != null) {
                if (mType == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_FEED || mType == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_COLUMNIST) {
                    List<String> specialities = new ArrayList<>();
                    specialities.add(getSubscriptionId());
                    FeedFragment.this.mFeedProvider.getFeedForSpecialities(specialities, true, new ICallbackEvent<Map<String, List<Feed>>, MedpulseException>() {
                        @Override
                        public void onError(MedpulseException e) {
                            Trace.e(TAG, e.getMessage());
                        }

                        @Override
                        public void onCompleted(Map<String, List<Feed>> s) {
                            // Results that do not contain the current subscription id are ignored.
                            if (s.containsKey(FeedFragment.this.getSubscriptionId())) {
                                List<Feed> list = s.get(FeedFragment.this.getSubscriptionId());
                                addNewFeeds(list);
                            }
                        }
                    });
                } else if (mType == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_BLOG) {
                    FeedFragment.this.mFeedProvider.getFeedForBlogs(getSubscriptionId(), true, new ICallbackEvent<Map<String, List<Feed>>, MedpulseException>() {
                        @Override
                        public void onError(MedpulseException e) {
                            Trace.e(TAG, e.getMessage());
                        }

                        @Override
                        public void onCompleted(Map<String, List<Feed>> s) {
                            if (s.containsKey(FeedFragment.this.getSubscriptionId())) {
                                List<Feed> list = s.get(FeedFragment.this.getSubscriptionId());
                                addNewFeeds(list);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Works on a copy of the incoming list and removes each article already shown, matching
         * ids without regard to case. What remains is counted as new. For example, with A, B and C
         * shown and B, C, D and E arriving, D and E remain, so the item reads "2 New".
         */
        public void addNewFeeds(List<Feed> feedList) {
            // New content that comes before the first list was shown has nothing to compare with.
            if (FeedFragment.this.mFeeds == null) {
                return;
            }
            List<Feed> feeds = new ArrayList<Feed>(feedList);
            for (Feed feed : FeedFragment.this.mFeeds) {
                for (int i = 0; i < feeds.size(); i++) {
                    Feed toCheckFeed = feeds.get(i);
                    if (toCheckFeed.getArticleId().equalsIgnoreCase(feed.getArticleId())) {
                        feeds.remove(toCheckFeed);
                        // Stops after the first match, so each shown article removes at most one
                        // incoming entry.
                        break;
                    }
                }
            }
            if (null != newFeedMenu) {
                if (feeds.size() > 0) {
                    newFeedMenu.setTitle(feeds.size() + " New");
                    newFeedMenu.setVisible(true);
                } else {
                    newFeedMenu.setVisible(false);
                }
            }
        }
    }


}
