package com.mellabex.library.trackme;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.model.FriendData;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter used to display a selectable list of friends
 */
class FriendDataResultsAdapter extends BaseAdapter {
	private List<FriendData> mDatarow = null;
	/* Activity who uses the adapter */
	private Activity mActivity = null;

	/**
	 * Constructor of the class.
	 * @param act activity using the adapter
	 * @param results friends to display
	 */
	public FriendDataResultsAdapter(Activity act, List<FriendData> results) {
		super();
		mActivity = act;
		// The list itself is copied, so later changes to the caller's list do not show here. The
		// FriendData objects are shared, so checkbox changes reach the caller's objects.
		mDatarow = new ArrayList<>(results);

	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mDatarow.size();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return mDatarow.get(position);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int location) {
		// The row position doubles as the item id.
		return location;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int row, View convertView, ViewGroup parent) {
		View vi = convertView;
		try {
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call, so visibility and listeners never carry over
			// from a recycled view. If an exception occurs, convertView is returned as it came in.
			vi = inflater.inflate(R.layout.tm_friendspicker_row, null);

			/* TextViews, rows and CheckBox retrieved from layout */
			UbiTextView nameTV = (UbiTextView) vi.findViewById(R.id.name);
			UbiTextView phoneTV = (UbiTextView) vi.findViewById(R.id.phone);
			UbiTextView emailTV = (UbiTextView) vi.findViewById(R.id.email);
			LinearLayout phoneRow = (LinearLayout) vi.findViewById(R.id.phoneRow);
			LinearLayout emailRow = (LinearLayout) vi.findViewById(R.id.emailRow);
			LinearLayout facebookRow = (LinearLayout) vi.findViewById(R.id.facebookRow);
			CheckBox selectedCB = (CheckBox) vi.findViewById(R.id.selected);
			// All detail rows start hidden, and only the ones matching the contact type are shown
			// again.
			phoneRow.setVisibility(View.GONE);
			emailRow.setVisibility(View.GONE);
			facebookRow.setVisibility(View.GONE);
			/* Adjust parameters in each listView */
			final FriendData data = (FriendData) getItem(row);
			if (data != null) {
				// The box is checked before the listener is attached, so this initial state is not
				// written back to the data.
				selectedCB.setChecked(data.isSelected());
				nameTV.setText(data.getName());
				// Facebook takes priority over email and phone. A contact with none of the three
				// shows only the name.
				if (data.isFacebookUser()) {
					/* Should only display the Facebook row */
					facebookRow.setVisibility(View.VISIBLE);
				} else if (data.isEmailUser() && data.isPhoneUser()) {
					/* Should display both the phone and the email */
					phoneRow.setVisibility(View.VISIBLE);
					emailRow.setVisibility(View.VISIBLE);
					emailTV.setText(data.getEmail());
					phoneTV.setText(data.getPhone());
				} else if (data.isEmailUser()) {
					emailRow.setVisibility(View.VISIBLE);
					emailTV.setText(data.getEmail());
				} else if (data.isPhoneUser()) {
					phoneRow.setVisibility(View.VISIBLE);
					phoneTV.setText(data.getPhone());
				}
				/* This listener allows to update the selected flag in the data object associated to the current view */
				selectedCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Writes the selection straight into the shared FriendData object.
						data.setSelected(isChecked);
					}
				});
			}
		} catch (Exception ex) {
			new SystemReport(mActivity, ex, "UbiC/FriendsPicker", SystemReport.SEVERE);
			Logger.LOG("UbiC/FriendsPicker", "Error in displaying results list: " + ex.toString());
		}
		return vi;
	}
}
