/*
 * Builds the rows of a place list for one search category and reports user actions on those rows
 * through a selection callback. Each getView call inflates a row and picks the icon, title and
 * description from the category type given at construction. It then sets the favourite star from
 * the place's data, the customer's login state and the place and category kind. Star, delete and
 * row clicks all report to the same handler with an action code and the row's place.
 */
package com.mellabex.library.booking.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mellabex.library.R;
import com.mellabex.library.booking.Search;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceCategoryData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.iconviews.UbiDeleteIconView;
import com.mellabex.library.viewsutils.iconviews.UbiFavouriteIconView;
import com.mellabex.library.viewsutils.iconviews.UbiSearchIconView;
import com.mellabex.library.viewsutils.textviews.UbiDarkerTextView;
import com.mellabex.library.viewsutils.textviews.UbiLighterTextView;

import java.util.ArrayList;

public class SearchCategoryAdapter extends BaseAdapter {
	
	/**
	 * Holds the places shown as rows; getCount and getItem read it directly, so the list must not
	 * be null.
	 */
	private ArrayList<PlaceData> mCategories		= null;
	private Context mContext						= null;
	private SearchCategorySelectionInterface mOnSelectionResponseHandler	= null;
	/**
	 * One of the Search category index constants; it picks the branch in getView's switch, and
	 * unknown values fall to the default branch.
	 */
	private int mCategoryType = 0;
	
	public SearchCategoryAdapter(Context context, int categoryType, ArrayList<PlaceData> places, 
			SearchCategorySelectionInterface responseListener){
		
		mContext					= context;
		mCategoryType				= categoryType;
		mCategories 				= places;
		mOnSelectionResponseHandler = responseListener;			
	}
	
	@Override
    public int getCount() {

        return mCategories.size();
    }

    @Override
    public PlaceData getItem(int position) {

        return mCategories.get(position);
    }
    
    @Override
    public long getItemId(int position) {

        return position;
    }
    
