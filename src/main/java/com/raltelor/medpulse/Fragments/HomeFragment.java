/*
 * Shows the user's saved subscriptions in a RecyclerView. On phones it uses a two-column grid with
 * the first item spanning the row, and on other devices a single-column list. bindHomeFragment
 * takes the full subscription list, filters and orders it through setSubscriptionData, flags the
 * selected entry, then creates or updates the adapter and a long-press drag helper for reordering.
 * The selected position, the search text and whether the add-subscription hint was showing are
 * written to saved state and read back in onCreateView. A persistent "launch_count" value of 2
 * triggers a single scroll toward the end plus a pop-up hint anchored on the last visible item.
 */
package com.raltelor.medpulse.Fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raltelor.medpulse.Activities.HomeActivity;
import com.raltelor.medpulse.Adapters.UserSubscriptionAdapter;
import com.raltelor.medpulse.CustomViews.AddSubscriptionPopUp;
import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.Interfaces.IFragmentListener;
import com.raltelor.medpulse.Interfaces.ISubscriptionSelectedListener;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Subscription;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.Providers.SubscriptionDataProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.imagelibrary.util.ImageFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment passes itself to each UserSubscriptionAdapter it creates, and it records selected
 * positions through onSubscriptionSelected.
 */
public class HomeFragment extends Fragment implements ISubscriptionSelectedListener {

    RecyclerView lvUserSubscriptions;
    RecyclerView.LayoutManager mLayoutManager;
    /**
     * Stays null until setSubscriptionData runs. After that it always ends with a blank
     * Subscription placeholder, so its size is at least 1.
     */
    List<Subscription> mSubscriptionData;
    /**
     * Set from R.bool.isPhone in onCreateView. It picks grid or list layout, the hint path and the
     * allowed drag directions.
     */
    boolean mIsPhone;
    ImageFetcher mImageFetcher;
    UserSubscriptionAdapter mAdapter;
    IFragmentListener mFragmentListener;
    IFeedProvider mFeedProvider;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ImageView overlay;
    /**
     * Set from the saved "ShowHint" flag. It lets the tablet layout listener show the hint again
     * once rows exist.
     */
    boolean mShowHint = false;
    private AddSubscriptionPopUp mPopUp;
    /**
     * Index into mSubscriptionData. It starts at 0, is changed by onSubscriptionSelected and
     * bindHomeFragment, and is kept across saved state.
     */
    private int mSelectedSubscriptionPosition = 0;

    public void setmFeedProvider(IFeedProvider mFeedProvider) {
        this.mFeedProvider = mFeedProvider;
    }

    /**
     * Returns null rather than throwing when data is unset or the stored index is past the end,
     * for example index 3 with a list of size 3.
     */
    public Subscription getSelectedSubscription() {
        return mSubscriptionData != null && mSubscriptionData.size() > mSelectedSubscriptionPosition ? mSubscriptionData.get(mSelectedSubscriptionPosition) : null;
    }


