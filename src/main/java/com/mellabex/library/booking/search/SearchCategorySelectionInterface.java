/*
 * Callback that receives a place from a search row together with one of three action codes: add to
 * favourites, remove from favourites, or nothing.
 */
package com.mellabex.library.booking.search;

import com.mellabex.library.model.PlaceData;

public interface SearchCategorySelectionInterface {
	
	

	public static final int ACTION_ADD_TO_FAVORITES 			= 0;
	public static final int ACTION_REMOVE_FROM_FAVORITES 	= 1;
	public static final int ACTION_NOTHING					= 2;
	
	public void onSelection(int action, PlaceData place);
}
