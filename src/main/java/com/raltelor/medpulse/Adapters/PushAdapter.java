/*
 * Lists push preferences as checkable rows, showing a checkmark on each row whose id is among the
 * ids that SubscriptionDataProvider returns for "subscriptionids". Tapping a row flips the
 * preference's isSelected flag and its checked look, then passes its id to
 * SubscriptionDataProvider.saveUserData under that same key.
 */
package com.raltelor.medpulse.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.raltelor.medpulse.Models.Configuration;
import com.raltelor.medpulse.Providers.SubscriptionDataProvider;
import com.raltelor.medpulse.R;

import java.util.List;

public class PushAdapter extends ArrayAdapter<Configuration.PushPreference>{

	private final Context context;
	private final List<Configuration.PushPreference> values;

	public PushAdapter(Context context, List<Configuration.PushPreference> values, String hpid) {
		// The -1 resource id goes unused, because getView inflates push_item itself and getCount
		// and getItem read values rather than the superclass's storage.
		super(context, -1);
		this.context = context;
		this.values = values;
		mHpid = hpid;
		// A non-empty hpid is saved under the subscription key at construction; hpid must not be
		// null here.
		if(!mHpid.equalsIgnoreCase("")){
			SubscriptionDataProvider.saveUserData(mHpid, "subscriptionids");
		}
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public Configuration.PushPreference getItem(int position) {
		return values.get(position);
	}


	/**
	 * Field initializers run before the constructor body regardless of where they appear in the
	 * file, so the constructor's value for mHpid is the one that stays.
	 */
	private String mHpid = "";
	private String mHomePageSpecialty = "";

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.push_item, parent, false);

		final CheckedTextView textView = (CheckedTextView) rowView.findViewById(R.id.checkedTextView);
		final Configuration.PushPreference pushPreference = values.get(position);
		textView.setText(pushPreference.title);
		textView.setChecked(pushPreference.isSelected);

		boolean shouldShowCheckmark = false;
		// The checkmark shows when the preference's id is saved, as a tap below saves it and
		// SubscriptionDataProvider.setSelected reads it.
		List<String> savedIds=SubscriptionDataProvider.getSavedList("subscriptionids");
		// A null saved list, or a preference without an id, leaves the checkmark hidden.
		if(savedIds!=null) {
			for(String item : savedIds){
				if(pushPreference!=null && pushPreference.id!=null){
						if(pushPreference.id.equalsIgnoreCase(item)){
							shouldShowCheckmark = true;
							textView.setTextColor(context.getResources().getColor(R.color.medscapeblue));
							textView.setCheckMarkDrawable(context.getResources().getDrawable(R.drawable.btn_check_buttonless_on));
							break;
						}
				}
			}

		}
		if(!shouldShowCheckmark)
			textView.setCheckMarkDrawable(null);

		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unchecking clears the mark and restores black text; checking shows the mark in
				// the highlight color. In both cases the id is then passed to saveUserData.
				if(textView.isChecked()) {
					if(textView.getText().toString().equalsIgnoreCase(mHomePageSpecialty))
						mHpid = "";
					pushPreference.isSelected = false;
					textView.setChecked(false);
					textView.setCheckMarkDrawable(null);
					textView.setTextColor(context.getResources().getColor(android.R.color.black));
				}else{
					pushPreference.isSelected = true;
					textView.setChecked(true);
					textView.setCheckMarkDrawable(context.getResources().getDrawable(R.drawable.btn_check_buttonless_on));
					textView.setTextColor(context.getResources().getColor(R.color.medscapeblue));
				}

				SubscriptionDataProvider.saveUserData(pushPreference.id, "subscriptionids");
			}
		});
		return rowView;
	}
}
