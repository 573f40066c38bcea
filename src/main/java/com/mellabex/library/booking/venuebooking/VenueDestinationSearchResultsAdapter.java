/*
 * Holds place search results for a list and shows each one as a single line of full address text.
 * It extends ArrayAdapter but keeps its own list, and getCount, getItem and getView all read that
 * list. add merges a new batch into the list and asks the list view to refresh. clear empties the
 * list without that refresh.
 */
package com.mellabex.library.booking.venuebooking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.Logger;

import java.util.ArrayList;

public class VenueDestinationSearchResultsAdapter extends ArrayAdapter<PlaceData> {

	/**
	 * The list that backs the rows; the superclass's own item storage is not used by the methods
	 * here.
	 */
	private ArrayList<PlaceData> mSearchResultsList = new ArrayList<PlaceData>();
	private	Context mContext = null;
	
	public VenueDestinationSearchResultsAdapter(Context context) {
		
	// getView inflates its own row layout, so the layout resource passed here is not used for the
	// rows.
	super(context, android.R.layout.select_dialog_singlechoice);
		
		mContext = context;
	}
	
	@Override
    public int getCount() {

        return mSearchResultsList.size();
    }

    @Override
    public PlaceData getItem(int position) {

        return mSearchResultsList.get(position);
    }
    
    @Override
    public long getItemId(int position) {

        return position;
    }

	
	public void add(ArrayList<PlaceData> results) {
		
    	// First removes any stored entries equal to an incoming one, so a place seen again is not
    	// stored twice. Entries not in this batch stay in the list.
    	mSearchResultsList.removeAll(results);
    	
    	for(PlaceData place : results){    		
    		// Places whose full address is empty are left out. If one was stored before, removeAll
    		// has already dropped it.
    		if(!place.getFullAddress().equalsIgnoreCase("")){
    			mSearchResultsList.add(place);  
    		}
    	}
		// Notify activity
		notifyDataSetChanged();		
	}
		
	@Override
	public void clear() {
    	// Only the adapter's own list is emptied and no refresh is sent, so the view changes after
    	// the next add or notifyDataSetChanged.
    	mSearchResultsList.clear(); // Clear all my elements
	}
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {

    	View view = convertView;
        try{
    		LayoutInflater inflater= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// A new row is inflated each time and convertView is returned only if inflation
    		// throws.
    		view = inflater.inflate(R.layout.single_row, null);
    		
    		view.setBackgroundDrawable(DynamicDrawables.getListSelectorShape(mContext.getResources()));
    		
    		final PlaceData place				= getItem(position);
    		final TextView displayText = (TextView) view.findViewById(R.id.text1);
    		
    		displayText.setText(place.getFullAddress());
    		
    	}catch(Exception ex){
    		Logger.LOG_E("VenueDestinationSearchResultsAdapter", ex);
    	}
    	
    	return view;
    }
}
