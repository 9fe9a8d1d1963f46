package raltelor.com.brandpromo.Views;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * Pop-up list menu of the brand-promo screens. Only one is shown at a time, so the back key of
 * any brand-promo activity can close it (isShowing / hide).
 */
public class CustomMenu {

	private static PopupWindow mMenu;

	/**
	 * Shows the items as a list below the anchor. Tapping an item closes the menu and reports
	 * its position to the listener.
	 */
	public static void show(View anchor, String[] items,
			final AdapterView.OnItemClickListener listener) {
		hide();
		ListView list = new ListView(anchor.getContext());
		list.setBackgroundColor(Color.WHITE);
		list.setAdapter(new ArrayAdapter<String>(anchor.getContext(),
				android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hide();
				if (listener != null) {
					listener.onItemClick(parent, view, position, id);
				}
			}
		});
		mMenu = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the list close the menu.
		mMenu.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mMenu.setOutsideTouchable(true);
		mMenu.showAsDropDown(anchor);
	}

	/**
	 * @return true while the menu is shown
	 */
	public static boolean isShowing() {
		return mMenu != null && mMenu.isShowing();
	}

	/**
	 * Closes the menu if it is shown.
	 */
	public static void hide() {
		if (mMenu != null) {
			if (mMenu.isShowing()) {
				mMenu.dismiss();
			}
			mMenu = null;
		}
	}
}
