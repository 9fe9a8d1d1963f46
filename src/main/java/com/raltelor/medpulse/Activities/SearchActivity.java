package com.raltelor.medpulse.Activities;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.raltelor.medpulse.Fragments.SearchFragment;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.Utilities;

import java.util.HashMap;

/**
 * Phone search: a SearchView in the action bar, results in an embedded SearchFragment.
 */
public class SearchActivity extends BaseActivity {

    static String TAG = SearchActivity.class.getSimpleName();
    private static final String SEARCH_FRAGMENT_TAG = "searchfragment";

    SearchView mSearchView;

    /**
     * Puts a tapped spelling suggestion into the search box without submitting it.
     */
    private final SearchFragment.ISearchSuggestionListener mSuggestionListener = new SearchFragment.ISearchSuggestionListener() {
        @Override
        public void OnSuggestionChanged(String suggestionText) {
            mSearchView.setQuery(suggestionText, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.isPhone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        mSearchView = new SearchView(actionBar.getThemedContext());
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQueryHint(getString(R.string.search_placeholder));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(mSearchView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    HashMap<String, String> stateDict = new HashMap<>();
                    stateDict.put("pageName", "search/click");
                    OmnitureManager.get().trackPage(stateDict);
                }
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return search(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only a submit searches.
                return true;
            }
        });

        // A retained fragment from before a recreation reports to this activity's search box.
        SearchFragment retained = (SearchFragment) getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
        if (retained != null) {
            retained.setSearchSuggestionListener(mSuggestionListener);
        }

        // A query handed over with the search intent is searched right away.
        String query = getIntent().getStringExtra(SearchManager.QUERY);
        if (savedInstanceState == null && Intent.ACTION_SEARCH.equals(getIntent().getAction())
                && !Extensions.IsNullOrEmpty(query)) {
            mSearchView.setQuery(query, true);
        } else {
            mSearchView.requestFocus();
        }
    }

    /**
     * Shows the results for the query in the embedded SearchFragment, or a toast when offline.
     */
    private boolean search(String query) {
        if (!Utilities.isNetworkAvailable()) {
            new MedpulseException(getString(R.string.error_connection_required)).showToast(this, Toast.LENGTH_LONG);
            return false;
        }
        mSearchView.clearFocus();
        SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
        if (searchFragment == null) {
            searchFragment = SearchFragment.newInstance(false, query);
            searchFragment.setSearchSuggestionListener(mSuggestionListener);
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, searchFragment, SEARCH_FRAGMENT_TAG).commit();
        } else {
            searchFragment.bindSearchTerm(query);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
