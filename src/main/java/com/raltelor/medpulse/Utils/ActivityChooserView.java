/*
 * Builds two image buttons in a horizontal row over an ActivityChooserModel: the first launches
 * the model's top activity, the second opens a PopupMenu of every activity by its model index.
 * Both paths end in launchActivity, which lets the model record the choice and build the intent,
 * then starts it. An observer registered only while the view is attached refreshes the default
 * button whenever the model re-sorts or changes its list. The optional ActionProvider hears when
 * the popup opens and closes.
 */
package com.raltelor.medpulse.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ActionProvider;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

/**
 * Action bar view of an {@link ActivityChooserModel}: a button for the most chosen activity and
 * a button that lists every activity in a popup. A chosen activity is launched.
 */
public class ActivityChooserView extends LinearLayout {

    private final ImageView mDefaultActivityButton;
    private final ImageView mExpandActivityOverflowButton;
    private ActivityChooserModel mModel;
    private ActionProvider mProvider;
    /**
     * Zero means no string resource was set, and the default button's content description is then
     * left untouched.
     */
    private int mDefaultActionButtonContentDescription;

    /**
     * Registered on the model only while the view is attached, so the long-lived model kept in
     * ActivityChooserModel's static map stops calling a detached view.
     */
    private final DataSetObserver mModelObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateDefaultActivityButton();
        }
    };

    public ActivityChooserView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        mDefaultActivityButton = createButton(context);
        mDefaultActivityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 is the model's first entry after sortActivities, the one with the
                // greatest history weight.
                launchActivity(0);
            }
        });
        mExpandActivityOverflowButton = createButton(context);
        mExpandActivityOverflowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showActivityList();
            }
        });
        addView(mDefaultActivityButton);
        addView(mExpandActivityOverflowButton);
        // Hides the default button until a model with history and activities arrives.
        updateDefaultActivityButton();
    }

    public void setActivityChooserModel(ActivityChooserModel model) {
        // DataSetObservable throws when an observer is unregistered without being registered, or
        // registered twice, so both steps follow the attached state that onAttachedToWindow and
        // onDetachedFromWindow use.
        if (mModel != null && isAttachedToWindow()) {
            mModel.unregisterObserver(mModelObserver);
        }
        mModel = model;
        if (mModel != null && isAttachedToWindow()) {
            mModel.registerObserver(mModelObserver);
        }
        updateDefaultActivityButton();
    }

    public void setExpandActivityOverflowButtonDrawable(Drawable drawable) {
        mExpandActivityOverflowButton.setImageDrawable(drawable);
    }

    /**
     * Sets the provider told when the activity list shows and hides.
     */
    public void setProvider(ActionProvider provider) {
        mProvider = provider;
    }

    /**
     * @param resourceId string with one %s for the default activity's label
     */
    public void setDefaultActionButtonContentDescription(int resourceId) {
        mDefaultActionButtonContentDescription = resourceId;
        updateDefaultActivityButton();
    }

    public void setExpandActivityOverflowButtonContentDescription(int resourceId) {
        mExpandActivityOverflowButton.setContentDescription(getContext().getString(resourceId));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mModel != null) {
            mModel.registerObserver(mModelObserver);
            updateDefaultActivityButton();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mModel != null) {
            mModel.unregisterObserver(mModelObserver);
        }
    }

    private ImageView createButton(Context context) {
        ImageView button = new ImageView(context);
        button.setScaleType(ImageView.ScaleType.CENTER);
        // Converts 12dp to pixels; at a display density of 2.0 this gives 24 px on the left and
        // right.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        button.setPadding(padding, 0, padding, 0);
        TypedValue background = new TypedValue();
        // Uses the theme's pressed-state background only when it resolves to a real resource;
        // otherwise the button has no background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)
                && background.resourceId != 0) {
            button.setBackgroundResource(background.resourceId);
        }
        button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return button;
    }

    /**
     * Shows the most chosen activity once something has been chosen.
     */
    private void updateDefaultActivityButton() {
        // Stays hidden while the history is empty, even when activities exist, so the user first
        // has to pick one from the popup.
        if (mModel == null || mModel.getHistorySize() == 0 || mModel.getActivityCount() == 0) {
            mDefaultActivityButton.setVisibility(GONE);
            return;
        }
        PackageManager packageManager = getContext().getPackageManager();
        ResolveInfo activity = mModel.getActivity(0);
        mDefaultActivityButton.setImageDrawable(activity.loadIcon(packageManager));
        if (mDefaultActionButtonContentDescription != 0) {
            // The activity's label fills the string's %s placeholder.
            mDefaultActivityButton.setContentDescription(getContext().getString(
                    mDefaultActionButtonContentDescription, activity.loadLabel(packageManager)));
        }
        mDefaultActivityButton.setVisibility(VISIBLE);
    }

    private void showActivityList() {
        if (mModel == null) {
            return;
        }
        PackageManager packageManager = getContext().getPackageManager();
        PopupMenu popup = new PopupMenu(getContext(), mExpandActivityOverflowButton);
        Menu menu = popup.getMenu();
        for (int i = 0; i < mModel.getActivityCount(); i++) {
            // The item id and order are both the model index, so the click handler passes the id
            // straight to chooseActivity.
            menu.add(Menu.NONE, i, i, mModel.getActivity(i).loadLabel(packageManager));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                launchActivity(item.getItemId());
                return true;
            }
        });
        // Fires when the popup closes, whether or not an item was picked, so the provider gets
        // false after each true.
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (mProvider != null) {
                    mProvider.subUiVisibilityChanged(false);
                }
            }
        });
        popup.show();
        if (mProvider != null) {
            mProvider.subUiVisibilityChanged(true);
        }
    }

    private void launchActivity(int index) {
        if (mModel == null) {
            return;
        }
        // Null when the index is out of range, the model has no intent, or the model's listener
        // handled the choice; nothing is launched then. A recorded choice also re-sorts the model
        // and notifies the observer, which refreshes the default button.
        Intent launchIntent = mModel.chooseActivity(index);
        if (launchIntent != null) {
            // Marks the launched activity to be cleared from the task when the task is reset, so
            // relaunching the app from the launcher returns to the app instead of the chosen
            // activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            getContext().startActivity(launchIntent);
        }
    }
}
