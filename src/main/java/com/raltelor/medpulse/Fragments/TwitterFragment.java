/*
 * Shows a Twitter feed in a RecyclerView and keeps it current. loadFeed and pull-to-refresh send a
 * GET to TWITTER_URL through RequestHelper, and TwitterCallback parses the answer. The first
 * success builds the adapter and starts polling every 90 seconds; later successes add only tweets
 * missing from the previous result and show how many arrived. After every success a background
 * task marks which tweets the signed-in account has favorited. Polling stops in onPause and
 * restarts in onResume once the adapter exists. Favoriting goes through TwitterActivity, and its
 * result updates the tweet's flag.
 */
package com.raltelor.medpulse.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.raltelor.medpulse.Adapters.TwitterListAdapter;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Tweet;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Twitter.TwitterActivity;
import com.raltelor.medpulse.Twitter.TwitterApp;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.Parsers.TwitterParser;
import com.raltelor.medpulse.Utils.RequestHelper;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.imagelibrary.Trace;
import com.beltenex.imagelibrary.util.AsyncTask;
import com.beltenex.imagelibrary.util.ImageFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TwitterFragment extends Fragment implements TwitterListAdapter.ITwitterListener{
    View mRootView;
    RecyclerView lvtwitter;
    TwitterListAdapter mAdapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ImageFetcher mImageFetcher;
    View mNoNetworkView;
    /**
     * Created in onCreateView and used to post and remove the polling runnable.
     */
    private Handler mHandler;
    /**
     * Also the delay before the first poll after polling starts.
     */
    private int mInterval = 90000; //1.5 min
    /**
     * Reposts itself after each run; stopRepeatingTask removes it through this reference.
     */
    Runnable mStatusChecker;
    View mLoadingView;
    /**
     * Badge with the number of tweets the last poll added; any scroll state change hides it.
     */
    TextView mTvNewCount;
    /**
     * The last parsed result, which the next result is compared against.
     */
    List<Tweet> mPreviousTweets;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRecyclerLayout();
    }

    public static TwitterFragment newInstance(Bundle args) {
        return new TwitterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater
                .inflate(R.layout.fragment_twitter, container, false);
        lvtwitter = (RecyclerView) mRootView.findViewById(R.id.lvtwitter);
        mTvNewCount =  (TextView) mRootView.findViewById(R.id.tvNewCount);
        // Chooses the list or grid layout before any data arrives.
        setRecyclerLayout();

        setRefreshLayout(mRootView);

        mHandler = new Handler();

        mImageFetcher = new ImageFetcher(getActivity(), 480);
        mImageFetcher.addImageCache(getFragmentManager(), RaltelorApplication.getImageCache());
        mImageFetcher.setLoadingImage(R.drawable.placeholder_image);

        mLoadingView = mRootView.findViewById(R.id.SearchingView);
        // Image work pauses while the list is dragged or settling and resumes once it is idle, so
        // image loads don't compete with scrolling.
        lvtwitter.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                mTvNewCount.setVisibility(View.GONE);
                if (newState == RecyclerView.SCROLL_STATE_SETTLING
                        || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }



        });
        mNoNetworkView = mRootView.findViewById(R.id.noNetworkView);
        Button noNetworkBtn = (Button) mNoNetworkView.findViewById(R.id.noNetworkBtn);
        noNetworkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry goes through the same network check as the first load.
                loadFeed();
            }
        });
        loadFeed();

        return mRootView;
    }

    /**
     * Without a network it shows the no-network view and sends nothing; otherwise the loading view
     * stays visible until TwitterCallback hides it.
     */
    public void loadFeed() {
        if (!Utilities.isNetworkAvailable()) {
            mNoNetworkView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        } else {

            mNoNetworkView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
            RequestHelper.getInstance().addStringRequest(
                    Request.Method.GET,
                    Constants.TWITTER_URL, null, null,
                    new TwitterCallback());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sendOmniture();
        // The disclaimer appears only while its saved flag is unset; see showDialog.
        showDialog();
        mImageFetcher.setExitTasksEarly(false);
        // Polling that onPause stopped starts again once the first load has made the adapter.
        if (mAdapter != null) {
            // Removing the old runnable first keeps a single poll loop running when onResume runs
            // more than once.
            stopRepeatingTask();
            startRepeatingTask();
        }
        if (!Utilities.isNetworkAvailable()) {
            mNoNetworkView.setVisibility(View.VISIBLE);
        } else {
            mNoNetworkView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts polling again once the first load has made the adapter.
        stopRepeatingTask();
        mImageFetcher.setPauseWork(false);
        // Tells in-flight image loads to stop early and writes the cache out while the fragment is
        // hidden.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The image cache is closed only when the fragment is destroyed, not on every pause.
        mImageFetcher.closeCache();
    }


    /**
     * Each run sends the same GET as loadFeed and then posts itself again, so requests repeat
     * every mInterval until stopRepeatingTask; the first request comes one interval after this
     * call.
     */
    void startRepeatingTask() {
        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                RequestHelper.getInstance().addStringRequest(
                        Request.Method.GET,
                        Constants.TWITTER_URL, null, null,
                        new TwitterCallback());
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        };
        mHandler.postDelayed(mStatusChecker, mInterval);
    }

    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Shared by the first load, pull-to-refresh and polling, so every answer goes through the same
     * merge.
     */
    public class TwitterCallback implements ICallbackEvent<String, String> {

        @Override
        public void onError(String error) {
            // The answer can come after the fragment has left its activity.
            if (!isAdded())
                return;
            // Shows the service-unavailable message whatever the error text, and hides the loading
            // view.
            new MedpulseException(getString(R.string.error_service_unavailable)).showSnackBar(mRootView, Snackbar.LENGTH_LONG, null, null);
            mLoadingView.setVisibility(View.GONE);
        }

        @Override
        public void onCompleted(String responseRaw) {
            // A null or empty body is ignored, and the loading view keeps its current state.
            if (!Extensions.IsNullOrEmpty(responseRaw)) {
                try {
                    final List<Tweet> tweets = TwitterParser.parseTwitterResult(responseRaw);
                    // On the first success the whole result becomes the list, and polling starts
                    // from here.
                    if (mAdapter == null) {
                        mAdapter = new TwitterListAdapter(tweets, mImageFetcher, TwitterFragment.this);
                        lvtwitter.setAdapter(mAdapter);
                        startRepeatingTask();
                        mTvNewCount.setVisibility(View.GONE);
                        mPreviousTweets = tweets;
                    } else {
                        // keep only the tweets that were not in the previous result
                        List<Tweet> previousTweets = mPreviousTweets;
                        // Worked example: previous A, B, C and new D, A, B; A and B are removed
                        // from the copy, C matches nothing, and D is left, so the badge shows 1.
                        // Ids compare without case, and each old tweet removes at most one match.
                        List<Tweet> newtweets = new ArrayList<>(tweets);
                        for (int i = 0; i < previousTweets.size(); i++) {
                            Tweet oTweet = previousTweets.get(i);
                            for (int j = 0; j < newtweets.size(); j++) {
                                Tweet nTweet = newtweets.get(j);
                                if (nTweet.getId().equalsIgnoreCase(oTweet.getId())) {
                                    newtweets.remove(nTweet);
                                    break;
                                }
                            }
                        }
                        mAdapter.addNewTweets(newtweets);
                        mAdapter.notifyDataSetChanged();
                        // An empty difference hides the badge.
                        if (newtweets.size() > 0) {
                            mTvNewCount.setText(newtweets.size() + "");
                            mTvNewCount.setVisibility(View.VISIBLE);
                        } else
                            mTvNewCount.setVisibility(View.GONE);
                    }
                    // Stored after the merge so the next poll is compared with this result, not
                    // with the first one.
                    mPreviousTweets = tweets;
                    // The refresh layout exists only on phones.
                    if (mSwipeRefreshLayout != null)
                        mSwipeRefreshLayout.setRefreshing(false);
                    mLoadingView.setVisibility(View.GONE);
                    mNoNetworkView.setVisibility(View.GONE);
                    // Favorite flags are fetched again after every successful load.
                    getTwitterStatus();
                } catch (Exception e) {
                    // Parse or view failures show the same message as a network error.
                    onError(e.getMessage());
                }
            }
        }
    }

    /**
     * Pull-to-refresh exists only on phones; its request reuses TwitterCallback, which also stops
     * the spinner.
     */
    private void setRefreshLayout(View rootView) {
        if (getResources().getBoolean(R.bool.isPhone)) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.feedRefresh);
            mSwipeRefreshLayout.setColorScheme(R.color.medscapeblue,  R.color.medscapeblue,
                    R.color.medscapedarkblue, R.color.medscapedarkblue);

            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    RequestHelper.getInstance().addStringRequest(
                            Request.Method.GET,
                            Constants.TWITTER_URL, null, null,
                            new TwitterCallback());
                }
            });
        }
    }

    private void setRecyclerLayout() {
        RecyclerView.LayoutManager manager;
        // Tablets use a staggered grid with 2 columns in portrait and 3 in landscape, and phones a
        // single-column list. It is called again on configuration change so the column count
        // follows the orientation.
        if (!getResources().getBoolean(R.bool.isPhone)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            } else {
                manager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
            }
            lvtwitter.setLayoutManager(manager);
        } else {
            manager = new LinearLayoutManager(getActivity());
        }
        lvtwitter.setLayoutManager(manager);
    }

    @Override
    public void onFavoriteClicked(Tweet tweet) {
        // The tweet's author, URL and id go to TwitterActivity, which performs the favorite
        // action.
        Intent twitterIntent = new Intent(getActivity(), TwitterActivity.class);
        twitterIntent.putExtra("embedded_status", "@" + tweet.getTweetAuthUserName());
        twitterIntent.putExtra(Constants.TWITTER_URL, tweet.getTweetUtrl());
        twitterIntent.putExtra("twitterid", tweet.getId());

        // An already-favorited tweet is sent with action and request code 4, any other with 1;
        // onActivityResult reacts only to these two codes.
        if (tweet.getIsFavorited()) {
            twitterIntent.putExtra("twitteraction", 4);
            startActivityForResult(twitterIntent, 4);
        } else {
            twitterIntent.putExtra("twitteraction", 1);
            startActivityForResult(twitterIntent, 1);
        }
    }

    private void sendOmniture() {
        // Omniture data
        Map<String, String> map = new HashMap<String, String>();
        String title = String.format("%s/view/%s", "twitter", "99914103");
        map.put("pageName", title);
        OmnitureManager.get().trackPage(map);
    }

    private void showDialog() {
        // The flag is saved as soon as the dialog is shown, so later resumes skip it.
        if (!SharedPreferenceProvider.get().get("twitterPopup", false)) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                    getActivity());
            builder.setMessage(getResources().getString(R.string.settings_twitter_disclaimer)).setCancelable(
                    false).setTitle(
                    getResources().getString(R.string.settings_twitter_disclaimer_title));
            // The dialog can't be cancelled; the OK button only closes it.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            android.support.v7.app.AlertDialog alert = builder.create();
            alert.show();
            SharedPreferenceProvider.get().save("twitterPopup", true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 || requestCode == 4) {
            // Result codes 1 and 139 mark the returned tweet favorited, and 4 and 34 unmark it.
            // The tweet is found by its "id" extra, compared without case; a missing id changes
            // nothing.
            if (resultCode == 1 || resultCode == 4 || resultCode == 139 || resultCode == 34) {
                String twitterid = null;
                if (data != null)
                    twitterid = data.getStringExtra("id");
                if (!Extensions.IsNullOrEmpty(twitterid)) {
                    List<Tweet> tweets = mAdapter.getTwitterList();
                    for (Tweet tt : tweets) {
                        if (twitterid.equalsIgnoreCase(tt.getId())) {
                            if (resultCode == 1 || resultCode == 139) {
                                tt.setIsFavorited(true);
                            } else
                                tt.setIsFavorited(false);
                            break;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
            // Result 139 also shows the already-favorited toast, even when no id came back.
            if (resultCode == 139) {
                new MedpulseException(getResources().getString(
                        R.string.twitter_already_favorited)).showToast(getActivity(), Toast.LENGTH_LONG);
            }
        }
    }


    /**
     * Starts a TwitterFavorite pass; called after every successful feed load.
     */
    public void getTwitterStatus() {
        AsyncTask<Void, Void, Void> asyncTask = new TwitterFavorite();
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class TwitterFavorite extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            final TwitterApp mTwitter = new TwitterApp();
            try {
                // Skips the account lookup while the activity is finishing or being recreated.
                if (!getActivity().isFinishing() && !getActivity().isChangingConfigurations()) {

                    mTwitter.init(getActivity(), "YOUR_TWITTER_CONSUMER_KEY",
                            "YOUR_TWITTER_CONSUMER_SECRET");
                    // Without a stored access token, no flags change.
                    if (mTwitter.hasAccessToken()) {

                        List<String> ids = mTwitter.getTweetStatus();
                        if (mAdapter != null) {
                            List<Tweet> tweets = mAdapter.getTwitterList();
                            // Each tweet is marked favorited exactly when its id, compared without
                            // case, is in the returned list; a null or empty list leaves every
                            // flag as it was.
                            if (tweets != null && tweets.size() > 0 && ids != null && ids.size() > 0) {
                                for (Tweet tt : tweets) {
                                    boolean isFavorited = false;
                                    for (String id : ids) {
                                        if (id.equalsIgnoreCase(tt.getId())) {
                                            isFavorited = true;
                                            break;
                                        }
                                    }
                                    tt.setIsFavorited(isFavorited);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure is only logged, and flags already set stay.
                Trace.e("Twitter", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Redraws the list with the flags set in the background; nothing happens while no
            // adapter exists.
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();

            super.onPostExecute(result);
        }
    }
}
