/*
 * Callback for a place search: onComplete receives one of the three status codes along with the
 * places found.
 */
package com.mellabex.library.antique;

import com.mellabex.library.model.PlaceData;

import java.util.ArrayList;

// Responder for Google place search
public interface GoogleSearchResponseInterface
{
	public static final int SUCCESS_STATUS = 0;
	public static final int ERROR_STATUS = -1;
	public static final int NO_RESULTS_STATUS = -2;

	public void onComplete(int status, ArrayList<PlaceData> googlePlaces);
}
