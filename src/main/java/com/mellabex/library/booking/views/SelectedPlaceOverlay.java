package com.mellabex.library.booking.views;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Pin of the place currently selected on the map. A type of its own, so booking.Map can remove it
 * without touching the user-location overlay.
 */
public class SelectedPlaceOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	/**
	 * centred binds the marker at its centre (a dot); otherwise its bottom centre sits on the
	 * point (a pin).
	 */
	public SelectedPlaceOverlay(Drawable marker, boolean centred) {
		super(centred ? boundCenter(marker) : boundCenterBottom(marker));
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	public void addOverlay(GeoPoint geoPoint) {
		mOverlays.add(new OverlayItem(geoPoint, "Marker", "Marker Text"));
		// populate() must follow each add so the overlay reads size() and createItem() again.
		populate();
	}
}
