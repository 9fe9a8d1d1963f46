/*
 * Shows search results in a dialog fragment that fetches pages of JSON results over the network
 * and renders them in a RecyclerView, with a second list for spelling suggestions when nothing
 * matches. A query arrives through newInstance or bindSearchTerm, is URL-encoded into mQuery, and
 * is formatted into the search URL together with pageIndex. SearchCallback parses the first page,
 * builds the SearchAdapter and advances pageIndex, after which the scroll listener appends further
 * pages to the same mSearch while the loading flag allows. Each loaded batch triggers
 * getCommentsCount, which fills per-feed comment counts and refreshes the adapter. onDismiss
 * releases the image fetcher, adapters, parsed results and pending requests.
 */
package com.raltelor.medpulse.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.raltelor.medpulse.Activities.HomeActivity;
import com.raltelor.medpulse.Adapters.SearchAdapter;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.IFragmentListener;
import com.raltelor.medpulse.LiveFyre.LiveFyreClient;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Search;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.Parsers.SearchResponseParser;
import com.raltelor.medpulse.Utils.RequestHelper;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.imagelibrary.util.ImageFetcher;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This file shows the search fragment
 */

public class SearchFragment extends BaseDialogFragment {

    private static final String ARG_SHOW_AS_DIALOG = "DetailedFragment.ARG_SHOW_AS_DIALOG";

    static int MAX_LENGTH = 25;

    SearchAdapter mSearchAdapter;
    /**
     * Parsed result of the current query; the first page replaces it, later pages append their
     * Feeds to it, and onDismiss and emptySearch set it to null.
     */
    Search mSearch;
    IFragmentListener mFragmentListener;
    /**
     * Holds the raw text from setSearchTerm until onCreateView encodes it; after that, and after
     * bindSearchTerm, it holds the URL-encoded form, which is also the text the no-results header
     * displays, e.g. heart+attack for "heart attack".
     */
    String mQuery;
    SearchCallback mSearchCallback;
    ImageFetcher mImageFetcher;
    View mSearchingView;
    View mtvQueryPrompt;
    RecyclerView lvSearch;
    RecyclerView mLvSuggest;
    TextView mtvNoResults;
    TextView mTvSuggestHint;
    String PAGE_INDEX_KEY = "PAGE_INDEX";
    /**
     * Zero-based index of the next page to request; each successful response adds one,
     * bindSearchTerm resets it to 0, and a saved state restores the last loaded index instead.
     */
    int pageIndex = 0;
    /**
     * Scratch values refreshed on every scroll event to decide whether the last row is on screen.
     */
    int pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * Gates infinite scroll. It is cleared when a page request starts and set again by a new
     * search, or while fewer feeds are held than TotalItems.
     */
    private boolean loading = true;
    ISearchSuggestionListener mSearchSuggestionListener;


    /**
     * Creates the shared callback on first use; the lock is on the SearchCallback class object, so
     * every fragment instance contends for the same lock. After onDismiss clears the field, a
     * later call builds a fresh callback.
     */
    public SearchCallback getSearchCallback() {
        synchronized (SearchCallback.class) {
            if (mSearchCallback == null)
                mSearchCallback = new SearchCallback();
        }
        return mSearchCallback;
    }

    public IFragmentListener getFragmentListener() {
        return mFragmentListener;
    }

    public void setFragmentListener(IFragmentListener fragmentListener) {
        this.mFragmentListener = fragmentListener;
    }

    public ISearchSuggestionListener getSearchSuggestionListener() {
        return mSearchSuggestionListener;
    }

    public void setSearchSuggestionListener(ISearchSuggestionListener searchSuggestionListener) {
        this.mSearchSuggestionListener = searchSuggestionListener;
    }

    public SearchFragment() {
        // Required empty public constructor
    }

    public static SearchFragment newInstance(Bundle args) {
        return new SearchFragment();
    }

