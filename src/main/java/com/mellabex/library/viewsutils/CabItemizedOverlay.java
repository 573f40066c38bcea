/*
 * Draws markers for companies taken from FindCompany.cabCompanyList on a Google map. When the
 * marker is tapped, it opens a popup with the name, the address, a call button and a details
 * button. addOverlay overwrites the fields data, geoPoint, listDataIndex and currentContext on
 * every call, so hit-testing and the popup use the most recently added company. The popup lives in
 * FindCompany's shared popup field, which isPopUpShowing, popUpDismiss and onTap all read.
 * addOverlay must run before any of these, or currentContext is null.
 */
package com.mellabex.library.viewsutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.mellabex.library.R;
import com.mellabex.library.antique.FindCompany;
import com.mellabex.library.company.CompanyDetails;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.Serializable;
import java.util.ArrayList;

public class CabItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	

	private CompanyData data = null;
	private Drawable marker = null;
	private FindCompany currentContext = null;
	private GeoPoint geoPoint = null; 
	private int listDataIndex = -1;
	/**
	 * Backs createItem and size; populate must follow every change so the base overlay re-reads
	 * it.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		
	public CabItemizedOverlay(Drawable defaultMarker) {
		// boundCenterBottom anchors each marker's bottom centre on its point, and the tap
		// rectangle in onTap assumes that same anchor.
		super(boundCenterBottom(defaultMarker));
		this.marker = defaultMarker;
		// Populating the empty list at once leaves the overlay in a valid state before any item is
		// added.
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView,
			boolean shadow) {
		// Shadow is forced to false, so the shadow drawing pass draws the markers without shadows.
		super.draw(canvas, mapView, false);
	}

    @Override
    protected OverlayItem createItem(int i) {
      return mOverlays.get(i);
    }
 
    @Override
    public int size() {
      return mOverlays.size();
    }
    
    public void addOverlay(FindCompany context, int dataIndex) {
    	// Reads the shared static list; an index outside it throws.
    	data = FindCompany.cabCompanyList.get(dataIndex);    	
    	this.currentContext = context; 
    	this.listDataIndex = dataIndex;
    	
		// Converts degrees to the integer microdegrees GeoPoint expects, truncating; for example
		// 12.3456789 becomes 12345678.
		geoPoint = new GeoPoint((int) (data.getCompanyLatitude() * 1E6),
				(int) (data.getCompanyLongitude() * 1E6));

	    OverlayItem overlay = new OverlayItem(geoPoint, "Marker", "Marker Text");
	    overlay.setMarker(marker);
	    mOverlays.add(overlay);
	    // populate is called after each add so the base class includes the new item in drawing and
	    // taps.
	    populate();
    }
    
	public boolean isPopUpShowing() {
		// Returns false when no popup has been created yet.
		if (currentContext.popup != null) {
			return currentContext.popup.isShowing();
		} else
			return false;
	}
	
	public void popUpDismiss() {
		currentContext.popup.dismiss();
	}

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
    	// The hit test works in screen pixels with a rectangle of the marker's size resting on its
    	// point. For example, a 40x60 marker at (200,300) gives left 180, right 220, top 240 and
    	// bottom 300.
    	Point tapPoint = mapView.getProjection().toPixels(p, null);
        Point overlayCenter = mapView.getProjection().toPixels(geoPoint, null);  
        Rect bounds = new Rect();
        
        bounds.top = overlayCenter.y - marker.getIntrinsicHeight();
        bounds.left = overlayCenter.x - (marker.getIntrinsicWidth()/2);
        bounds.right = overlayCenter.x + (marker.getIntrinsicWidth()/2);
        bounds.bottom = overlayCenter.y ;
        
        if (bounds.contains(tapPoint.x, tapPoint.y)) {   
        	try{
				// A new popup is built only when none is showing; otherwise the tap falls through
				// to the base handling.
				if (currentContext.popup == null || !currentContext.popup.isShowing()) {
					//1) Create View
					LayoutInflater layoutInflater = (LayoutInflater) currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View myPopUpView = layoutInflater.inflate(R.layout.map_popup, null);
					
					//2) Get ratio for screen density
					Display display = ((Activity) currentContext).getWindowManager().getDefaultDisplay();
				    DisplayMetrics  displayMetrics = new DisplayMetrics ();
				    display.getMetrics(displayMetrics );
				    // Scale from the 160 dpi baseline; for example, 240 dpi gives 1.5, so 50
				    // becomes 75 pixels.
				    float ratio = displayMetrics.densityDpi/160f;
				    
				    //3) Move the view on the screen, so it is seen full
					//By taking current point screen, and substracting some pixels, then animating the view to that point
				    GeoPoint popupmGeoPoint = mapView.getProjection().fromPixels(overlayCenter.x, (int) (overlayCenter.y - (50 * ratio)));
					MapController controller = mapView.getController();
					controller.animateTo(popupmGeoPoint);
					
					//4) Show the view on the screen
					currentContext.popup = new PopupWindow(	
							myPopUpView, LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);					
					// The vertical offset is scaled by the same density ratio so the popup sits at
					// a similar physical spot on every screen.
					currentContext.popup.showAtLocation(mapView, 17, 3, (int) (20 * ratio));
					currentContext.popup.setOutsideTouchable(true); 
					
					//5) Supply its buttons and other properties
					ImageView btnCall = (ImageView) myPopUpView.findViewById(R.id.imvCall);
					ImageView btnNext = (ImageView) myPopUpView.findViewById(R.id.imvNext);
	
					UbiTextView txtName = (UbiTextView) myPopUpView.findViewById(R.id.txtName);
					UbiTextView txtAddress = (UbiTextView) myPopUpView.findViewById(R.id.txtAddress);
					
					LinearLayout lntContainer = (LinearLayout) myPopUpView.findViewById(R.id.LinearLayout01);
					lntContainer.setPadding(0, 0, 35, 0); 
					
					txtName.setText(data.getCompanyName());
					txtAddress.setText(data.getCompanyAddress1() + " "+ 
							data.getCompanyAddress2() + " "+ 
							data.getCompanyCity() + " "+ 
							data.getCompanyState() + " "+ 
							data.getCompanyCountry());
					
					btnCall.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
	                         // Only a non-blank phone number dials; otherwise a short toast is
	                         // shown.
	                         if (!data.getOrderPhone().trim().equals(null) && !data.getOrderPhone().trim().equals("")){
	                        	 
	                        	 // The popup is closed before the call screen opens.
	                        	 if(currentContext.popup!=null && currentContext.popup.isShowing()){
	                        			currentContext.popup.dismiss();
	                        	 }	                    	
	                        	
		                         Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + data.getOrderPhone()));
		                		 currentContext.startActivity(mIntent);
		                		 
								 new Thread(new Runnable() {
										public void run() {
											// Gives this worker thread a Looper, which Android
											// needs before a Handler can be created on that
											// thread.
											Looper.prepare();
											try{
												DBHelper.getInstance(currentContext).addCabCompany(data, 1);
												if (data.getCompanyId() != null	&& !data.getCompanyId().toString().trim().equals("")) {		
													String[] str = {data.getCompanyId()};
													AsyncTaskExecutor.execute(new CommonUtils.DoSendCallLogTask(), str);
												}
											}catch(Exception e){
												// Failures here are only logged, and the call has
												// already started.
												Logger.LOG("Error in sendCallLog", e.toString());
											}
										}
									}).start();
		                		}
	                         else {
	                            Toast.makeText(currentContext, currentContext.getString(R.string.no_phone), Toast.LENGTH_SHORT).show();
							 }
						}
					});          
					
					btnNext.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The popup is closed, then company details open with the list index
							// and record under request code 3. The map centre and zoom are stored
							// on FindCompany at the same time.
							if(currentContext.popup!=null && currentContext.popup.isShowing()){
	                			currentContext.popup.dismiss();
	                        	 }
							Intent i = new Intent(currentContext, CompanyDetails.class);
							i.putExtra("listDataIndex", listDataIndex);
							i.putExtra("companyData", (Serializable) data);
                            currentContext.startActivityForResult(i, 3);
							currentContext.centerGeoPoint = currentContext.myMapView.getMapCenter();
							currentContext.zoomLevel = currentContext.myMapView.getZoomLevel();							
						}
					});
				}
					
        	}catch(Exception e){
    			// Any failure while building the popup is reported as severe, and the tap still
    			// reaches the base handler.
    			new SystemReport( currentContext, e, "CabItemizedOverlay" ,SystemReport.SEVERE );
    		}
        }
        // The base handler runs for every tap, whether or not the marker was hit.
        return super.onTap(p, mapView);
    }
}
