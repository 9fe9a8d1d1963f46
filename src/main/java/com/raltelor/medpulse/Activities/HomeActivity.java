/*
 * Hosts the main screen: a toolbar with search, a left navigation drawer, and a content frame
 * holding the HomeFragment, plus a second feed frame on tablets that shows either a FeedFragment
 * or a TwitterFragment. Startup builds the drawer and home fragment, then onResume asks the
 * subscription provider for the user's subscriptions. SubscriptionCallbackEvent receives that
 * list, stores it in mSubscriptions and calls initializeFragments, which binds the home fragment
 * and, on tablets, fills the feed frame. Phones open separate activities for search, feeds,
 * settings and debug pages, where tablets swap fragments in place. The selected subscription, its
 * type and the feed-frame tag are kept in fields and saved across recreation. A pending slideshow
 * push redirect is checked on every resume.
 */
package com.raltelor.medpulse.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelor.medpulse.Appboy.UserTagger;
import com.raltelor.medpulse.Fragments.DebugFragment;
import com.raltelor.medpulse.Fragments.FeedFragment;
import com.raltelor.medpulse.Fragments.HomeFragment;
import com.raltelor.medpulse.Fragments.PushFragment;
import com.raltelor.medpulse.Fragments.SearchFragment;
import com.raltelor.medpulse.Fragments.TwitterFragment;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.Interfaces.IFragmentListener;
import com.raltelor.medpulse.Interfaces.ISubscriptionProvider;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Push.SlideShowPush;
import com.raltelor.medpulse.Models.Subscription;
import com.raltelor.medpulse.Models.Tuples;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.ProviderFactory;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Services.UpdateService;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Enumerations.FragmentTags;
import com.raltelor.medpulse.Utils.Enumerations.ListType;
import com.raltelor.medpulse.Utils.Enumerations.SubscriptionType;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.LogoutHandler;
import com.raltelor.medpulse.Utils.Reflector;
import com.raltelor.medpulse.Utils.RequestHelper;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.imagelibrary.Imager;
import com.beltenex.imagelibrary.util.ImageFetcher;
import com.beltenex.logging.Trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raltelor.com.brandpromo.Activities.SlideshowViewerActivity;
import raltelor.com.brandpromo.Utils.BrandUtil;

public class HomeActivity extends BaseStateReceiverActivity implements IFragmentListener {

  static String TAG = "HomeActivity";

  public View getRootView() {
    return mRootView;
  }

  View mRootView;
  /**
   * Shared by every subscription request this activity makes (onResume, refresh, user-subscription
   * tag), so each completed load re-runs initializeFragments.
   */
  SubscriptionCallbackEvent mSubscriptionCallbackEvent;

  View mSearchingView;

  DrawerAdapter mDrawerAdapter;
  /**
   * The feed fragment currently shown in the tablet feed frame; loadTwitterFragment sets it to
   * null, which refreshFeeds reads as "Twitter is showing".
   */
  FeedFragment mFeedFragment;

  IFeedProvider mFeedProvider;
  ISubscriptionProvider mSubscriptionProvider;
  ProgressBar loading;
  /**
   * Last subscription list delivered by SubscriptionCallbackEvent; null until the first load
   * completes, and initializeFragments and refreshFeeds do nothing while it is null.
   */
  List<Subscription> mSubscriptions;

  /**
   * Assigned only in the tablet branch of onCreateOptionsMenu, so on phones resetUpdating skips
   * the refresh item and only hides the searching view.
   */
  private Menu mMenu;
  /**
   * Tablet-only action view; on phones it stays null and getSearchViewText returns an empty
   * string.
   */
  private SearchView mSearchView;
  private MenuItem mSearchMenuItem;
  ImageFetcher mImageFetcher;

  /**
   * Which fragment the tablet feed frame shows; null means the default feed list, and it is saved
   * in onSaveInstanceState under "Tag".
   */
  private Enumerations.FragmentTags mTag;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    View contentView = findViewById(R.id.content_frame);
    View feedView = findViewById(R.id.feed_frame);
    // Returns early when either frame is missing from the inflated layout, so the weight change
    // only applies to layouts that have both panes.
    if (feedView == null || contentView == null) return;
    LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
    LinearLayout.LayoutParams feedParams = (LinearLayout.LayoutParams) feedView.getLayoutParams();

