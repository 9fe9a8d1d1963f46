/*
 * Shows a two-column grid of subscriptions of one type, pulled from an ISubscriptionProvider and
 * rendered by SubscriptionListAdapter. The host supplies both providers through newInstance and
 * the type through setType, and must do so before the view is created, because onViewCreated
 * builds the list straight away from mType. Image loading uses the hosting activity's ImageFetcher
 * and pauses while the grid scrolls. When offline, a snackbar offers a retry that calls
 * bindSubscriptionList again.
 */
package com.raltelor.medpulse.Fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.raltelor.medpulse.Activities.HomeActivity;
import com.raltelor.medpulse.Activities.SubscriptionActivity;
import com.raltelor.medpulse.Adapters.SubscriptionListAdapter;
import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.Interfaces.ISubscriptionProvider;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Subscription;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.imagelibrary.util.ImageFetcher;

import java.util.List;

/**
 * This file shows the subscription fragment
 */

public class SubscriptionFragment extends Fragment {

    IFeedProvider mFeedProvider;
    ISubscriptionProvider mSubscriptionProvider;
    RecyclerView recyclerView;
    SubscriptionListAdapter mAdapter;
    /**
     * Subscription type passed to the provider and the adapter; in this class only setType assigns
     * it.
     */
    private Enumerations.SubscriptionType mType;
    ImageFetcher mImageFetcher;
    View mContainer;

    public void setmFeedProvider(IFeedProvider mFeedProvider) {
        this.mFeedProvider = mFeedProvider;
    }

    public void setSubscriptionProvider(ISubscriptionProvider mSubscriptionProvider) {
        this.mSubscriptionProvider = mSubscriptionProvider;
    }

    public SubscriptionFragment() {
        // Required empty public constructor
    }

    /**
     * The args bundle is not stored; only the two providers are set, so the type still has to come
     * from setType.
     */
    public static SubscriptionFragment newInstance(IFeedProvider feedProvider,
                                                   ISubscriptionProvider subscriptionProvider,
                                                   Bundle args) {
        SubscriptionFragment fragment = new SubscriptionFragment();
        fragment.setmFeedProvider(feedProvider);
        fragment.setSubscriptionProvider(subscriptionProvider);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_subscription, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.lvSubscriptions);
        mContainer = rootView.findViewById(R.id.container);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),2));
        recyclerView.addItemDecoration(new SubscriptionGridDecorator());

        // Pauses image work while the grid is dragged or flinging; the AbsListView constants match
        // RecyclerView's dragging and settling states by value.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {


                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                {
                    mImageFetcher.setPauseWork(true);
                }else
                {
                    mImageFetcher.setPauseWork(false);
                }

                super.onScrollStateChanged(view, scrollState);
            }
        });
        // The fetcher comes from the host, which must be a SubscriptionActivity on phones and a
        // HomeActivity on tablets, or the cast fails. The scroll listener reads this field only
        // once scrolling begins, after this assignment.
        if (getResources().getBoolean(R.bool.isPhone)) {
            mImageFetcher = ((SubscriptionActivity) getActivity()).getImageFetcher();
        } else {
            mImageFetcher = ((HomeActivity) getActivity()).getImageFetcher();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding waits until the view exists because bindSubscriptionList sets the adapter on
        // recyclerView.
        bindSubscriptionList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume while offline shows the connection snackbar again, and its retry reruns the
        // bind.
        if (!Utilities.isNetworkAvailable() && mContainer != null)
            new MedpulseException(getString(R.string.error_connection_required)).showSnackBar(mContainer, Snackbar.LENGTH_LONG, getString(R.string.retry), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bindSubscriptionList();
                }
            });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter = null;
    }

    private void bindSubscriptionList() {
        // before adapter data through API, making sure that Network is available or not, if not display snackBar, and retry button.
        if (!Utilities.isNetworkAvailable() && mContainer != null) {
            new MedpulseException(getString(R.string.error_connection_required)).showSnackBar(mContainer, Snackbar.LENGTH_LONG, getString(R.string.retry), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bindSubscriptionList();
                }
            });
        }

        // The offline snackbar does not stop the bind: the provider is still queried. A null or
        // empty list leaves any earlier adapter in place.
        if (mSubscriptionProvider != null) {
            List<Subscription> lstSubscriptions = mSubscriptionProvider.getSubscriptions(mType);
            if (lstSubscriptions != null && lstSubscriptions.size() > 0) {
                mAdapter = new SubscriptionListAdapter(getActivity(), lstSubscriptions, mType, mImageFetcher, mFeedProvider);
                recyclerView.setAdapter(mAdapter);
            }
        }

    }

    public Enumerations.SubscriptionType getType() {
        return mType;
    }

    public void setType(Enumerations.SubscriptionType type) {
        this.mType = type;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Adds 10 px below every cell and 10 px on the left of odd positions, which in the two-column
     * grid are the right-hand cells: position 3 gives 3 % 2 = 1 and gets the gap, while position 2
     * does not.
     */
    public class SubscriptionGridDecorator extends RecyclerView.ItemDecoration{
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = 10;
            if (parent != null && parent.getChildPosition(view) % 2 == 1)
                outRect.left = 10;
        }
    }
}