    /**
     * Returns the adapter's own list rather than a copy, so changes made through it show up in the
     * rows.
     */
    public ArrayList<PlaceData> getPlaces(){
    	return mCategories;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

    	View view = convertView;
        
    	try{
    		LayoutInflater inflater= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// A new row is inflated on every call and convertView is not reused. If inflation
    		// throws, the method returns the original convertView.
    		view = inflater.inflate(R.layout.b_searchresult_row, null);
    		
    		view.setBackgroundDrawable(DynamicDrawables.getListSelectorShape(mContext.getResources()));
    		
    		final UbiDarkerTextView title		= (UbiDarkerTextView) view.findViewById(R.id.title);
    		final UbiLighterTextView description	= (UbiLighterTextView) view.findViewById(R.id.description);
    		
    		final UbiSearchIconView icon			= (UbiSearchIconView) view.findViewById(R.id.icon);
    		final UbiFavouriteIconView favs			= (UbiFavouriteIconView) view.findViewById(R.id.favIconV);
    		final UbiDeleteIconView deleteFavs		= (UbiDeleteIconView) view.findViewById(R.id.favDeleteIconV);
    		
    		final PlaceData place = getItem(position);
    		
    		icon.setTextSize(30);
    		
    		// Sets the icon and text for each category. A null address line leaves the text from
    		// the layout in place. The favourite visibility set here for office and my-location
    		// rows can be changed by the checks after the switch.
    		switch(mCategoryType){
    		
	    		case Search.MY_PLACES_CATEGORY_INDEX:
	    			
	    			icon.setText(IconFontUtils.getMyPlaces());
	    			
	    			if(place.getFullAddressLine1() != null){
	    				title.setText(place.getFullAddressLine1());
	    			}
	    			
	    			if(place.getFullAddressLine2() != null){
	    				description.setText(place.getFullAddressLine2());
	    			}
	    			
	    			break;
	    		case Search.AIRPORT_CATEGORY_INDEX:
	    
	    			icon.setText(IconFontUtils.getPlane());
	    			
	    			if(place.getFullAddressLine1() != null){
	    				title.setText(place.getFullAddressLine1());
	    			}
	    			
	    			if(place.getFullAddressLine2() != null){
	    				description.setText(place.getFullAddressLine2());
	    			}
	    			
	    			break;
	    		case Search.TRAIN_CATEGORY_INDEX:
	    			
	    			icon.setText(IconFontUtils.getSearchTrainStation());
	    			
	    			if(place.getFullAddressLine1() != null){
	    				title.setText(place.getFullAddressLine1());
	    			}
	    			
	    			if(place.getFullAddressLine2() != null){
	    				description.setText(place.getFullAddressLine2());
	    			}
	    			
	    			break;
	    		case Search.OFFICE_LOCATION_INDEX:
	    			icon.setText(IconFontUtils.getOffice());
	    			
	    			// Hidden here, but the login check below shows the star again, and the office
	    			// check after it hides it once more.
	    			favs.setVisibility(View.INVISIBLE);
	    			deleteFavs.setVisibility(View.INVISIBLE);
	    			
	    			if(place.getFullAddressLine1() != null){
	    				title.setText(place.getFullAddressLine1());
	    			}
	    			
	    			if(place.getFullAddressLine2() != null){
	    				description.setText(place.getFullAddressLine2());
	    			}
	    			
	    			break;
	    		case Search.MY_LOCATION_CATEGORY_INDEX:
	    			icon.setText(IconFontUtils.getMyLocation());
	    			
	    			favs.setVisibility(View.INVISIBLE);
	    			deleteFavs.setVisibility(View.INVISIBLE);
	    			
	    			// My-location rows use a fixed title and the full address as the description,
	    			// not the two address lines.
	    			title.setText(mContext.getString(R.string.my_location));
	    			
	    			if(place.getFullAddress() != null){
	    				description.setText(place.getFullAddress());
	    			}
	    			
	    			break;
	    		// Picks the icon from the place id: the airport id gets a plane and the train id a
	    		// train station. Every other id gets the generic places icon.
	    		case Search.SEARCH_RESULT_INDEX:
	    			
	    			// Icon depends on the kind of place (airport, train station or other)
	    			if(place.getId() == PlaceCategoryData.AIRPORT_ID){
	    				icon.setText(IconFontUtils.getPlane());
	    			}else
		    		if(place.getId() == PlaceCategoryData.TRAIN_ID){
		    			icon.setText(IconFontUtils.getSearchTrainStation());
		    		}else{
		    			icon.setText(IconFontUtils.getPlaces());
		    		}
	    			
	    			if(place.getFullAddressLine1() != null){
	    				title.setText(place.getFullAddressLine1());
	    			}
	    			
	    			if(place.getFullAddressLine2() != null){
	    				description.setText(place.getFullAddressLine2());
	    			}
	    			
	    			break;
	    		// Any unknown category type is shown like a generic place with both address lines.
	    		default:
	    			icon.setText(IconFontUtils.getPlaces());
					if(place.getFullAddressLine1() != null){
	    				title.setText(place.getFullAddressLine1());
	    			}
	    			
	    			if(place.getFullAddressLine2() != null){
	    				description.setText(place.getFullAddressLine2());
	    			}
	    			break;
	    		
    		}
    		
    		
    		
    		// A place counts as a favourite if it has the favourites id or its own flag is set.
    		if(place.getId() == PlaceCategoryData.FAV_ID || place.isFavourite()){    			
        		favs.setON();    			
    		}else{    			
    			favs.setOFF();    			
    		}
    		
    		// This overrides the visibility from the switch. For example, a my-location row for a
    		// logged-in customer ends with the star visible, since this sets VISIBLE after the
    		// switch hid it.
    		if(Customer.isLoggedIn() == false){    			
    			favs.setVisibility(View.INVISIBLE);    			
    		}else{    			
    			favs.setVisibility(View.VISIBLE);    			
    		}
    		
    		// Comes after the switch, so a home place always gets the home icon and a hidden star,
    		// whatever the category.
    		if(place.getId() == PlaceCategoryData.HOME_ID ){
    			icon.setText(IconFontUtils.getSearchHomeAddress());
    			favs.setVisibility(View.INVISIBLE);
    		}
    		
    		// Repeated after the login check so office rows keep the star hidden even when a
    		// customer is logged in.
    		if(mCategoryType == Search.OFFICE_LOCATION_INDEX){
    			favs.setVisibility(View.INVISIBLE);
    		}
    		
    		favs.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// The star changes its look before the handler is called, so it shows the new
					// state even if the handler does nothing.
					if(favs.isON()){
						favs.setOFF();					
						//Remove from favourites
						mOnSelectionResponseHandler.onSelection(SearchCategorySelectionInterface.ACTION_REMOVE_FROM_FAVORITES, place);					 
					}else{
						favs.setON();					
						//Add to favourites
						mOnSelectionResponseHandler.onSelection(SearchCategorySelectionInterface.ACTION_ADD_TO_FAVORITES, place);	
					}					
				}
			});
    		
    		deleteFavs.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Always reports removal and leaves the star as it is, unlike the star's own
					// toggle.
					mOnSelectionResponseHandler.onSelection(SearchCategorySelectionInterface.ACTION_REMOVE_FROM_FAVORITES, place);
					
				}
			});
    		
    		
    		// Stores the place on the row so code holding only the view can get the place back.
    		view.setTag(place);
    		
    		view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					// A plain row tap is reported with the no-action code so the handler can treat
					// it as choosing this place.
					mOnSelectionResponseHandler.onSelection(SearchCategorySelectionInterface.ACTION_NOTHING, place);
				}
			});
    		
    	}catch(Exception ex){
    		// Any failure while filling the row is only logged. The row, possibly half set up, is
    		// still returned so the list keeps its item.
    		Logger.LOG_E("SearchCategoryAdapter", ex);
    	}
        return view;
    }

}
