/*
 * Map overlay that draws markers at the points added to it. When built with the circle flag, it
 * also draws a shaded circle around the current device location, with the reported accuracy as its
 * radius. The draw pass also resets the map to zoom 17 once the accuracy is good enough after an
 * earlier zoom-out.
 */
package com.mellabex.library.booking.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.mellabex.library.booking.Map;
import com.mellabex.library.location.MyLocation;

import java.util.ArrayList;

public class UserLocationOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Map mMap;
	private boolean mCircle;

	public UserLocationOverlay(Drawable defaultMarker, boolean circle) {
		super(boundCenter(defaultMarker));
		// populate runs on the still-empty item list so the base overlay is in a consistent state
		// before the first draw.
		populate();
		this.mCircle = circle;
	}
	
	/**
	 * The Map reference is only used by the zoom reset in draw; the other constructor leaves it
	 * null, which turns that reset off.
	 */
	public UserLocationOverlay(Drawable defaultMarker, boolean circle, Map map) {
		super(boundCenter(defaultMarker));
		populate();
		this.mCircle = circle;
		this.mMap = map;
	}

	@Override
	public void draw(Canvas canvas, MapView mapV, boolean shadow) {
		if (mCircle) {
            // The location is in degrees and GeoPoint wants microdegrees, so 51.5 becomes
            // 51500000; the int cast drops any remaining fraction.
            GeoPoint loc = new GeoPoint((int)(MyLocation.getLocationLat() * 1E6), (int)(MyLocation.getLocationLong() * 1E6));
            
            Projection proj = mapV.getProjection();      
            Point pt = new Point();
            proj.toPixels(loc, pt);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            /* Fill the accuracy circle */
            paint.setColor(0x3062a0f8);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Accuracy in meters becomes a pixel radius at the current zoom, so the same accuracy
            // draws a larger circle when zoomed in.
            canvas.drawCircle(pt.x, pt.y, proj.metersToEquatorPixels((int) MyLocation.getLocationAccuracy()), paint);

            /* Outline the accuracy circle */
            paint.setColor(0x9962a0f8);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(pt.x, pt.y, proj.metersToEquatorPixels((int) MyLocation.getLocationAccuracy()), paint);
            
            // The map passed in must be a MyMapView, or this cast throws ClassCastException.
            MyMapView myMap = (MyMapView) mapV;
            // The zoom resets only after a zoom-out for accuracy and once the fix is better than
            // 1100 meters. Clearing the flag first stops this from running on every later draw,
            // and mZoomLevel is kept equal to the map's new zoom.
            if (mMap != null && myMap.hasBeenZoomedOutForAccuracy() && MyLocation.getLocationAccuracy() < 1100){
        		myMap.setZoomedOutForAccuracy(false);
            	myMap.getController().setZoom(17);
            	mMap.mZoomLevel = 17;
            }
		}
	
		// Markers are always drawn with the shadow flag forced to false.
		super.draw(canvas, mapV, false);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return (mOverlays.get(i));
	}

	@Override
	public int size() {
		return (mOverlays.size());
	}

	public void addOverlay(GeoPoint geoPoint) {
		OverlayItem overlay = new OverlayItem(geoPoint, "Marker", "Marker Text");

		mOverlays.add(overlay);
		// Re-running populate after each add lets the base overlay pick up the new size and the
		// new item.
		populate();
	}
}
