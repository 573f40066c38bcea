package com.mellabex.library.publisherSelection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.model.Publisher;

import java.util.ArrayList;
import java.util.Collections;

public class PublisherListAdapter extends ArrayAdapter<Publisher> implements Filterable {

	private ArrayList<Publisher> mOriginalList;
	private PublisherListAdapterFilter mListFilter;

	public PublisherListAdapter(Context context, ArrayList<Publisher> objects) {
		super(context, 0, objects);

		// Sorts the caller's list in place. ArrayAdapter keeps this same list as its contents, so
		// the sort shows up in the adapter too.
		Collections.sort(objects);

		// The copy is taken after sorting, so filter results and resets keep the sorted order.
		mOriginalList = new ArrayList<Publisher>(objects);
		// The filter searches the unchanging copy, since the adapter's own list is cleared on each filtering
		mListFilter = new PublisherListAdapterFilter(PublisherListAdapter.this,
				mOriginalList);
	}

	public Filter getFilter() {
		return mListFilter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		Publisher publisher = getItem(position);

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.publisher_list_item, parent, false);
		}
		// Lookup view for data population
		TextView publisherNameTV = (TextView) convertView
				.findViewById(R.id.publisher_name);
		// Populate the data into the template view using the data object
		publisherNameTV.setText(publisher.getName());

		TextView publisherDistanceTV = (TextView) convertView
				.findViewById(R.id.publisher_distance);

		// Rounds to two decimals, e.g. 3.14159 becomes 314.159, then 314, then 3.14. A whole tenth
		// shows as "2.5 kms", not "2.50".
		double distance = Math.round(publisher.getDistance() * 100.0) / 100.0;

		publisherDistanceTV.setText(distance + " kms");

		return convertView;
	}

	/**
	 * Restores the full sorted list after a search is cleared.
	 */
	public void resetToOriginalList() {
		clear();
		addAll(mOriginalList);
	}
}
