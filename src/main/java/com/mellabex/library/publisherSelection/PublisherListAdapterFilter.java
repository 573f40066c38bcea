/*
 * Case-insensitive substring filter over a fixed publisher list that refills the owning adapter.
 * performFiltering builds the matches in list order, and publishResults clears the adapter and
 * adds them. The list given to the constructor must not be the adapter's own backing list, because
 * the adapter's clear() would then also empty the source being searched.
 */
package com.mellabex.library.publisherSelection;

import android.widget.Filter;

import com.mellabex.library.model.Publisher;

import java.util.ArrayList;

public class PublisherListAdapterFilter extends Filter {

	private java.util.ArrayList<Publisher> mPublishers;
	PublisherListAdapter mAdapter;

	public PublisherListAdapterFilter(PublisherListAdapter adapter,
			java.util.ArrayList<Publisher> publishers) {
		mPublishers = publishers;
		mAdapter = adapter;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		// The activity only filters with non-empty text; an empty string would match every
		// publisher. Example: "cab" matches a name such as "City CABS".
		String filterString = (constraint.toString()).toLowerCase();
		FilterResults results = new FilterResults();
		java.util.ArrayList<Publisher> filteredResults = new java.util.ArrayList<Publisher>();
		for (Publisher publisher : mPublishers) {
			if (publisher.getName().toLowerCase().contains(filterString)) {
				filteredResults.add(publisher);
			}
		}
		results.values = filteredResults;
		results.count = filteredResults.size();
		return results;

	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		mAdapter.clear();
		java.util.ArrayList<Publisher> publishers = (java.util.ArrayList<Publisher>) results.values;
		// With no matches the adapter stays cleared, and notifyDataSetChanged still runs so the
		// list is shown empty.
		if (results.count > 0) {

			mAdapter.addAll(publishers);
		}
		mAdapter.notifyDataSetChanged();

	}

}
