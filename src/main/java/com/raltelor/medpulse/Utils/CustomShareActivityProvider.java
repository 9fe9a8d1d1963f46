package com.raltelor.medpulse.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ActionProvider;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.R;

/**
 * Share action provider backed by an {@link ActivityChooserModel} with share history.
 */
public class CustomShareActivityProvider extends ActionProvider {
	/**
	 * Listener for the event of selecting a share target.
	 */
	public interface OnShareTargetSelectedListener {

		/**
		 * Called when a share target has been selected.
		 *
		 * @param provider this provider
		 * @param intent the intent describing the chosen activity.
		 */
		public boolean onShareTargetSelected(CustomShareActivityProvider provider,
				Intent intent);
	}

	/**
	 * Context for accessing resources.
	 */
	private final Context mContext;

	/**
	 * The name of the file with share history data.
	 */
	private String mShareHistoryFileName;

	/**
	 * Default file name for the share history of the model this provider uses.
	 */
	public static final String DEFAULT_SHARE_HISTORY_FILE_NAME =
			"share_history.xml";

	private static final int DEFAULT_INITIAL_ACTIVITY_COUNT = 4;

	/**
	 * Most targets shown directly in the submenu before a "see all" entry is added.
	 */
	private int mMaxShownActivityCount = DEFAULT_INITIAL_ACTIVITY_COUNT;

	private OnShareTargetSelectedListener mOnShareTargetSelectedListener;

	private final ShareMenuItemOnMenuItemClickListener mOnMenuItemClickListener = new ShareMenuItemOnMenuItemClickListener();

	private ActivityChooserModel.OnChooseActivityListener mOnChooseActivityListener;

	/**
	 * Creates a new instance.
	 *
	 * @param context Context for accessing resources.
	 */
	public CustomShareActivityProvider(Context context) {
		super(context);
		mContext = context;
		mShareHistoryFileName = DEFAULT_SHARE_HISTORY_FILE_NAME;
	}

	/**
	 * Sets a listener to be notified when a share target has been selected.
	 *
	 * @param listener The listener.
	 * @see OnShareTargetSelectedListener
	 */
	public void setOnShareTargetSelectedListener(OnShareTargetSelectedListener listener) {
		mOnShareTargetSelectedListener = listener;
		// The chooser policy is only attached once a listener exists, so setting the listener
		// after the file name still attaches it.
		setActivityChooserPolicyIfNeeded();
	}

	/**{@inheritDoc}*/
	@SuppressWarnings( "deprecation" )
	@Override
	public View onCreateActionView() {
		// Create the view and set its data model.
		ActivityChooserModel dataModel = ActivityChooserModel.get(mShareHistoryFileName);
		ActivityChooserView activityChooserView = new ActivityChooserView(mContext);
		activityChooserView.setActivityChooserModel(dataModel);

		// Lookup and set the expand action icon.
		TypedValue outTypedValue = new TypedValue();
		mContext.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, outTypedValue, true);
		activityChooserView.setExpandActivityOverflowButtonDrawable(
				mContext.getResources().getDrawable(R.drawable.ic_action_social_share));
		activityChooserView.setProvider(this);

		// Set content description.
		activityChooserView.setDefaultActionButtonContentDescription(
				R.string.abc_shareactionprovider_share_with_application);
		activityChooserView.setExpandActivityOverflowButtonContentDescription(
				R.string.abc_shareactionprovider_share_with);