    // Checks the orientation of the screen
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !Utilities.isPhone()) {
      // With weights 1 and 3 the content pane takes 1/4 of the shared width in tablet landscape;
      // otherwise 1 and 2.5 give it about 1/3.5, roughly 29 percent.
      contentParams.weight = 1.0f;
      feedParams.weight = 3.0f;
    } else {
      contentParams.weight = 1.0f;
      feedParams.weight = 2.5f;
    }
  }

  /**
   * Set false by selectItem and true again when the drawer opens, so closing the drawer logs a
   * home page view only when no drawer item was chosen.
   */
  boolean shouldSendHome = true;

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Cancels requests and image loads left from a previous screen before this one starts its own.
    RequestHelper.getInstance().cancelPending();
    Imager.with(RaltelorApplication.get()).cancelAll();

    setContentView(R.layout.activity_home);
    loading = (ProgressBar) findViewById(R.id.home_progress);
    showLoading(true);

    // The launch counter goes up at most once per time "should_increment" is set, because the flag
    // is cleared right after the count is saved in the "persistent" store.
    if (SharedPreferenceProvider.get().get("should_increment", false)) {
      int count = SharedPreferenceProvider.get().get("launch_count", 0, "persistent");
      count++;
      SharedPreferenceProvider.get().save("launch_count", count, "persistent");
      SharedPreferenceProvider.get().save("should_increment", false);
    }

    mSubscriptionCallbackEvent = new SubscriptionCallbackEvent();
    mSubscriptionProvider = ProviderFactory.get().getSubscriptionProvider();
    mFeedProvider = ProviderFactory.get().getFeedProvider();

    mRootView = findViewById(R.id.main);

    // Phones are locked to portrait, so the orientation-based weights in onConfigurationChanged
    // only ever see landscape on tablets.
    if (getResources().getBoolean(R.bool.isPhone)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // After recreation the fragment manager already holds the home fragment; its listener and feed
    // provider are set again because they belong to this new activity instance.
    HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HOMEFRAGMENT_TAG);
    if (homeFragment == null) {
      homeFragment = HomeFragment.newInstance(this, mFeedProvider, null);
      getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, homeFragment, HOMEFRAGMENT_TAG).commit();
    } else {
      homeFragment.setFragmentListener(this);
      homeFragment.setmFeedProvider(mFeedProvider);
    }

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setTitle("Raltelor Medpulse");
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    // Drawer titles come from a string array; their order must match the position cases in
    // selectItem and the separator positions in DrawerAdapter.ViewHolder.bind.
    mDrawerItemNames = getResources().getStringArray(R.array.drawer_items);
    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerList = (RecyclerView) findViewById(R.id.left_drawer);

    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    mDrawerList.setLayoutManager(layoutManager);
    mDrawerAdapter = new DrawerAdapter(mDrawerItemNames);
    mDrawerList.setAdapter(mDrawerAdapter);
    // Both accessibility strings reuse the same resource; the toggle draws the hamburger icon and
    // drives the open and close callbacks below.
    mDrawerToggle = new ActionBarDrawerToggle(
        this,
        mDrawerLayout,
        toolbar,
        R.string.alert_ok,
        R.string.alert_ok) {
      // On close the menu is rebuilt, and a home page view is tracked unless an item was selected
      // (shouldSendHome false) or a push redirect is still pending.
      @Override
      public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        invalidateOptionsMenu();
        if (shouldSendHome && !shouldRedirectFromPush()) trackOmniture();
      }

      // Opening resets shouldSendHome, hides the keyboard, overlay and hint bubble, stops any
      // refresh spinner, and starts UpdateService each time the drawer is opened.
      @Override
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        shouldSendHome = true;
        hideKeyboard(HomeActivity.this);
        View semiTransparentView = getSemiTransparentView();
        if (semiTransparentView != null) {
          semiTransparentView.setVisibility(View.GONE);
        }

        HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HOMEFRAGMENT_TAG);
        if (homeFragment != null) {
          homeFragment.hideHintBubble();
        }
        resetUpdating();
        invalidateOptionsMenu();
        Intent updateServiceIntent = new Intent(HomeActivity.this, UpdateService.class);
        startService(updateServiceIntent);
      }
    };
    mDrawerLayout.setDrawerListener(mDrawerToggle);

    // Only tablets restore the feed-frame state, matching onSaveInstanceState; the default of -1
    // from getInt is not used because "Type" is always written.
    if (!getResources().getBoolean(R.bool.isPhone)) {
      if (savedInstanceState != null) {
        Serializable serializedTag = savedInstanceState.getSerializable("Tag");
        if (serializedTag != null) mTag = (FragmentTags) serializedTag;
        mSubscriptionType = savedInstanceState.getInt("Type");
        mSubscriptionId = savedInstanceState.getString("SubscriptionId");
      }
      mSearchingView = findViewById(R.id.SearchingView);
    }

    initImageFetcher();

    // registerAlarm is called on every creation of this activity, including recreation after
    // rotation.
    RaltelorApplication.registerAlarm();
  }

  /**
   * Launches SlideshowViewerActivity with the push's content URL, editorial flag and slide type
   * when shouldRedirectFromPush allows it and the intent carries a SlideShowPush parcel; any
   * exception is logged and the home screen stays.
   */
  private void handleSlideShowPushRedirect() {
    Intent intent = getIntent();
    if (shouldRedirectFromPush()) {
      Trace.d("pushe-test", "home activity knows its a slide show push ");
      SlideShowPush slideShowPushObject = intent.getParcelableExtra("slide_show_push_object");
      if (slideShowPushObject != null) {
        Trace.d("pushe-test", "slide show push bundle is not null starting slideshow activity");
        try {
          // The brand library is configured with the decrypted cookie, the logged-in user id and
          // the tracking manager before its viewer activity is started.
          BrandUtil.InitBrandConfig(SharedPreferenceProvider.get().getDecrypted("pref_cookie", ""), (RaltelorApplication.get().getLoggedInUserId()), OmnitureManager.get());
          Intent startIntent = new Intent(this.getApplication(), SlideshowViewerActivity.class);
          startIntent.putExtra("slideshowUrl", slideShowPushObject.contentUrl);
          startIntent.putExtra("isEditorial", slideShowPushObject.isEditorial);
          startIntent.putExtra("slideType", slideShowPushObject.slideType);
          startIntent.putExtra("viewing_push_medpulse", true);
          // mark the redirect as shown so it is not repeated
          SharedPreferenceProvider.get().save("slideshow_redirect_is_shown", true);
          this.startActivity(startIntent);
          Trace.d("pushe-test", "slide show activity started");
        } catch (Exception e) {
          Trace.d("pushe-test", "exception in starting the slide show activity: " + e.getMessage());
          Trace.e(TAG, e.getMessage());
        }
      }
    }
  }

  /**
   * A redirect happens only when the intent extra "redirect_push_medpulse" is true and the stored
   * "slideshow_redirect_is_shown" flag reads false; an absent flag defaults to true and blocks it.
   */
  private boolean shouldRedirectFromPush() {
    boolean wasRedirectAlreadyShown = SharedPreferenceProvider.get().get("slideshow_redirect_is_shown", true);
    boolean shouldRedirect = getIntent().getBooleanExtra("redirect_push_medpulse", false);
    return shouldRedirect && !wasRedirectAlreadyShown;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // User registration and tagging run on every onStart, so each return to the foreground repeats
    // them.
    UserTagger userTagger = new UserTagger(getApplicationContext());
    userTagger.registerUser();
    userTagger.tagUser();
  }

  /**
   * This factory hook runs for views inflated in this activity's context, re-fetching both
   * providers from ProviderFactory each time.
   */
  @Override
  public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
    mFeedProvider = ProviderFactory.get().getFeedProvider();
    mSubscriptionProvider = ProviderFactory.get().getSubscriptionProvider();
    return super.onCreateView(parent, name, context, attrs);
  }

  /**
   * Stops the refresh spinner, lets pending image work exit early and flushes the image cache; the
   * drawer adapter is dropped here and rebuilt in onResume.
   */
  @Override
  protected void onPause() {
    super.onPause();
    resetUpdating();
    if (mImageFetcher != null) {
      mImageFetcher.setExitTasksEarly(true);
      mImageFetcher.flushCache();
    }
    if (mDrawerList != null) {
      mDrawerList.setOnClickListener(null);
      mDrawerList.setAdapter(null);
      mDrawerAdapter = null;
    }
  }

  /**
   * Writes the three tablet feed-frame values that onCreate reads back from savedInstanceState.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putSerializable("Tag", mTag);
    outState.putInt("Type", mSubscriptionType);
    outState.putString("SubscriptionId", mSubscriptionId);
    super.onSaveInstanceState(outState);
  }

  /**
   * Cancels outstanding requests, closes the image cache and releases the drawer adapter; the
   * reflective InputMethodManager calls are wrapped so a failure cannot break destruction.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    RequestHelper.getInstance().cancelPending();
    if (mImageFetcher != null) {
      mImageFetcher.flushMemoryCache();
      mImageFetcher.closeCache();
      mImageFetcher = null;
    }
    if (mDrawerList != null) {
      mDrawerList.setAdapter(null);
      mDrawerAdapter = null;
    }
    try {
      fixInputMethodManager();
    } catch (Exception ex) {
      // ignored
    }
  }

  /**
   * The home view is tracked before handleSlideShowPushRedirect because that method stores the
   * shown flag, which would change what shouldRedirectFromPush returns.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (!shouldRedirectFromPush()) {
      trackOmniture();
    }
    // Providers are re-read when null because onCreate may not have run on this instance path
    // before a resume.
    handleSlideShowPushRedirect();
    if (mSubscriptionProvider == null)
      mSubscriptionProvider = ProviderFactory.get().getSubscriptionProvider();

    if (mFeedProvider == null) mFeedProvider = ProviderFactory.get().getFeedProvider();

    // Reloads subscriptions only when the saved subscription string changed; see
    // subscriptionListChanged.
    subscriptionListChanged();
    if (mImageFetcher != null) {
      mImageFetcher.setExitTasksEarly(false);
    }
    // Recreates the adapter that onPause removed and resyncs the toggle icon with the drawer
    // state.
    if (mDrawerList != null) {
      mDrawerAdapter = new DrawerAdapter(mDrawerItemNames);
      mDrawerList.setAdapter(mDrawerAdapter);
      if (mDrawerToggle != null) {
        mDrawerToggle.syncState();
      }
    }
  }

  /**
   * Back first closes an open drawer; only a closed drawer lets the activity handle back normally.
   */
  @Override
  public void onBackPressed() {
    if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
      mDrawerLayout.closeDrawer(GravityCompat.START);
      return;
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Phones get a plain search item that opens SearchActivity; tablets get an inline SearchView
   * wired to a SearchFragment dialog.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_home, menu);

    MenuItem searchItem = menu.findItem(R.id.action_search);
    searchItem.setVisible(true);
    mSearchMenuItem = searchItem;
    if (getResources().getBoolean(R.bool.isPhone)) {
      mSearchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          showSearchActionBar();
          // Returning false leaves the click unconsumed, so normal menu handling still runs after
          // SearchActivity is started.
          return false;
        }
      });
    } else {
      /*
       * TABLET
       */
      this.mMenu = menu;
      mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
      // The hint is colored by wrapping the placeholder text in an HTML font tag with the color
      // resource value.
      mSearchView.setQueryHint(Html.fromHtml("<font color = " + getResources().getColor(R.color.search_hint_color) + ">" + getResources().getString(R.string.search_placeholder) + "</font>"));

      // A query set through setSearchingViewText is restored into the expanded view once, then
      // cleared so a later menu rebuild does not restore it again.
      if (mSearchQuery != null && !mSearchQuery.equalsIgnoreCase("")) {
        mSearchView.setQuery(mSearchQuery, false);
        mSearchView.setIconified(false);
        mSearchQuery = "";
        mSearchView.clearFocus();
      }

      // Gaining focus hides the overlay and hint bubble and records a "search/click" page view;
      // losing focus does nothing.
      mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
          if (b) {
            View semiTransparentView = getSemiTransparentView();
            if (semiTransparentView != null) {
              semiTransparentView.setVisibility(View.GONE);
            }

            HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HOMEFRAGMENT_TAG);
            if (homeFragment != null) {
              homeFragment.hideHintBubble();
            }

            HashMap<String, String> stateDict = new HashMap<>();
            stateDict.put("pageName", "search/click");

            OmnitureManager.get().trackPage(stateDict);
          }
        }
      });

      mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
          // Tablets refuse to submit offline, show a long toast and return false.
          if (!getResources().getBoolean(R.bool.isPhone) && !Utilities.isNetworkAvailable()) {
            new MedpulseException(getString(R.string.error_connection_required)).showToast(HomeActivity.this, Toast.LENGTH_LONG);
            return false;
          }

          hideKeyboard(HomeActivity.this);
          // The dialog is only shown when none with tag "searchfragment" exists, so repeated
          // submits do not stack dialogs.
          if (getSupportFragmentManager().findFragmentByTag("searchfragment") == null) {
            SearchFragment searchFragment = SearchFragment.newInstance(query);
            searchFragment.setSearchSuggestionListener(new SearchFragment.ISearchSuggestionListener() {
              @Override
              public void OnSuggestionChanged(String suggestionText) {
                // A picked suggestion replaces the query text without resubmitting it, since the
                // second argument is false.
                mSearchView.setQuery(suggestionText, false);
              }
            });
            searchFragment.show(getSupportFragmentManager(), "searchfragment");
          }
          return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
          // Typing is consumed and ignored; searching starts only on submit.
          return true;
        }
      });
    }
    return true;
  }

  /**
   * Drawer toggle clicks are handled first; search only logs, and refresh starts a spinner and a
   * feed reload.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) return true;

    int id = item.getItemId();
    if (id == R.id.action_search) {
      Log.v(TAG, "Search item clicked");
    }

    if (id == R.id.action_refresh) {
      // checkNoNetwork returns true when a network is available, so the refresh only starts
      // online; offline it shows a snackbar instead.
      if (checkNoNetwork()) {
        // The refresh item's icon is swapped for a rotating ImageView that spins until
        // resetUpdating removes it.
        ImageView iv = (ImageView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.iv_refresh, null);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);
        item.setActionView(iv);

        if (mSearchingView != null) {
          mSearchingView.setVisibility(View.VISIBLE);
        }

        // refreshFeeds does nothing while mSubscriptions is null, in which case the spinner keeps
        // running until something calls resetUpdating.
        refreshFeeds();
      }
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Last decrypted saved-subscription string for which a load was requested;
   * subscriptionListChanged compares against it.
   */
  String mUserSubscriptions = null;

  public String getSearchViewText() {
    return (mSearchView != null ? mSearchView.getQuery().toString() : "");
  }

  /**
   * Pending query to show in the tablet SearchView the next time the menu is built.
   */
  private String mSearchQuery = "";

  public void setSearchingViewText(String query) {
    mSearchQuery = query;
  }

  /**
   * Only acts when the SearchView exists and is not already focused, then toggles the soft
   * keyboard.
   */
  public void requestFocusForSearchView() {
    if (mSearchView != null && !mSearchView.hasFocus()) {
      mSearchView.requestFocus();
      Utilities.toogleKeyboard(this);
    }
  }

  /**
   * Only phones use this path; it clears the hint bubble and overlay before opening SearchActivity
   * with ACTION_SEARCH.
   */
  private void showSearchActionBar() {
    if (getResources().getBoolean(R.bool.isPhone)) {
      HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HOMEFRAGMENT_TAG);
      if (homeFragment != null) {
        homeFragment.hideHintBubble();
      }
      View semiTransparentView = getSemiTransparentView();
      if (semiTransparentView != null) {
        semiTransparentView.setVisibility(View.GONE);
      }

      Intent searchIntent = new Intent(this, SearchActivity.class);
      searchIntent.setAction(Intent.ACTION_SEARCH);
      startActivity(searchIntent);
    }
  }

  /**
   * Navigation Drawer
   */
  private String[] mDrawerItemNames;
  /**
   * Drawer state set up in onCreate; mDrawerList is the RecyclerView that DrawerAdapter fills with
   * mDrawerItemNames.
   */
  private DrawerLayout mDrawerLayout;
  private RecyclerView mDrawerList;
  private ActionBarDrawerToggle mDrawerToggle;

  /**
   * The overlay is looked up each time instead of cached, so callers must handle a null result.
   */
  public View getSemiTransparentView() {
    return findViewById(R.id.semi_transparent);
  }

  /**
   * Binds the drawer title array to rows; clicking a row passes its adapter position to
   * selectItem.
   */
  private class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
      ImageView mImageView;
      TextView mTextView;
      View viewSeparator;

      public ViewHolder(View itemView) {
        super(itemView);
        mImageView = (ImageView) itemView.findViewById(R.id.drawer_item_image);
        mTextView = (TextView) itemView.findViewById(R.id.drawer_item_name);
        viewSeparator = itemView.findViewById(R.id.drawer_item_separator);
        itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            selectItem(getPosition());
          }
        });
      }

      public void bind(int position) {
        // Separators appear under rows 1 and 5, grouping the drawer items by position.
        if (position == 1 || position == 5) {
          viewSeparator.setVisibility(View.VISIBLE);
        } else {
          viewSeparator.setVisibility(View.GONE);
        }
        // Row images are always hidden; only the title text is shown.
        mImageView.setVisibility(View.GONE);
        // A null array, an index past its end or a null title leaves the row's previous text in
        // place.
        if (mTitles != null && position < mTitles.length) {
          String title = mTitles[position];
          if (title != null)
            mTextView.setText(title);
        }
      }
    }

    private String[] mTitles;

    public DrawerAdapter(String[] titles) {
      this.mTitles = titles;
    }

    @Override
    public DrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);

      return new DrawerAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DrawerAdapter.ViewHolder holder, int position) {
      holder.bind(position);
    }

    /**
     * Returns 0 when no titles were given, so an adapter built with null shows an empty drawer.
     */
    @Override
    public int getItemCount() {
      if (mTitles != null) return mTitles.length;
      return 0;
    }
  }

  /**
   * Maps drawer positions 0 to 7 to screens: phones get an Intent to start, tablets get a fragment
   * for the content frame; position 6 opens a logout dialog and position 0 always replaces the
   * home fragment.
   */
  private void selectItem(int position) {
    Fragment fragment = null;
    Intent intent = null;
    boolean isPhone = getResources().getBoolean(R.bool.isPhone);
    Bundle args = new Bundle();
    // Cleared before handling so the drawer close that follows does not also record a home page
    // view.
    shouldSendHome = false;
    switch (position) {
      case 0:
        getSupportActionBar().setTitle("Raltelor Medpulse");
        // The new home fragment is seeded with the cached subscription list, which may still be
        // null.
        HomeFragment homeFragment = HomeFragment.newInstance(this, mFeedProvider, null);

        if (homeFragment != null) {
          homeFragment.setSubscriptionData(mSubscriptions);
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, homeFragment, HOMEFRAGMENT_TAG).commit();
        break;
      case 1:
        if (isPhone) {
          intent = new Intent(this, PushActivity.class);
          intent.putExtra(Constants.BUNDLE_SHOW_UP, true);
        } else {
          fragment = new PushFragment();
        }
        break;
      case 2:
        if (isPhone) {
          intent = new Intent(this, SettingsActivity.class);

          // An empty stored path falls back to "privacy"; for example a stored "" gives the URL
          // "privacy", a stored "policy/v2" is used as is.
          String privacyPath = SharedPreferenceProvider.get().get("PrivacyPath", "");
          String url = privacyPath.equalsIgnoreCase("") ? "privacy" : privacyPath;
          intent.putExtra(Constants.BUNDLE_PAGE_TITLE, getResources().getString(R.string.settings_privacypolicy));
          intent.setData(Uri.parse(url));
        } else {
          fragment = new SettingsWebFragment();
          args.putString(Constants.BUNDLE_PAGE_TITLE, getResources().getString(R.string.settings_privacypolicy));
          String policyPath = SharedPreferenceProvider.get().get("PrivacyPath", "");
          String pageUrl = policyPath.equalsIgnoreCase("") ? "privacy" : policyPath;
          // Tablets also pass whether the page header should be hidden, read from a stored flag
          // that defaults to false.
          args.putBoolean(Constants.BUNDLE_HIDE_HEADER, SharedPreferenceProvider.get().get("HidePrivacyHeader", false));
          args.putString(Constants.BUNDLE_PAGE_URL, pageUrl);
          fragment.setArguments(args);
        }
        break;
      case 3:
        if (isPhone) {
          intent = new Intent(this, SettingsActivity.class);

          String termsPath = SharedPreferenceProvider.get().get("TermsPath", "");
          String url = termsPath.equalsIgnoreCase("") ? "terms" : termsPath;
          intent.putExtra(Constants.BUNDLE_PAGE_TITLE, getResources().getString(R.string.settings_termsuse));
          intent.setData(Uri.parse(url));
        } else {
          fragment = new SettingsWebFragment();
          args.putString(Constants.BUNDLE_PAGE_TITLE, getResources().getString(R.string.settings_termsuse));
          String policyPath = SharedPreferenceProvider.get().get("TermsPath", "");
          String pageUrl = policyPath.equalsIgnoreCase("") ? "terms" : policyPath;
          args.putBoolean(Constants.BUNDLE_HIDE_HEADER, SharedPreferenceProvider.get().get("HideTermsHeader", false));
          args.putString(Constants.BUNDLE_PAGE_URL, pageUrl);
          fragment.setArguments(args);
        }
        break;
      case 4:
        if (isPhone) {
          intent = new Intent(this, SettingsActivity.class);
          intent.putExtra(Constants.BUNDLE_PAGE_URL, "about");
          intent.putExtra(Constants.BUNDLE_PAGE_TITLE, getResources().getString(R.string.settings_about));
        } else {
          fragment = new SettingsWebFragment();
          args.putString(Constants.BUNDLE_PAGE_TITLE, getResources().getString(R.string.settings_about));
          args.putString(Constants.BUNDLE_PAGE_URL, "about");
          fragment.setArguments(args);
        }
        break;
      case 5:
        if (isPhone) {
          intent = new Intent(this, SettingsActivity.class);
          intent.putExtra(Constants.BUNDLE_PAGE_URL, "feedback");
          intent.putExtra(Constants.BUNDLE_PAGE_TITLE, getResources().getString(R.string.settings_feedback));
        } else {
          fragment = new SettingsWebFragment();
          args.putString(Constants.BUNDLE_PAGE_TITLE, getResources().getString(R.string.settings_feedback));
          args.putString(Constants.BUNDLE_PAGE_URL, "feedback");
          fragment.setArguments(args);
        }
        break;
      case 6:
        // The logout confirmation; choosing yes logs out through LogoutHandler and finishes this
        // activity, no just dismisses.
        AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(this);
        logoutBuilder.setMessage(getResources().getString(R.string.alert_logout));
        logoutBuilder.setPositiveButton(getResources().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            LogoutHandler.logout(HomeActivity.this);
            finish();
          }
        });
        logoutBuilder.setNegativeButton(getResources().getString(R.string.alert_no), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        logoutBuilder.show();
        break;
      case 7:
        if (isPhone) {
          intent = new Intent(this, DebugActivity.class);
        } else {
          fragment = new DebugFragment();
        }
        break;
      default:
        break;
    }

    // Intents are only started on phones and fragments only attached on tablets, so an item that
    // sets neither, like logout, does nothing here.
    if (!isPhone) {
      if (fragment != null) {
        // A DialogFragment is shown under a tag built from the position, such as "settings_4";
        // other fragments replace the content frame.
        if (fragment instanceof DialogFragment) {
          ((DialogFragment) fragment).show(getSupportFragmentManager(), "settings_" + position);
        } else {
          final Fragment frag = fragment;
          Handler handler = new Handler();
          // The replace is posted 100 ms later, so it runs after closeDrawer below has started.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag).commit();

            }
          }, 100);
        }
      }
    } else {
      if (isPhone && intent != null) {
        startActivity(intent);
      }
    }

    // The drawer closes for every position, including logout and out-of-range positions.
    mDrawerLayout.closeDrawer(mDrawerList);
  }

  @Override
  public void setTitle(CharSequence title) {
    getActionBar().setTitle(title);
  }

  /**
   * Sizes the image fetcher from calculateSize with the factors 0.5 and 0.3, and attaches the
   * application-wide image cache with fade-in turned off.
   */
  private void initImageFetcher() {
    Tuples.Tuple tuple = Utilities.calculateSize(getResources(), .5, 0.3);
    mImageFetcher = new ImageFetcher(this, (int) tuple.item1, (int) tuple.item2);
    mImageFetcher.addImageCache(getSupportFragmentManager(), RaltelorApplication.getImageCache());
    mImageFetcher.setImageFadeIn(false);
  }

  public ImageFetcher getImageFetcher() {
    return mImageFetcher;
  }

  public void hideToolBar() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
  }

  public void showToolBar() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().show();
    }
  }

  /**
   * Receives the subscription list requested through mSubscriptionProvider, hides the loading bar,
   * stores the list and drives initializeFragments.
   */
  public class SubscriptionCallbackEvent implements ICallbackEvent<List<Subscription>, MedpulseException> {
    @Override
    public void onError(MedpulseException exception) {

      showLoading(false);
      // Offline errors get their message replaced with the connection-required text before the
      // snackbar is shown.
      if (Utilities.isNetworkAvailable() == false) {
        exception.setMessage(getString(R.string.error_connection_required));
      }
      if (mRootView != null) {
        exception.showSnackBar(mRootView, Snackbar.LENGTH_LONG, null, null);
      }

      if (mSearchingView != null) {
        mSearchingView.setVisibility(View.GONE);
      }
    }

    @Override
    public void onCompleted(List<Subscription> items) {
      showLoading(false);
      if (items != null) {
        // The stored list is what refreshFeeds, selectItem and loadFeedFragment read later.
        mSubscriptions = items;
        List<String> specialities = new ArrayList<String>();

        for (Subscription subscription : items) {
          if (subscription.getType() == SubscriptionType.SUBSCRIPTION_TYPE_FEED || subscription.getType() == SubscriptionType.SUBSCRIPTION_TYPE_COLUMNIST)
            specialities.add(subscription.getSubscriptionId());
        }

        initializeFragments();
      } else {
        // A null list is treated as an error with an empty message, so the same snackbar and
        // cleanup run.
        onError(new MedpulseException(""));
      }

      if (mSearchingView != null) {
        mSearchingView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Requests subscriptions when nothing was loaded yet or the stored string changed: cached ""
   * always fetches; cached "a,b" and stored "a,b" skip; stored "" with cached "a" also skips; any
   * exception is only logged.
   */
  private void subscriptionListChanged() {
    try {
      String userSubscriptions = SharedPreferenceProvider.get().getDecrypted("user_saved_subscription", "");

      boolean bFetchSubs = Extensions.IsNullOrEmpty(mUserSubscriptions);
      if (!Extensions.IsNullOrEmpty(userSubscriptions) && userSubscriptions.equalsIgnoreCase(mUserSubscriptions) == false) {
        bFetchSubs = true;
      }

      if (bFetchSubs) {
        mSubscriptionProvider.loadSubscriptionForUser(true, mSubscriptionCallbackEvent);
        // The cache is updated only after a request is issued, so an empty stored string keeps the
        // cache empty and the next resume fetches again.
        mUserSubscriptions = userSubscriptions;
      }
    } catch (Exception ex) {
      Log.e(TAG, "Error occured refreshing subscriptions");
    }
  }

  /**
   * Removes the spinning refresh view, if one is set, and hides the searching overlay; called on
   * drawer open, pause and when a refresh ends.
   */
  public void resetUpdating() {
    if (mMenu != null) {
      MenuItem refresh = mMenu.findItem(R.id.action_refresh);
      if (refresh.getActionView() != null) {
        refresh.getActionView().clearAnimation();
        refresh.setActionView(null);
      }
    }

    if (mSearchingView != null) {
      mSearchingView.setVisibility(View.GONE);
    }
  }

  /**
   * Reloads feeds for feed and columnist subscriptions only; success reloads subscriptions and
   * stops the spinner 500 ms later, failure shows a toast and stops it at once.
   */
  public void refreshFeeds() {
    if (mSubscriptions != null) {
      List<String> feedsSubscriptionIds = new ArrayList<>();
      for (Subscription s : mSubscriptions) {
        if (s.getType() == SubscriptionType.SUBSCRIPTION_TYPE_FEED || s.getType() == SubscriptionType.SUBSCRIPTION_TYPE_COLUMNIST)
          feedsSubscriptionIds.add(s.getSubscriptionId());
      }

      mFeedProvider.getFeedForSpecialities(feedsSubscriptionIds, false, new ICallbackEvent<Map<String, List<Feed>>, MedpulseException>() {
        @Override
        public void onError(MedpulseException exception) {
          exception.showToast(HomeActivity.this, Toast.LENGTH_SHORT);
          // On failure the toolbar spinner, the searching overlay and the home fragment's
          // pull-to-refresh indicator are stopped.
          resetUpdating();
          HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HOMEFRAGMENT_TAG);
          if (fragment != null) {
            fragment.setRefreshing(false);
          }
        }

        @Override
        public void onCompleted(Map<String, List<Feed>> items) {
          // Reloading subscriptions sends the result through SubscriptionCallbackEvent, which
          // rebinds the fragments with fresh data.
          mSubscriptionProvider.loadSubscriptionForUser(true, mSubscriptionCallbackEvent);
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              resetUpdating();
            }
          }, 500);
        }
      });

      // The Twitter pane is reloaded only when no feed fragment is current, that is when
      // loadTwitterFragment last set mFeedFragment to null.
      TwitterFragment tFragment = (TwitterFragment) getSupportFragmentManager().findFragmentByTag(TWITTERFRAGMENT_TAG);
      if (tFragment != null) {
        if (mFeedFragment == null) {
          tFragment.loadFeed();
        }
      }
    }
  }

  /**
   * Returns true when a network is available; when offline it shows a long snackbar on the root
   * view and returns false.
   */
  public boolean checkNoNetwork() {
    if (Utilities.isNetworkAvailable() == false) {
      MedpulseException exp = new MedpulseException(getString(R.string.error_connection_required));
      if (mRootView != null) exp.showSnackBar(mRootView, Snackbar.LENGTH_LONG, null, null);
      return false;
    }
    return true;
  }

  /* Fragment Controller Methods */
  private String mSubscriptionId = "";
  /**
   * Selected subscription for the tablet feed pane; the type is a SubscriptionType ordinal, -1
   * before any selection, and both are saved across recreation.
   */
  private int mSubscriptionType = -1;

  /**
   * Prefers the home fragment's selected subscription and falls back to the first loaded one; with
   * neither available the previous values remain.
   */
  private void onSubscriptionSelectedChanged() {
    HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HOMEFRAGMENT_TAG);

    if (homeFragment != null && homeFragment.getSelectedSubscription() != null) {
      Subscription sub = homeFragment.getSelectedSubscription();
      mSubscriptionId = sub.getSubscriptionId();
      // A selection whose type is null updates the id but keeps the previous type ordinal.
      if (sub.getType() != null) mSubscriptionType = sub.getType().ordinal();
    } else if (mSubscriptions != null && mSubscriptions.size() > 0) {
      Subscription sub = mSubscriptions.get(0);
      mSubscriptionId = sub.getSubscriptionId();
      mSubscriptionType = sub.getType().ordinal();
    }
  }

  /**
   * Puts a TwitterFragment in the feed frame only if none is already attached, then clears
   * mFeedFragment so refreshFeeds reloads Twitter instead.
   */
  private void loadTwitterFragment() {
    TwitterFragment twitterFragment = (TwitterFragment) getSupportFragmentManager().findFragmentByTag(TWITTERFRAGMENT_TAG);
    if (twitterFragment == null) {
      Bundle tags = new Bundle();
      twitterFragment = TwitterFragment.newInstance(tags);
      getSupportFragmentManager().beginTransaction().replace(R.id.feed_frame, twitterFragment, TWITTERFRAGMENT_TAG).commit();
    }

    mFeedFragment = null;
  }

  /**
   * Reuses an attached FeedFragment by rebinding it to the current subscription, or creates one;
   * creation reads the first subscription, so mSubscriptions must be non-empty here.
   */
  private void loadFeedFragment() {
    mFeedFragment = (FeedFragment) getSupportFragmentManager().findFragmentByTag(FEEDFRAGMENT_TAG);
    if (mFeedFragment != null) {
      mFeedFragment.setFragmentListener(this);
      mFeedFragment.setFeedProvider(mFeedProvider);
      mFeedFragment.bindSubscription(mSubscriptionId, Enumerations.SubscriptionType.fromInteger(mSubscriptionType));
    } else {
      // The new fragment is built from the first subscription, then pointed at mSubscriptionId and
      // mSubscriptionType before it is committed.
      mFeedFragment = FeedFragment.newInstance(mSubscriptions.get(0).getSubscriptionId(), mSubscriptions.get(0).getTitle(), this, mFeedProvider, mSubscriptions.get(0).getType());
      mFeedFragment.setSubscriptionId(mSubscriptionId, (Enumerations.SubscriptionType.fromInteger(mSubscriptionType)));
      getSupportFragmentManager().beginTransaction().replace(R.id.feed_frame, mFeedFragment, FEEDFRAGMENT_TAG).commit();
    }

    Log.v(TAG, "" + getSupportFragmentManager().getBackStackEntryCount());
  }

  /**
   * Tags used to find fragments again after recreation instead of creating duplicates.
   */
  final private String HOMEFRAGMENT_TAG = "HOMEFRAGMENT";
  final private String FEEDFRAGMENT_TAG = "FEEDFRAGMENT";
  final private String TWITTERFRAGMENT_TAG = "TWITTERFRAGMENT";


  /**
   * Called after each subscription load; binds the list into the home fragment and, on tablets,
   * restores the feed pane that mTag names.
   */
  private void initializeFragments() {
    Trace.v(TAG, "Calling Home Activity Initialize Fragment");
    // Nothing is bound before the first subscription list arrives.
    if (mSubscriptions == null) return;
    HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HOMEFRAGMENT_TAG);
    if (homeFragment == null) {
      homeFragment = HomeFragment.newInstance(this, mFeedProvider, null);
      homeFragment.setSubscriptionData(mSubscriptions);
      getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, homeFragment, HOMEFRAGMENT_TAG).commit();
    } else {
      homeFragment.bindHomeFragment(mSubscriptions);
    }

    if (getResources().getBoolean(R.bool.isPhone) == false) {
      // With no saved tag the tablet shows the feed list for the selected or first subscription.
      if (mTag == null) {
        onSubscriptionSelectedChanged();
        loadFeedFragment();
      } else if (mTag == FragmentTags.TAG_USER_SUBSCRIPTION) {

      } else {
        // The user-subscription tag is skipped above because attaching it requests subscriptions
        // again, and that completion would come back here.
        attachFragmentWithTag(mTag, null);
      }
    }
  }

  @Override
  public <T, P> void attachListFragmentWithData(FragmentTags tag, ListType type, Map<T, P> data, Bundle args) {
  }

  @Override
  public void onListFragmentSelectedListener(ListType type, Object data, int position) {

  }

  /**
   * Called by fragments to open a screen: phones start TwitterActivity, refresh feeds or start
   * FeedActivity; tablets record the tag and load the matching fragment into the feed frame.
   */
  @Override
  public void attachFragmentWithTag(FragmentTags tag, Bundle args) {
    boolean isPhone = getResources().getBoolean(R.bool.isPhone);
    String title = "";

    // Without args, the fields keep their previous values, so a phone FeedActivity receives the
    // last selected subscription.
    if (args != null) {
      mSubscriptionId = args.getString("subscriptionid");
      title = args.getString("subscriptiontitle");
      mSubscriptionType = args.getInt("subscriptiontype");
    }

    // Phones pass the subscription id, title and type to FeedActivity as extras and fade between
    // the activities.
    if (isPhone) {
      if (tag == FragmentTags.TAG_TWITTER_FRAGMENT) {
        Intent intent = new Intent(this, TwitterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      } else if (tag == FragmentTags.TAG_HOME_REFRESH) {
        refreshFeeds();
      } else {
        Intent intent = new Intent(this, FeedActivity.class);
        intent.putExtra("subscriptionid", mSubscriptionId);
        intent.putExtra("subscriptiontitle", title);
        intent.putExtra("subscriptiontype", mSubscriptionType);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      }
    } else {
      // Runs after args are read, so on tablets the home fragment's selection or the first
      // subscription overrides the id and type from the bundle.
      onSubscriptionSelectedChanged();
      mTag = tag;
      if (tag == FragmentTags.TAG_TWITTER_FRAGMENT) {
        loadTwitterFragment();
      } else if (tag == FragmentTags.TAG_FEED_LIST) {
        loadFeedFragment();
      } else if (tag == FragmentTags.TAG_USER_SUBSCRIPTION) {
        // Loads subscriptions without the first argument set, unlike onResume and refresh, and the
        // result still goes through initializeFragments.
        mSubscriptionProvider.loadSubscriptionForUser(false, mSubscriptionCallbackEvent);
      }
    }
  }

  /**
   * Records the home screen page view; called on resume and on drawer close unless a push redirect
   * is pending or an item was selected.
   */
  public void trackOmniture() {
    HashMap<String, String> stateDict = new HashMap<>();
    stateDict.put("pageName", "home-screen/view");

    OmnitureManager.get().trackPage(stateDict);
  }

  /**
   * Hides the soft keyboard using the window token of the activity's focused view; with no focused
   * view nothing happens.
   */
  public void hideKeyboard(Activity activity) {
    if (activity != null) {
      // Check if no view has focus:
      final Object systemService = getSystemService(Activity.INPUT_METHOD_SERVICE);
      if (systemService != null && systemService instanceof InputMethodManager) {
        InputMethodManager inputManager = (InputMethodManager) systemService;
        if (inputManager != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
          inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
      }
    }
  }

  /**
   * Invokes two InputMethodManager methods by name through Reflector, passing this window's token
   * and a null view typed as View.
   */
  private void fixInputMethodManager() {
    Object inputManager = getSystemService(Context.INPUT_METHOD_SERVICE);
    Reflector.invokeMethodExceptionSafe(inputManager, "windowDismissed", new Reflector.TypedObject(getWindow().getDecorView().getWindowToken(), IBinder.class));
    Reflector.invokeMethodExceptionSafe(inputManager, "startGettingWindowFocus", new Reflector.TypedObject(null, View.class));
  }

  /**
   * A null progress bar is ignored, so calls before setContentView have no effect.
   */
  private void showLoading(boolean show) {
    if (loading != null) {
      if (show) {
        loading.setVisibility(View.VISIBLE);
      } else {
        loading.setVisibility(View.GONE);
      }
    }
  }
}
