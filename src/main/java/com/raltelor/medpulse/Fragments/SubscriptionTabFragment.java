/*
 * Shows the subscription sections as a tabbed pager, by default inside a title-less dialog. The
 * two-argument factory stores the show-as-dialog flag in the arguments, which onCreate reads back,
 * and hands over the change callback directly. Because the instance is retained, that callback
 * survives configuration changes. On tablets a configuration change arms a one-shot resize that
 * fits the dialog window to a fraction of the visible display after the next layout pass.
 * Cancelling the dialog stops pending network and image loads, notifies the callback and sends
 * tracking data.
 */
package com.raltelor.medpulse.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.raltelor.medpulse.Adapters.TabListAdapter;
import com.raltelor.medpulse.CustomViews.SlidingTabLayout;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.RequestHelper;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.imagelibrary.Imager;

import java.util.HashMap;

public class SubscriptionTabFragment extends BaseDialogFragment {

    /**
     * Argument key for whether the fragment shows as a dialog; onCreate reads it with true as the
     * default.
     */
    private static final String ARG_SHOW_AS_DIALOG = "DetailedFragment.ARG_SHOW_AS_DIALOG";
    TabListAdapter adapter;
    /**
     * Set only by onConfigurationChanged and cleared by the first layout pass that uses it, so
     * each change resizes the dialog once.
     */
    boolean shouldResize=false;
    View mRootView;
    ViewPager pager;
    SlidingTabLayout tabs;
    /**
     * Notified in onCancel; the Bundle-only factory sets no callback, and then nothing is
     * notified.
     */
    ISubscriptionChangedCallback mCallback;

    public void setmCallback(ISubscriptionChangedCallback callback) {
        this.mCallback = callback;
    }


    public static SubscriptionTabFragment newInstance(boolean showAsDialog,ISubscriptionChangedCallback callback) {
        SubscriptionTabFragment instance = new SubscriptionTabFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_AS_DIALOG, showAsDialog);
        instance.setArguments(args);
        instance.setmCallback(callback);
        return instance;
    }

    /**
     * Same as the two-argument factory with showAsDialog set to true.
     */
    public static SubscriptionTabFragment newInstance(ISubscriptionChangedCallback callback){
        return SubscriptionTabFragment.newInstance(true,callback);
    }

    /**
     * Uses the given arguments as they are and sets no callback.
     */
    public static SubscriptionTabFragment newInstance(Bundle args) {
        SubscriptionTabFragment instance = new SubscriptionTabFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Titles in tab order; onCreateView builds the pager adapter from this array.
     */
    public static CharSequence[] getSubscriptionTabNames(Context context)
    {
        return new CharSequence[] {
                        context.getResources().getString(R.string.subscriptions_raltelor_news_section_title),
                        context.getResources().getString(R.string.subscriptions_columnists_section_title),
                        context.getResources().getString(R.string.subscriptions_blog_section_title),
                        context.getResources().getString(R.string.subscriptions_twitter_section_title)
                };
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing flag counts as true; with no arguments at all, setShowsDialog is not
            // called here.
            boolean show = args.getBoolean(ARG_SHOW_AS_DIALOG, true);
            setShowsDialog(show);
        }

        // Keeps this instance, with its callback and adapter fields, when the activity is
        // recreated.
        setRetainInstance(true);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Must be set before setLayout so that the listener it registers finds it true.
        shouldResize = true; // to update size of our dialog
        setLayout(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Does nothing on phones or before onCreateView has made the root view. Worked example: a
     * portrait visible frame of 1000 by 800 pixels gives an 850 by 640 window, and a landscape
     * frame of 1280 by 800 gives 768 by 760.
     */
    public void setLayout(Configuration newConfig) {
        // on tablets, resize the dialog once the next layout pass has completed

        if (!getResources().getBoolean(R.bool.isPhone) && mRootView != null) {
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (shouldResize) {
                        shouldResize = false; // prevent setting layout again
                        Rect displayRectangle = new Rect();

                        // The frame is measured from the host activity's window, so the sizes
                        // follow the screen area left visible, not the dialog's current size.
                        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            getDialog().getWindow().setLayout((int) (displayRectangle.width() * 0.85F),
                                    (int) (displayRectangle.height() * 0.8F)); // set layout again
                        } else {
                            getDialog().getWindow().setLayout((int) (displayRectangle.width() * 0.6F),
                                    (int) (displayRectangle.height() * 0.95F)); // set layout again
                        }
                    }
                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_subscription_tab, container,
                false);


        // Phones host the pages in the activity's fragment manager, tablets in this fragment's
        // child manager.
        if (getResources().getBoolean(R.bool.isPhone)) {
            this.adapter = new TabListAdapter(getActivity().getSupportFragmentManager(), SubscriptionTabFragment.getSubscriptionTabNames(getActivity()));
        } else {
            this.adapter = new TabListAdapter(this.getChildFragmentManager(), SubscriptionTabFragment.getSubscriptionTabNames(getActivity()));
        }

        pager = (ViewPager) mRootView.findViewById(R.id.subscriptionPager);
        pager.setAdapter(adapter);

        tabs = (SlidingTabLayout) mRootView.findViewById(R.id.subscriptionTabView);
        // Every tab gets the same indicator color, whatever its position.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabsScrollColor);
            }

        });
        tabs.setViewPager(pager);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        trackOmniture();

    }

    /**
     * Tracks the omniture page information. Called as part of onResume();
     */
    public void trackOmniture() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("pageName",
                "subscription/view");
        OmnitureManager.get().trackPage(map);
    }

    @Override
    public void onDestroy() {
        this.adapter = null;
        super.onDestroy();
    }

    /**
     * If a user cancels a dialog window, make a omniture call if the user
     * cancels this fragment.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Pending requests and image loads are stopped before the callback runs and the done event
        // is tracked.
        RequestHelper.getInstance().cancelPending();
        Imager.with(RaltelorApplication.get()).cancelAll();
        if (mCallback!=null)
            mCallback.subscriptionChanged();
        HashMap<String, String> map = Utilities.getSubscriptionDoneOmnitureData();
        OmnitureManager.get().setBeacon("mp-barnav", "done");
        OmnitureManager.get().adHocTrackingWithDictionary(map);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested before the dialog receives its content view, which this window feature
        // requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    /**
     * Implemented by whoever opens the tabs, so it can react once the dialog is cancelled.
     */
    public interface ISubscriptionChangedCallback{

        public void subscriptionChanged();
    }

}