		return activityChooserView;
	}

	/**{@inheritDoc}*/
	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		// Clear since the order of items may change.
		subMenu.clear();

		// The model is looked up by the current history file name on every call, so a changed name
		// takes effect on the next menu build.
		ActivityChooserModel dataModel = ActivityChooserModel.get(mShareHistoryFileName);
		PackageManager packageManager = RaltelorApplication.get().getPackageManager();

		final int expandedActivityCount = dataModel.getActivityCount();
		// Example: 6 targets with a maximum of 4 give 4 direct items plus "see all" listing all 6.
		// With 3 targets there is no "see all".
		final int collapsedActivityCount = Math.min(expandedActivityCount, mMaxShownActivityCount);

		// Populate the sub-menu with a sub set of the activities.
		for (int i = 0; i < collapsedActivityCount; i++) {
			ResolveInfo activity = dataModel.getActivity(i);
			// Item id is the target's index in the model. The click listener passes the id to
			// chooseActivity, so ids must stay equal to indices.
			subMenu.add(Menu.NONE, i, i, activity.loadLabel(packageManager))
					.setIcon(activity.loadIcon(packageManager))
					.setOnMenuItemClickListener(mOnMenuItemClickListener);
		}

		// The "see all" entry takes id and order collapsedActivityCount, so it sorts after the
		// direct items.
		if (collapsedActivityCount < expandedActivityCount) {
			// Add a sub-menu for showing all activities as a list item.
			SubMenu expandedSubMenu = subMenu.addSubMenu(Menu.NONE, collapsedActivityCount,
					collapsedActivityCount,
					mContext.getString(R.string.abc_activity_chooser_view_see_all));
			// Lists every target again, including those already shown above, with the same
			// index-based ids.
			for (int i = 0; i < expandedActivityCount; i++) {
				ResolveInfo activity = dataModel.getActivity(i);
				expandedSubMenu.add(Menu.NONE, i, i,
						activity.loadLabel(packageManager))
						.setIcon(activity.loadIcon(packageManager))
						.setOnMenuItemClickListener(mOnMenuItemClickListener);
			}
		}
	}

	public void setShareHistoryFileName(String shareHistoryFile) {
		mShareHistoryFileName = shareHistoryFile;
		// Attaches the policy to the model for the new name. A model looked up under the old name
		// keeps its listener.
		setActivityChooserPolicyIfNeeded();
	}

	public void setShareIntent(Intent shareIntent) {
		ActivityChooserModel dataModel =
				ActivityChooserModel.get(mShareHistoryFileName);
		dataModel.setIntent(shareIntent);
	}

	/**
	 * Does nothing until a share listener is set. One policy object is created and reused for
	 * every file name.
	 */
	private void setActivityChooserPolicyIfNeeded() {
		if (mOnShareTargetSelectedListener == null) {
			return;
		}

		if (mOnChooseActivityListener == null) {
			mOnChooseActivityListener = new ShareActivityChooserModelPolicy();
		}

		ActivityChooserModel dataModel =
				ActivityChooserModel.get(mShareHistoryFileName);
		dataModel.setOnChooseActivityListener(mOnChooseActivityListener);
	}

	/**
	 * Listener for handling menu item clicks.
	 */
	private class ShareMenuItemOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			ActivityChooserModel dataModel =
					ActivityChooserModel.get(mShareHistoryFileName);

			final int itemId = item.getItemId();
			Intent launchIntent = dataModel.chooseActivity(itemId);
			if (launchIntent != null) {
				// When the task is reset, everything from the launched share target onward is
				// cleared from the task.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				mContext.startActivity(launchIntent);
			}
			// The click is always consumed, even when chooseActivity returned null and nothing was
			// launched.
			return true;
		}
	}

	/**
	 * Policy that notifies the client of the selection; the chosen activity is always launched.
	 */
	private class ShareActivityChooserModelPolicy implements
			ActivityChooserModel.OnChooseActivityListener {
		@Override
		public boolean onChooseActivity(ActivityChooserModel host, Intent intent) {
			if (mOnShareTargetSelectedListener != null) {
				mOnShareTargetSelectedListener.onShareTargetSelected(
						CustomShareActivityProvider.this, intent);
			}
			// The listener's return value is discarded, so it cannot stop the launch.
			return false;
		}
	}

	@Override
	public boolean hasSubMenu() {
		// Always reporting a submenu makes the menu call onPrepareSubMenu to build the share list.
		return true;
	}
}
