/*
 * A map overlay that draws the device position from the static MyLocation getters as an accuracy
 * circle, and shows markers added through addOverlay. ItemizedOverlay reads the markers back
 * through size() and createItem() each time populate() runs, so mOverlays is the list both sides
 * share. draw() paints the circle first, so the superclass markers end up on top.
 */
package com.mellabex.library.viewsutils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.mellabex.library.location.MyLocation;

import java.util.ArrayList;

 /**
  * Overlay of our GPS position.
  */

public class GPSOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	/**
	 * When false, draw() skips the circle and draws only the markers.
	 */
	private boolean mCircle;
	
	public GPSOverlay(Drawable defaultMarker, boolean circle) {
		
		super(boundCenter(defaultMarker));
		// populate() runs while mOverlays is still empty, so the overlay starts with no items.
		populate();
		mCircle = circle;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		
		// Skipping the shadow pass paints the circle once per frame rather than twice.
		if (mCircle && !shadow){
			
			// Scales degrees by 1E6 and truncates to the integer microdegrees that GeoPoint takes.
			GeoPoint locGeoPoint = new GeoPoint(
					(int)(MyLocation.getLocationLat()*1E6), (int)(MyLocation.getLocationLong()*1E6));
			
			Projection projection = mapView.getProjection();
			
			Point pt = new Point();
	        projection.toPixels(locGeoPoint, pt);
	        
	        //Circle for fill and background color 
			Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			circlePaint.setColor(811770104);
			circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			// The accuracy is truncated to whole metres and converted to pixels at the current
			// zoom; fill and outline use the same radius.
			canvas.drawCircle(pt.x, pt.y, projection.metersToEquatorPixels((int)MyLocation.getLocationAccuracy()), circlePaint);

			// Circle for stroke and line color
			circlePaint.setColor(-1721589512);
			circlePaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(pt.x, pt.y, projection.metersToEquatorPixels((int)MyLocation.getLocationAccuracy()), circlePaint);
	         
		}
        super.draw(canvas, mapView, shadow);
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

		OverlayItem overlay = new OverlayItem(
				geoPoint, 
				"Marker", 
				"Marker Text"
				);

		mOverlays.add(overlay);
		
		// populate() must follow each add so the overlay reads size() and createItem() again.
		this.populate();
	}

}
