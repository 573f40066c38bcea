/*
 * Binds booking records to list rows that show the pickup address, the destination, the date and a
 * coloured status label. The adapter copies the given list when it is built, so its rows reflect
 * that snapshot. To show new data, BookingsList builds a new adapter. getView reuses a recycled
 * row when one is offered and maps each numeric status to a text and a colour.
 */
package com.mellabex.library.booking;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mellabex.library.R;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.DateDisplay;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;
import java.util.List;

class CustomFavoriteBookingAdapter extends BaseAdapter {
	/* VARIABLES DECLARATION */
	private ArrayList<BookingData> mDatarow = null;
	private Activity mActivity = null;

	/**
	 * Constructor class
	 */
	public CustomFavoriteBookingAdapter(Activity activity, final List<BookingData> arraylist) {
		this.mActivity = activity;
		// Because of this copy, later changes to the caller's list do not reach the adapter, and
		// notifyDataSetChanged alone would not show them.
		mDatarow = new ArrayList<BookingData>(arraylist);
	}

	@Override
	public int getCount() {
		return mDatarow.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatarow.get(position);
	}

	@Override
	public long getItemId(int location) {
		// The position doubles as the id, so an id is not tied to a booking across reloads.
		return location;
	}

	// Show the booking on the row
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		String addressfrom, addressto;

		try {
			// Inflates only when no recycled row is offered. A recycled row keeps its old
			// contents, which is why each branch below resets both visibility and text.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflating with a null parent means the ListView does not supply layout params
				// for the row's root.
				row = inflater.inflate(R.layout.row_mybookings_list, null);
			}
			final BookingData journey = (BookingData) getItem(position);
			final UbiColouredTextView txtFrom = (UbiColouredTextView) row.findViewById(R.id.fromAddress);
			final UbiColouredTextView txtTo = (UbiColouredTextView) row.findViewById(R.id.toAddress);
			final UbiTextView txtToLabel = (UbiTextView) row.findViewById(R.id.to);
			final UbiColouredTextView txtDate = (UbiColouredTextView) row.findViewById(R.id.txtDate);
			final UbiColouredTextView txtStatus = (UbiColouredTextView) row.findViewById(R.id.txtStatus);

			if (journey != null) {
				
				// Get the full address from the object Journey
				addressfrom = journey.getFrom().getFullAddressLine1();
				addressto = journey.getTo().getFullAddressLine1();
				
				txtFrom.setText(addressfrom);
				// A metered fare with no destination hides both the To label and the address.
				// Otherwise both are shown again, which also undoes any hiding left on a recycled
				// row.
				if(journey.getFareType().equalsIgnoreCase("metered") && !journey.hasDestination(mActivity)){
					txtToLabel.setVisibility(View.INVISIBLE);
					txtTo.setVisibility(View.INVISIBLE);
				}else{
					txtToLabel.setVisibility(View.VISIBLE);
					txtTo.setVisibility(View.VISIBLE);
					txtTo.setText(addressto);
				}
				
				final String date;
				date = DateDisplay.getDateWithoutTime(journey.getDate());
				txtDate.setText(date);
				
				// Set the status text and color according to the journey status
				if (journey.getStatusId() == 0) {
					txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_allocating));
					txtStatus.setTextColor(mActivity.getResources().getColor(R.color.allocating));
				} else if (journey.getStatusId() == 1) {
					txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_confirmed));
					txtStatus.setTextColor(mActivity.getResources().getColor(R.color.LightGreen));
				} else if (journey.getStatusId() == 2) {
					txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_confirmed));
					txtStatus.setTextColor(mActivity.getResources().getColor(R.color.LightGreen));
				} else if (journey.getStatusId() == 3 || journey.getStatusId() == 6
						|| journey.getStatusId() == 73 || journey.getStatusId() == 74) {
					txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_completed));
					txtStatus.setTextColor(mActivity.getResources().getColor(R.color.LightGreen));
				} else if (journey.getStatusId() == 4) {
					txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_cancelled));
					txtStatus.setTextColor(mActivity.getResources().getColor(R.color.DarkRed));
				} else if (journey.getStatusId() == 46) {
					txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_cancelled));
					txtStatus.setTextColor(mActivity.getResources().getColor(R.color.DarkRed));
				} else if (journey.getStatusId() == 31) {
					txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_cancelled));
					txtStatus.setTextColor(mActivity.getResources().getColor(R.color.DarkRed));
				} else if (journey.getStatusId() == 45) {
					txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_cancelled));
					txtStatus.setTextColor(mActivity.getResources().getColor(R.color.DarkRed));
				} else if (journey.getStatusId() == 46) {
					txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_cancelled));
					txtStatus.setTextColor(mActivity.getResources().getColor(R.color.DarkRed));
				} else if (journey.getStatusId() == 5) {
					txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_expired));
					txtStatus.setTextColor(mActivity.getResources().getColor(R.color.DarkRed));
				} else if (journey.getStatusId() == 71 || journey.getStatusId() == 72) {
					txtStatus.setText(mActivity.getResources().getString(R.string.rmbl_refunded));
					txtStatus.setTextColor(mActivity.getResources().getColor(R.color.LightGreen));
				} else {
					txtStatus.setText("");
				}
			}
		} catch (Exception e) {
			// A failure while binding is logged, and the row is returned filled only as far as
			// binding got.
			Logger.LOG("UbiC/BookingsList", "CustomFavoriteBookingAdapter.GetView(): " + e.toString());
		}

		return row;
	}
}
