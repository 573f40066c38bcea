package com.mellabex.library.model;

/**
 * 
 * Holder for the result of looking up an address for a position: the place
 * found (if any) and whether the lookup failed.
 * 
 */
public class AddressTaskResult {

	public PlaceData place;
	private boolean mHasError;

	public AddressTaskResult(PlaceData pPlace, boolean pHasError) {
		place = pPlace;
		mHasError = pHasError;
	}

	/**
	 * A non-null place overrides the error flag: both this and getNoAddressAtCoordinate then
	 * return false.
	 */
	public boolean getHasError() {
		return place == null && mHasError;
	}

	public boolean getNoAddressAtCoordinate() {
		return place == null && !mHasError;
	}

	
}