    /**
     * The listener and feed provider go straight onto the instance rather than into arguments.
     * Because onCreate retains the instance, these references survive activity recreation.
     */
    public static HomeFragment newInstance(IFragmentListener listener, IFeedProvider feedProvider, Bundle params) {
        HomeFragment homeFragment = new HomeFragment();
        homeFragment.setFragmentListener(listener);
        homeFragment.setmFeedProvider(feedProvider);
        return homeFragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Setting the adapter again makes the RecyclerView drop and rebind its item views for the
        // new configuration.
        if (mAdapter != null) {
            lvUserSubscriptions.setAdapter(mAdapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, its list, adapter and listener references survive activity recreation, but
        // onCreateView still runs again and builds a new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        lvUserSubscriptions = (RecyclerView) view.findViewById(R.id.lvUserSubscriptions);
        lvUserSubscriptions.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mIsPhone = getResources().getBoolean(R.bool.isPhone);
        // The cast requires the host to be a HomeActivity, or it throws ClassCastException.
        mImageFetcher = ((HomeActivity) getActivity()).getImageFetcher();
        if (mIsPhone) {

            // Two spans per row, and the lookup gives position 0 both spans. Position 0 therefore
            // fills the first row, and later items pair up two per row.
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
            ((GridLayoutManager) mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (position == 0) {
                        //The first item spans the full row
                        return 2;
                    } else {
                        return 1;
                    }
                }
            });
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
        }

        // Reads the values written by onSaveInstanceState. A stored -1 is treated as 0.
        if (savedInstanceState != null) {
            mSelectedSubscriptionPosition = savedInstanceState.getInt("SelectedPosition");
            if (mSelectedSubscriptionPosition == -1) {
                mSelectedSubscriptionPosition = 0;
            }

            String query = savedInstanceState.getString("CurrentQuery", "");
            // The empty default plus this check mean search text is pushed back only when a
            // non-empty query was saved.
            if (query != null && !query.equalsIgnoreCase("") && getActivity() != null && getActivity() instanceof HomeActivity)
                ((HomeActivity) getActivity()).setSearchingViewText(query);
            mShowHint = savedInstanceState.getBoolean("ShowHint");
        }

        // This runs on tablets only. The listener is never removed, so these checks repeat on
        // every layout pass.
        if (!mIsPhone)
            lvUserSubscriptions.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int launchCount = SharedPreferenceProvider.get().get("launch_count", 0, "persistent");
                    int childCount = lvUserSubscriptions.getChildCount();
                    // Fires when the counter is exactly 2, or when a hint was showing before the
                    // state save and rows are laid out. Saving 3 and clearing mShowHint stop the
                    // next pass from firing again: counter 2 becomes 3 and the hint shows, then on
                    // the next pass the counter is 3 and mShowHint is false.
                    if (launchCount == 2 || (mShowHint && childCount > 0)) {
                        mShowHint = false;
                        ++launchCount;
                        SharedPreferenceProvider.get().save("launch_count", launchCount, "persistent");
                        animateRecyclerViewToBottom();
                        showAddSubscriptionHint();
                    } else if (mPopUp != null && mPopUp.isShowing()) {
                        hideHintBubble();
                        animateRecyclerViewToBottom();
                        showAddSubscriptionHint();
                    }
                }
            });
        lvUserSubscriptions.setLayoutManager(mLayoutManager);
        lvUserSubscriptions.addItemDecoration(new SubscriptionGridDecorator());
        // Image loading pauses while the list is dragged or settling and resumes when it is idle.
        lvUserSubscriptions.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Swipe refresh is wired on phones only. Elsewhere mSwipeRefreshLayout stays null, which
        // setRefreshing and the drag callback check before using it.
        if (getResources().getBoolean(R.bool.isPhone)) {
            setRefreshLayout(view);
        }

        // Non-null data here means a retained instance is getting a new view, so a fresh adapter
        // and drag helper are attached to it. On first creation this is skipped and
        // bindHomeFragment builds them.
        if (mSubscriptionData != null) {
            mAdapter = new UserSubscriptionAdapter(mSubscriptionData, mFragmentListener, getActivity().getSupportFragmentManager(), mImageFetcher, this, mFeedProvider);
            lvUserSubscriptions.setAdapter(mAdapter);
            HomeFragment.ItemTouchHelperCallback callback = new HomeFragment.ItemTouchHelperCallback(mAdapter);
            new ItemTouchHelper(callback).attachToRecyclerView(lvUserSubscriptions);
        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        if (!Utilities.isNetworkAvailable()) {
            showNoNetworkSnackbar();
        }

        if (mIsPhone && mAdapter != null) {
            // On phones the adapter rebinds every item on each resume.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SelectedPosition", mSelectedSubscriptionPosition);
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            String query = ((HomeActivity) getActivity()).getSearchViewText();
            if (query != null && !query.equalsIgnoreCase("")) {
                outState.putString("CurrentQuery", query);
            }
        }
        // The flag is written only while the hint is showing. When it is absent, getBoolean
        // returns false on restore.
        if (mPopUp != null && mPopUp.isShowing()) {
            outState.putBoolean("ShowHint", true);
        }
    }

    /**
     * Keeps incoming subscriptions whose key matches a saved key, ignoring case, in saved-list
     * order and using the first match per key, then appends a blank entry. For example, saved
     * ["b","a"] with incoming [a,b,c] gives [b, a, blank]. A null saved list or null input gives
     * just [blank].
     */
    public void setSubscriptionData(List<Subscription> subscriptionData) {
        mSubscriptionData = new ArrayList<>();
        List<String> savedSubscriptions = SubscriptionDataProvider.getSavedList("user_saved_subscription");
        if (savedSubscriptions != null) {
            for (String savedSubscription : savedSubscriptions) {
                if (subscriptionData != null) {
                    for (Subscription subscription : subscriptionData) {
                        if (savedSubscription.equalsIgnoreCase(subscription.getKey())) {
                            mSubscriptionData.add(subscription);
                            break;
                        }
                    }
                }
            }
        }
        // getMovementFlags locks the final position, so this placeholder can't be dragged.
        Subscription blankSubscription = new Subscription();
        mSubscriptionData.add(blankSubscription);
    }

    public void setFragmentListener(IFragmentListener fragmentListener) {
        mFragmentListener = fragmentListener;
    }

    private void setRefreshLayout(View view) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.feedRefresh);
        mSwipeRefreshLayout.setColorScheme(R.color.medscapeblue, R.color.medscapeblue, R.color.medscapedarkblue, R.color.medscapedarkblue);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // With no network the spinner stops at once. Otherwise it stays on after
                        // the refresh tag is sent, until setRefreshing(false) is called, for
                        // example at the end of bindHomeFragment.
                        if (!Utilities.isNetworkAvailable()) {
                            showNoNetworkSnackbar();
                            mSwipeRefreshLayout.setRefreshing(false);
                        } else {
                            mSwipeRefreshLayout.setRefreshing(true);
                            mFragmentListener.attachFragmentWithTag(Enumerations.FragmentTags.TAG_HOME_REFRESH, null);
                        }
                    }

                }
        );
    }

    /**
     * Does nothing when no refresh layout was wired, which is the case off phones.
     */
    public void setRefreshing(boolean b) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(b);
        }
    }

    /**
     * On phones every item gets 10px below it, and position 0 gets no top inset. Even positions
     * other than 0 get a 10px left inset: position 0 fills row one, and positions 1 and 2 share
     * row two, so even positions sit in the right column. Other devices get 10px above each item.
     */
    public class SubscriptionGridDecorator extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (getResources().getBoolean(R.bool.isPhone)) {
                outRect.bottom = 10;
                if (parent.getChildPosition(view) == 0) {
                    outRect.top = 0;
                } else if (parent.getChildPosition(view) % 2 == 0) {
                    outRect.left = 10;
                }
            } else {
                outRect.top = 10;
            }

        }
    }

    /**
     * Scrolls by the last visible child's height times (item count − 1), which assumes equal
     * heights. For example, 6 items of 200px give 1000px. The scroll stops at the list end if that
     * overshoots.
     */
    private void animateRecyclerViewToBottom() {
        int totalItems = lvUserSubscriptions.getLayoutManager().getItemCount();
        int childCount = lvUserSubscriptions.getChildCount();
        if (childCount > 0) {
            View childView = lvUserSubscriptions.getChildAt(childCount - 1);
            if (childView != null) {
                int height = childView.getMeasuredHeight();
                lvUserSubscriptions.smoothScrollBy(0, height * (totalItems - 1));
            }
        }
    }

    /**
     * Reordering is drag-only: a long press starts a drag, swiping is off, and each move goes to
     * the TouchListener given to the constructor.
     */
    public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

        TouchListener mAdapter;

        public ItemTouchHelperCallback(TouchListener adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Position 0 and the last position, which holds the blank placeholder from
            // setSubscriptionData, get no movement flags and cannot be dragged.
            if (viewHolder.getLayoutPosition() == 0 || viewHolder.getLayoutPosition() == mSubscriptionData.size() - 1) {
                return makeMovementFlags(0, 0);
            }
            // Set movement flags based on the device type
            final int dragFlags;
            // The tablet list moves vertically only, while the phone grid also allows sideways
            // moves between columns.
            if (!mIsPhone) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            } else {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {
            mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            // Returning true tells ItemTouchHelper that the move took place. The listener must
            // reorder its data to match.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Swipe-to-refresh is disabled while an item is held, so the drag gesture cannot start
            // a refresh. clearView turns it back on.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                    && viewHolder instanceof HomeFragment.ItemTouchHelperViewHolder) {
                ((HomeFragment.ItemTouchHelperViewHolder) viewHolder).onItemSelected();
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            // The dropped item is set back to full opacity when the drag ends.
            viewHolder.itemView.setAlpha(1.0f);
            if (viewHolder instanceof HomeFragment.ItemTouchHelperViewHolder) {
                // Tell the view holder it's time to restore the idle state
                ((HomeFragment.ItemTouchHelperViewHolder) viewHolder).onItemClear();
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setEnabled(true);
                }
            }
        }
    }

    /**
     * Gets the adapter positions of source and target for each drag step.
     */
    public interface TouchListener {

        void onItemMove(int startPosition, int finalPosition);
    }

    /**
     * View holders that implement this get onItemSelected when a drag starts and onItemClear when
     * it ends.
     */
    public interface ItemTouchHelperViewHolder {

        void onItemClear();

        void onItemSelected();
    }

    private void showAddSubscriptionHint() {
        try {
            // Posts to the calling thread's looper and waits 300 ms, giving a scroll started just
            // before it time to move.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Checks again because the view or activity may be gone by the time the
                    // delayed task runs.
                    if (lvUserSubscriptions != null && getActivity() != null) {
                        mPopUp = new AddSubscriptionPopUp(
                                getActivity());
                        mPopUp.setFocusable(false);
                        LinearLayout linL = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        linL.setLayoutParams(layoutParams);
                        // An invisible wrapper used as the pop-up's content view.
                        linL.setAlpha(0f);
                        linL.setBackgroundColor(Color.parseColor("#80FFFFFF"));

                        int childCount = lvUserSubscriptions.getChildCount();
                        if (childCount > 0) {
                            View childView = lvUserSubscriptions.getChildAt(childCount - 1);
                            if (childView != null) {
                                int height = childView.getMeasuredHeight();
                                int width = childView.getMeasuredWidth();
                                int childLoc[] = new int[2];
                                // The anchor is the last visible child: x is its screen left plus
                                // half its width, and y is its bottom minus three quarters of its
                                // height, which is a quarter of the way down from its top. For
                                // example, a top of 400 and height of 200 give a bottom of 600 and
                                // y of 450.
                                childView.getLocationOnScreen(childLoc);
                                if (getActivity() instanceof HomeActivity) {
                                    // Shows the activity's semi-transparent overlay behind the
                                    // hint. Any touch on it hides the overlay and dismisses the
                                    // pop-up, consuming the event.
                                    final View semiTransparentView = ((HomeActivity) getActivity()).getSemiTransparentView();
                                    if (semiTransparentView != null) {
                                        semiTransparentView.setVisibility(View.VISIBLE);
                                        semiTransparentView.setFocusableInTouchMode(true);
                                        semiTransparentView.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                                semiTransparentView.setVisibility(View.GONE);
                                                mPopUp.dismiss();
                                                return true;
                                            }
                                        });
                                    }
                                }
                                mPopUp.showView(
                                        linL, childLoc[0] + width / 2, childView
                                                .getBottom() - 3 * height / 4);
                            }
                        }
                    }
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideHintBubble() {
        // Any exception from dismissing is logged and swallowed.
        try {
            if (mPopUp != null && mPopUp.isShowing())
                mPopUp.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindHomeFragment(List<Subscription> subscriptionsList) {
        // On non-phones, if the selected subscription's id is missing from the new list, the
        // selection resets to 0 and the feed list fragment is attached again. The check is skipped
        // when either list is null or the index is out of range.
        if (!getResources().getBoolean(R.bool.isPhone) && mSubscriptionData != null && subscriptionsList != null && mSubscriptionData.size() > mSelectedSubscriptionPosition) {
            Subscription selectedSubscription = mSubscriptionData.get(mSelectedSubscriptionPosition);
            boolean match = false;
            for (Subscription subscription : subscriptionsList) {
                if (subscription.getSubscriptionId().equals(selectedSubscription.getSubscriptionId())) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                mSelectedSubscriptionPosition = 0;
                if (mFragmentListener != null)
                    mFragmentListener.attachFragmentWithTag(Enumerations.FragmentTags.TAG_FEED_LIST, null);
            }
        }
        setSubscriptionData(subscriptionsList);
        // The rebuilt list has at least the blank entry, but a stored index can still exceed the
        // new size, so it is checked first.
        if (mSubscriptionData != null && mSubscriptionData.size() > mSelectedSubscriptionPosition) {
            Subscription subscription = mSubscriptionData.get(mSelectedSubscriptionPosition);
            subscription.setIsSelected(true);
        }
        // The first bind creates the adapter, attaches the drag helper and runs the entrance
        // animation. Later binds only hand the adapter the new list.
        if (mAdapter == null) {
            mAdapter = new UserSubscriptionAdapter(mSubscriptionData, mFragmentListener, getActivity().getSupportFragmentManager(), mImageFetcher, this, mFeedProvider);
            HomeFragment.ItemTouchHelperCallback callback = new HomeFragment.ItemTouchHelperCallback(mAdapter);
            new ItemTouchHelper(callback).attachToRecyclerView(lvUserSubscriptions);
            startAnimation();
        } else {
            mAdapter.setSubscriptionData(mSubscriptionData);
        }
        lvUserSubscriptions.setAdapter(mAdapter);
        setRefreshing(false);
    }

    /**
     * On phones only, slides the list up. When the counter is 2, it scrolls toward the end as the
     * slide starts, and when the slide ends it saves 3 and shows the hint, so this happens once.
     * Tablets get the same hint through the layout listener in onCreateView.
     */
    private void startAnimation() {
        if (getResources().getBoolean(R.bool.isPhone)) {
            Animation animSlideUp = AnimationUtils.loadAnimation(RaltelorApplication.get(), R.anim.slide_in_up);
            animSlideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    int launchCount = SharedPreferenceProvider.get().get("launch_count", 0, "persistent");
                    if (launchCount == 2)
                        animateRecyclerViewToBottom();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    int launchCount = SharedPreferenceProvider.get().get("launch_count", 0, "persistent");
                    if (launchCount == 2) {
                        ++launchCount;
                        SharedPreferenceProvider.get().save("launch_count", launchCount, "persistent");
                        showAddSubscriptionHint();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            lvUserSubscriptions.setAnimation(animSlideUp);
            animSlideUp.start();
        }
    }

    public void trackOmniture() {
        // track home screen view
        HashMap<String, String> omnitureData = new HashMap<>();
        omnitureData.put("pageName", "home-screen/view");
        // Sends a page-view event named "home-screen/view".
        OmnitureManager.get().trackPage(omnitureData);
    }

    private void showNoNetworkSnackbar() {
        MedpulseException noNetworkException = new MedpulseException(getString(R.string.error_connection_required));
        // The snackbar is anchored on the subscription list view.
        noNetworkException.showSnackBar(lvUserSubscriptions, Snackbar.LENGTH_LONG, null, null);
    }

    @Override
    public void onSubscriptionSelected(int position) {
        // The index refers to mSubscriptionData and is not range-checked here.
        // getSelectedSubscription and bindHomeFragment check it before use.
        mSelectedSubscriptionPosition = position;
    }

    public interface HomeFragmentListener {
        void onSubscriptionRefreshed(int position);

        void onSubscriptionClicked(Subscription subscription, int position);
    }
}