    /**
     * Stores the dialog flag in the arguments but keeps the query only in a field; the raw text is
     * encoded later by onCreateView.
     */
    public static SearchFragment newInstance(boolean show, String query) {
        SearchFragment searchFragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_AS_DIALOG, show);
        searchFragment.setArguments(args);
        searchFragment.setSearchTerm(query);

        return searchFragment;
    }

    public static SearchFragment newInstance(String query) {
        return newInstance(true, query);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content is set, which is why the title is
        // removed here as the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Restores the page index for a recreated dialog; onSaveInstanceState explains why the
        // stored value is one less than the live index.
        if (savedInstanceState != null)
            pageIndex = savedInstanceState.getInt(PAGE_INDEX_KEY);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mQuery, mSearch and the callback across configuration
        // changes, while onCreateView rebuilds the views.
        setRetainInstance(true);
        if (savedInstanceState != null)
            pageIndex = savedInstanceState.getInt(PAGE_INDEX_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        mImageFetcher = new ImageFetcher(getActivity(), 480);
        mImageFetcher.addImageCache(getFragmentManager(), RaltelorApplication.getImageCache());
        mImageFetcher.setLoadingImage(R.drawable.placeholder_image);
        mtvQueryPrompt = rootView.findViewById(R.id.tvQueryPrompt);

        lvSearch = (RecyclerView) rootView.findViewById(R.id.lvSearch);
        mLvSuggest = (RecyclerView) rootView.findViewById(R.id.lvSuggest);

        // Final so the scroll listener below can read positions from it.
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        lvSearch.setLayoutManager(mLayoutManager);

        LinearLayoutManager mLayoutManagerSuggest = new LinearLayoutManager(getActivity());
        mLvSuggest.setLayoutManager(mLayoutManagerSuggest);
        mSearchingView = rootView.findViewById(R.id.SearchingView);
        mtvNoResults = (TextView) rootView.findViewById(R.id.tvNoResults);
        mTvSuggestHint = (TextView) rootView.findViewById(R.id.tvSuggestHint);

        // Pauses image work while the list is dragged or flinging. The AbsListView constants equal
        // RecyclerView's dragging and settling states by value (1 and 2), so the comparison
        // matches RecyclerView states.
        lvSearch.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }

                super.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires the next page when the last visible row reaches the end of the adapter:
                // with 6 rows on screen starting at position 14 and 20 items, 6 + 14 >= 20 sends a
                // request. loading is cleared first, so scroll events that arrive before the
                // response send no duplicates.
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                if (loading)
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        loading = false;

                        String url = String.format(Constants.CONTENT_SEARCH_URL, Constants.PAGE_COUNT, pageIndex, mQuery);
                        RequestHelper.getInstance().addJSONObjectRequest(Request.Method.GET, url, null, new ICallbackEvent<JSONObject, String>() {

                            @Override
                            public void onCompleted(JSONObject response) {
                                // Appends the new feeds to the existing result rather than
                                // replacing it, and keeps the first page's TotalItems, which
                                // decides whether more pages remain: with TotalItems 45, paging
                                // stays on while 40 feeds are held and stops once 45 are held.
                                Search search = new SearchResponseParser().parseSearchResponse(response);
                                if (search.Feeds != null)
                                    mSearch.Feeds.addAll(search.Feeds);
                                mSearch.StartItem = search.StartItem;
                                mSearchAdapter.setFeeds(mSearch.Feeds);
                                mSearchAdapter.setSearch(mSearch);
                                mSearchAdapter.notifyDataSetChanged();
                                pageIndex += 1;

                                if (mSearch.Feeds.size() < mSearch.TotalItems)
                                    loading = true;

                                // Counts are fetched again for the whole accumulated list, not
                                // just the new page.
                                getCommentsCount(mSearch.Feeds);
                            }

                            @Override
                            public void onError(String msg) {
                                // A failed page is asked for again on the next scroll.
                                loading = true;
                            }
                        });
                    }
            }
        });

        // On tablets the dialog is pinned to the top right instead of centred.
        if (!getResources().getBoolean(R.bool.isPhone)) {
            setDialogPosition();
        }


        // get search content
        if (mQuery != null && !mQuery.equalsIgnoreCase("")) {
            // Encoded here, once: a view made again for the retained fragment finds it encoded.
            // Every paged URL built from mQuery reuses the encoded form.
            if (savedInstanceState == null)
                mQuery = URLEncoder.encode(mQuery);
            // On a recreated view pageIndex holds the restored last loaded page, so that page is
            // fetched again and SearchCallback rebuilds the result list from it alone.
            String url = String.format(Constants.CONTENT_SEARCH_URL, Constants.PAGE_COUNT, pageIndex, mQuery);
            mSearchingView.setVisibility(View.VISIBLE);
            RequestHelper.getInstance().addJSONObjectRequest(Request.Method.GET, url, null, getSearchCallback());
        }
        return rootView;
    }

    /**
     * Anchors the dialog to the top right corner, stretches it to full height, pushes it 120 dp
     * down and keeps the soft keyboard hidden when it opens; it needs getDialog to return the
     * shown dialog.
     */
    private void setDialogPosition() {
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.y = dpToPx(120);
        window.setAttributes(wlp);
    }

    /**
     * Scales by the screen density and truncates the result: at density 2.0, 120 dp gives 240 px;
     * at 1.5 it gives 180.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the early-exit flag set in onPause so image loads run again.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDismiss may already have closed and cleared the fetcher, hence the null check.
        if (mImageFetcher != null)
            mImageFetcher.closeCache();
        // Returns focus to the home screen's search field when the dialog goes away but the
        // activity stays.
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof HomeActivity) {
            ((HomeActivity)getActivity()).requestFocusForSearchView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unpauses image work and tells it to end early, so loads stop while the fragment is
        // hidden, then flushes the cache; onResume clears the early-exit flag.
        if (mImageFetcher != null) {
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Drops everything tied to the current results so a dismissed dialog keeps no adapters,
        // data or image cache, then asks RequestHelper to cancel pending requests.
        super.onDismiss(dialog);
        if (mImageFetcher != null) {
            mImageFetcher.flushMemoryCache();
            mImageFetcher.closeCache();
            mImageFetcher = null;
        }

        if (mSearchCallback != null)
            mSearchCallback = null;

        if (lvSearch != null) {
            lvSearch.setOnClickListener(null);
            lvSearch.clearOnScrollListeners();
            lvSearch.setAdapter(null);
            mSearchAdapter = null;
            mSearch = null;
        }

        if (mLvSuggest != null) {
            mLvSuggest.setOnClickListener(null);
            mLvSuggest.clearOnScrollListeners();
            mLvSuggest.setAdapter(null);
        }

        RequestHelper.getInstance().cancelPending();
    }

    /**
     * Starts a fresh search from page 0 with the shared callback and re-enables paging; unlike
     * onCreateView it does not show the searching indicator, and a null query is ignored.
     */
    public void bindSearchTerm(String mQuery) {
        if (mQuery != null) {
            this.mQuery = URLEncoder.encode(mQuery);
            this.pageIndex = 0;
            this.loading = true;
            String url = String.format(Constants.CONTENT_SEARCH_URL, Constants.PAGE_COUNT, pageIndex, this.mQuery);
            RequestHelper.getInstance().addJSONObjectRequest(Request.Method.GET, url, null, getSearchCallback());
        }
    }

    /**
     * Resets the screen to the query prompt and drops the results; it touches the views, so
     * onCreateView must have run first. pageIndex is left as it is.
     */
    public void emptySearch() {
        mQuery = "";
        mtvQueryPrompt.setVisibility(View.VISIBLE);
        mTvSuggestHint.setVisibility(View.GONE);
        mLvSuggest.setVisibility(View.GONE);
        lvSearch.setVisibility(View.GONE);
        mtvNoResults.setVisibility(View.GONE);
        mSearch = null;
    }

    public void setSearchTerm(String query) {
        this.mQuery = query;
    }

    /**
     * Notified with the suggestion text after a tapped suggestion has started a new search.
     */
    public interface ISearchSuggestionListener {
        public void OnSuggestionChanged(String query);
    }

    /**
     * Handles the first page of each search: it replaces mSearch, builds a new adapter and
     * advances pageIndex, while later pages go through the scroll listener's own callback.
     */
    public class SearchCallback implements ICallbackEvent<JSONObject, String> {

        @Override
        public void onError(String msg) {
            // With the network up, a failed request is shown the same way as zero results, with
            // the query in the no-results header; offline, a snackbar asks for a connection
            // instead.
            mSearchingView.setVisibility(View.GONE);
            mtvQueryPrompt.setVisibility(View.GONE);
            if (Utilities.isNetworkAvailable()) {
                mtvNoResults.setVisibility(View.VISIBLE);
                mtvNoResults.setText(String.format(getString(R.string.search_spellingsuggestionheader), mQuery));
            } else {
                new MedpulseException(getString(R.string.error_connection_required)).showSnackBar(lvSearch, Snackbar.LENGTH_LONG, null, null);
            }
        }

        @Override
        public void onCompleted(JSONObject response) {
            mSearchingView.setVisibility(View.GONE);
            mtvQueryPrompt.setVisibility(View.GONE);
            if (response != null) {
                mSearch = new SearchResponseParser().parseSearchResponse(response);
                // TotalItems 0 switches to the no-results view and, if the response carries
                // suggestions, shows them below a hint; any other count shows the list and hides
                // both.
                if (mSearch.TotalItems == 0) {
                    lvSearch.setVisibility(View.GONE);
                    mtvNoResults.setVisibility(View.VISIBLE);
                    mtvNoResults.setText(String.format(getString(R.string.search_spellingsuggestionheader), mQuery));
                    if (mSearch != null && mSearch.Suggestions != null && mSearch.Suggestions.size() > 0) {
                        mLvSuggest.setAdapter(new SuggestionAdapter(mSearch.Suggestions));
                        mLvSuggest.setVisibility(View.VISIBLE);
                        mTvSuggestHint.setVisibility(View.VISIBLE);

                    }
                } else {
                    lvSearch.setVisibility(View.VISIBLE);
                    mtvNoResults.setVisibility(View.GONE);
                    mLvSuggest.setVisibility(View.GONE);
                    mTvSuggestHint.setVisibility(View.GONE);
                    // A new adapter is built for each search, so results from an earlier query are
                    // discarded rather than merged.
                    mSearchAdapter = new SearchAdapter(mSearch, getFragmentListener(), getActivity(), mImageFetcher);
                    lvSearch.setAdapter(mSearchAdapter);

                    //get the comment counts for feeds
                    if (mSearch.Feeds != null && mSearch.Feeds.size() > 0)
                        getCommentsCount(mSearch.Feeds);

                    // Sends the search to OmnitureManager with the result count and the encoded
                    // query, each prefixed with app-mp-, e.g. app-mp-12 for twelve results.
                    HashMap<String, String> params = new HashMap<>();
                    OmnitureManager.get().setBeacon("mp-srch", "btn_sub");
                    params.put("pageName", "browse-search/view");
                    params.put("wapp.filter", "app_search");
                    params.put("wapp.results", "app-mp-" + mSearch.TotalItems);
                    params.put("wapp.query", "app-mp-" + mQuery);
                    OmnitureManager.get().trackPage(params);
                    pageIndex += 1;      // increment page index.
                }
            }
        }
    }

    /**
     * Gets the input method service from the application context and hides the keyboard for the
     * view that holds focus; it does nothing when no view is focused or that view has no window
     * token.
     */
    public void hideKeyboard(Activity activity) {
        if (activity != null) {
            Object inputManager = RaltelorApplication.get().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && inputManager instanceof InputMethodManager) {
                InputMethodManager im = (InputMethodManager) inputManager;
                if (im != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null)
                    im.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Lists the spelling suggestions from a no-results response; its rows show the list passed in,
     * while taps read the enclosing fragment's mSearch.
     */
    private class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.ViewHolder> {

        private List<String> mSuggestions;

        public SuggestionAdapter(List<String> suggestions) {
            mSuggestions = suggestions;
        }

        @Override
        public SuggestionAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Context context = viewGroup.getContext();

            LayoutInflater inflater = LayoutInflater.from(context);
            View suggestionView = inflater.inflate(R.layout.suggestion_list_item, viewGroup, false);
            return new ViewHolder(suggestionView);
        }

        @Override
        public void onBindViewHolder(SuggestionAdapter.ViewHolder holder, int position) {
            holder.bind(position);

        }

        @Override
        public int getItemCount() {
            if (mSuggestions != null)
                return mSuggestions.size();
            else
                return 0;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView mTextView;

            public ViewHolder(View itemView) {

                super(itemView);
                mTextView = (TextView) itemView.findViewById(R.id.tvSuggest);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tap reads mSearch.Hints at the row's position, not the displayed
                        // Suggestions list, and checks bounds against Hints; a null or empty hint
                        // does nothing.
                        if (getPosition() < mSearch.Hints.size()){
                            String suggestion = mSearch.Hints.get(getPosition());
                            if (!Extensions.IsNullOrEmpty(suggestion)) {
                                // bindSearchTerm encodes the hint and resets paging before the
                                // listener hears of it.
                                bindSearchTerm(suggestion);

                                if (mSearchSuggestionListener != null)
                                    mSearchSuggestionListener.OnSuggestionChanged(suggestion);
                            }
                        }
                    }
                });
            }

            public void bind(int position){
                // Out-of-range positions and null entries leave the recycled row's previous text
                // in place.
                if (mSuggestions != null && position < mSuggestions.size()) {
                    String suggestion = mSuggestions.get(position);
                    if (suggestion != null)
                        mTextView.setText(suggestion);
                }
            }
        }
    }

    /**
     * Collects each feed's article id and asks LiveFyreClient for all their comment counts in one
     * call, getting back a map keyed by article id. Feeds missing from the map keep their old
     * count, and a failed call leaves every count unchanged.
     */
    private void getCommentsCount(final List<Feed> lstFeeds) {
        List<String> lstArticleidentifiers = new ArrayList<String>();
        for (Feed objFeed : lstFeeds) {
            lstArticleidentifiers.add(objFeed.getArticleId());
        }

        LiveFyreClient liveFyreClient = new LiveFyreClient();
        liveFyreClient.getCountForArticles(lstArticleidentifiers, new ICallbackEvent<Map<String, Integer>, String>() {
            @Override
            public void onCompleted(Map<String, Integer> response) {

                for (Feed objFeed : lstFeeds) {
                    if (response.containsKey(objFeed.getArticleId())) {
                        objFeed.CommentCount = response.get(objFeed.getArticleId());
                    }
                }
                // Counts can come back after the dialog has closed and dropped the adapter.
                if (mSearchAdapter == null) return;
                mSearchAdapter.setFeeds(lstFeeds);
                mSearchAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    // stores the index of the last loaded page
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pageIndex is the next page to fetch, so the last loaded page is one less: after three
        // pages pageIndex is 3 and 2 is stored; with nothing loaded, 0 is stored as it is.
        super.onSaveInstanceState(outState);
        if (pageIndex > 0)
            outState.putInt(PAGE_INDEX_KEY, pageIndex - 1);
        else
            outState.putInt(PAGE_INDEX_KEY, pageIndex);
    }

}
