package com.mellabex.library.booking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * MapView that keeps track of whether the map is scrolling.
 */
public class MyMapView extends MapView {

	/**
	 * Center seen by the previous computeScroll. It starts at 0,0, so the first pass after a touch
	 * stores the real center.
	 */
	private GeoPoint mLastMapCenter = new GeoPoint(0,0);
	private boolean mIsTouchEnded = false;
	/**
	 * Starts true, so isScrolling reports scrolling until a stable center is seen after a touch
	 * ends.
	 */
	private boolean mIsScrolling = true;
	private boolean mZoomedOutForAccuracy;
	public static final int ACCURACY_ZOOM_OUT = 1100;
	

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setZoomedOutForAccuracy(boolean zoomedOutForAccuracy) {
		mZoomedOutForAccuracy = zoomedOutForAccuracy;
	}
	
	public boolean hasBeenZoomedOutForAccuracy() {
		return mZoomedOutForAccuracy;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev){
	    // mIsTouchEnded stays true from ACTION_UP until the next ACTION_DOWN. An ACTION_MOVE alone
	    // sets scrolling again.
	    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	    	mIsTouchEnded = false;
	    } else if(ev.getAction() == MotionEvent.ACTION_UP) {
	    	mIsTouchEnded = true;
	    } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
	    	mIsScrolling = true;
	    }
	    return super.onTouchEvent(ev);
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
		// Stopping takes two passes after ACTION_UP: one stores the center, and a later one with
		// the same center clears mIsScrolling.
		if (mIsTouchEnded && mLastMapCenter.equals(getMapCenter()) && mIsScrolling) {
			// touch ended and the center did not move since last time: scrolling stopped
	    	mIsScrolling = false;
	    } else {
	    	// map may still be scrolling, remember the current center
	    	mLastMapCenter = getMapCenter();
	    }		
	}
	/**
	 * Is the map currently scrolling?
	 */
	public boolean isScrolling() {
		return mIsScrolling;
	}
}
