/*
 * Feeds a list of RatingData reviews to a list view, one row per review with its comment, a
 * read-only star rating and its date. Rows reuse the view passed in as convertView when there is
 * one. A failure while filling a row is reported and shown as an error dialog, and the row view is
 * still returned.
 */
package com.mellabex.library.company;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;

import com.mellabex.library.R;
import com.mellabex.library.model.RatingData;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;
import java.util.List;

class CustomRatingAdapter extends BaseAdapter {

	private ArrayList<RatingData> mDatarow = null;
	private Activity mActivity = null;

	/**
	 * Copies the caller's list, so later additions or removals there do not change what the
	 * adapter shows.
	 */
	public CustomRatingAdapter(Activity activity, List<RatingData> datarow){
		mActivity = activity;
		mDatarow = new ArrayList<RatingData>(datarow);	
	}

	@Override
	public int getCount() {
		return mDatarow.size();
	}

	@Override
	public Object getItem(int position) {

		return mDatarow.get(position);
	}

	/**
	 * The position doubles as the id, so ids are stable only while the list order does not change.
	 */
	@Override
	public long getItemId(int location) {
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		try {				
			// A fresh row is inflated only when there is no recycled view; otherwise the old row's
			// widgets are refilled.
			if(convertView==null){
				LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.custom_rating, null);
			}

			RatingData mData = (RatingData) getItem(position);			
			UbiTextView txtComment = (UbiTextView) vi.findViewById(R.id.TextFeed);
			RatingBar rateCompany = (RatingBar) vi.findViewById(R.id.RatingBar01);
			// Indicator mode makes the bar display-only, so users cannot change a review's rating.
			rateCompany.setIsIndicator(true);
			UbiTextView txtDate = (UbiTextView) vi.findViewById(R.id.TextDate);

			if(mData!=null){
				txtComment.setText(mData.getcomment());
				// The stored rating is halved for display, so a stored 8 shows as 4 stars.
				rateCompany.setRating(mData.getrating()/2);
				txtDate.setText(mData.getdate());

			}

		} catch (Exception e) {
			// Each failing row raises its own report and dialog, so several bad rows produce
			// several dialogs.
			new SystemReport(mActivity, e, "Rating", SystemReport.SEVERE);
			DialogUtils.showMessageDialog(
					mActivity, 
					mActivity.getString(R.string.rating_error), 
					mActivity.getString(R.string.rating_error_cant_load_one_or_more_reviews));
		}

		return vi;
	}


}
