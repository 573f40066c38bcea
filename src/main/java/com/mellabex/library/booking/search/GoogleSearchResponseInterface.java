package com.mellabex.library.booking.search;

import com.mellabex.library.model.PlaceData;

import java.util.ArrayList;

/**
 * Callback for the search tasks. status is one of the constants below, never an HTTP code.
 */
public interface GoogleSearchResponseInterface
{
	public static final int SUCCESS_STATUS = 0;
	public static final int ERROR_STATUS = -1;
	public static final int NO_RESULTS_STATUS = -2;

	/**
	 * Function that you should override in order to obtain
	 * asynchronous response
	 */
	void onComplete( int status, ArrayList<PlaceData> searchResults );
}
