/*
 * Shows one company's location on a map with a fixed camera, plus a popup with its name, address
 * and a call button. onCreate reads the CompanyData from the "companyData" entry inside the
 * intent's "bundle" extra, builds the UI, and then prepares the map. A runnable posted 200 ms
 * later centres the camera and opens the popup. Pressing call starts a call intent and, on a
 * worker thread, stores the company in the local database and sends a call log. Error dialogs go
 * through showMessage, which shows them only while mActive is true, between onResume and onPause.
 */
package com.mellabex.library.company;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.mellabex.library.MapFragmentActivity;
import com.mellabex.library.R;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.buttons.UbiZoomInHomeButton;
import com.mellabex.library.viewsutils.buttons.UbiZoomOutHomeButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class CompanyMapScreenv2 extends MapFragmentActivity{
	private Handler mHandler = null;
	/**
	 * True only between onResume and onPause; showMessage drops dialogs while it is false.
	 */
	private boolean mActive = false;
	private PopupWindow popup;
	/**
	 * Anchor view whose window the popup is shown in; set in initUI before the delayed popup runs.
	 */
	private RelativeLayout mapRL;
	
	//data
	private CompanyData companyData = null;
	
	@Override
	protected void onCreate(Bundle icicle){
		super.onCreate(icicle);
		
		setContentView(R.layout.c_company_mapscreen);
		
		mHandler = new Handler();
		
		// Throws if the intent lacks extras or the "bundle" entry; every later method assumes
		// companyData is non-null.
		companyData = (CompanyData) getIntent().getExtras().getBundle("bundle").get("companyData");
		
		initUI();
		
		// Runs after initUI, so the runnable posted there executes only after map setup has been
		// attempted.
		setUpMapIfNeeded();
		
		if(isMapAvailable()){
			setUpMap();
		}
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		mActive = true;
	
		// Both buttons are hidden when the Play Services check fails and shown otherwise,
		// rechecked on every resume.
		UbiButton zoomOutIB = (UbiButton) findViewById(R.id.companyZoomOutIB);
		UbiButton zoominIB = (UbiButton) findViewById(R.id.companyZoomInIB);

		if(CommonUtils.checkPlayServices(this)==false){
			zoomOutIB.setVisibility(View.INVISIBLE);
			zoominIB.setVisibility(View.INVISIBLE);
		}else{
			zoomOutIB.setVisibility(View.VISIBLE);
			zoominIB.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		mActive  = false;
	}
	
	@Override
	protected void onDestroy(){
		// Dismissing before destruction keeps the popup window from outliving the activity.
		if(popup!=null){
			popup.dismiss();
		}
		super.onDestroy();
	}
	
	private void hideGoogleMapBuiltInButtons(){
		// Hide the zoom controls as we're using our own
		UiSettings settings = getMap().getUiSettings();
		// With every gesture and built-in control off, the camera moves only through
		// centerMapOnCabCompany and the custom zoom buttons.
		settings.setZoomControlsEnabled(false);
		settings.setMyLocationButtonEnabled(false);
		settings.setScrollGesturesEnabled(false);
		settings.setAllGesturesEnabled(false);
	}

	private void setUpMap(){
		
		hideGoogleMapBuiltInButtons();
		
	}
	
	private void initUI(){
		setActionBarTitle(companyData.getCompanyName());
	
		//init ui variables
		mapRL = (RelativeLayout) findViewById(R.id.mapRL);
		
		//check lat lng
		if(companyData.getCompanyLatitude()==-1000 || companyData.getCompanyLongitude()==-1000){
			// A latitude or longitude equal to -1000 triggers this dialog, and the delayed
			// runnable also skips loadCabOverlay in that case.
			showMessage(getString(R.string.error), getString(R.string.no_lat_long));
		}
		
		setupZoomButtons();
		
		// The delay defers centring and the popup until after onCreate returns, when the map and
		// mapRL have been set up.
		Handler mHandler = new Handler();
		Runnable mRunnable = new Runnable (){
			public void run(){
				centerMapOnCabCompany();
				if (!(companyData.getCompanyLatitude()==-1000) && !(companyData.getCompanyLongitude()==-1000)){
					loadCabOverlay();
				}
				loadGPSOverlay();
				displayPopup();	
			}
		};
		mHandler.postDelayed(mRunnable, 200);
		
		
		
	}
	
	private void setupZoomButtons(){
		
		UbiZoomOutHomeButton zoomOutIB = (UbiZoomOutHomeButton) findViewById(R.id.companyZoomOutIB);
		UbiZoomInHomeButton zoominIB = (UbiZoomInHomeButton) findViewById(R.id.companyZoomInIB);
		zoomOutIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomOut();
			}
		});
		zoominIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomIn();
			}
		});
		
	}
	
	/**
	 * Each press animates the camera one zoom level out; zoomIn mirrors it one level in.
	 */
	private void zoomOut(){
		CameraUpdate cu = CameraUpdateFactory.zoomOut();
		getMap().animateCamera(cu);
		
	}
	
	private void zoomIn(){
		CameraUpdate cu = CameraUpdateFactory.zoomIn();
		getMap().animateCamera(cu);
		
	}
	
	/**
	 * Zoom level 15 is used whatever the coordinates; nothing happens when the map is unavailable.
	 */
	private void centerMapOnCabCompany(){
		if(getMap()!=null){
		CameraUpdate cu = 
				CameraUpdateFactory.newLatLngZoom(
						new LatLng(companyData.getCompanyLatitude(),companyData.getCompanyLongitude()),
						15);
		getMap().animateCamera(cu);
		}

	}
	
	private void loadGPSOverlay(){
		
	}

	private void loadCabOverlay(){
		
	}
	
	private void displayPopup(){
		try {
			// A new popup is built only if none exists or the previous one is no longer showing,
			// so repeated calls never stack popups.
			if(popup==null || !popup.isShowing()){
				
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.map_popup,null);
				popup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				
				// Centred horizontally over mapRL's window with a 1-pixel x offset and no y
				// offset.
				popup.showAtLocation(mapRL, Gravity.CENTER_HORIZONTAL, 1, 0);
				popup.setOutsideTouchable(true);

				ImageView btnCall = (ImageView) layout.findViewById(R.id.imvCall);
				ImageView btnNext = (ImageView) layout.findViewById(R.id.imvNext);
				UbiTextView txtName = (UbiTextView) layout.findViewById(R.id.txtName);
				UbiTextView txtAddress = (UbiTextView) layout.findViewById(R.id.txtAddress);
				LinearLayout rl = (LinearLayout) layout.findViewById(R.id.LinearLayout01);
				rl.setPadding(0, 0, 0, 0);

				btnNext.setBackgroundDrawable(null);				
				txtName.setText(companyData.getCompanyName());
				// Address parts are joined with single spaces, so a missing part still leaves its
				// separating spaces.
				txtAddress.setText(companyData.getCompanyAddress1()+" "+companyData.getCompanyAddress2()+" "+companyData.getCompanyCity()+" "+
						companyData.getCompanyState()+" "+companyData.getCompanyCountry());

				btnCall.setOnClickListener(new View.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						
						//check if phone number available
						if(companyData.getOrderPhone()!=null && companyData.getOrderPhone().trim().equals("")==false ){
							// A blank or null order phone skips the call and shows the no-phone
							// dialog instead.
							Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+companyData.getOrderPhone()));
							CompanyMapScreenv2.this.startActivity(mIntent);
							
							// The database write and call-log task run off the main thread, after
							// the call intent has already been started.
							new Thread(new Runnable() {
								@Override
								public void run() {
									Looper.prepare(); 
									try{
										
										DBHelper.getInstance(CompanyMapScreenv2.this).addCabCompany(companyData, 1);
										
										// The call log is sent only when the company id is present
										// and its text is non-blank; the database record is
										// written either way.
										if(companyData.getCompanyId()!=null && companyData.getCompanyId().toString().trim().equals("")==false){
											AsyncTaskExecutor.execute(new CommonUtils.DoSendCallLogTask(),String.valueOf(companyData.getCompanyId()));
										}
										
									}catch (Exception e) {
										// Failures here are logged and reported as warnings; the
										// call itself has already been launched.
										Logger.LOG("UbiC/CompanyMapScreen", "displayPopup(): " + e.toString());
										
										new SystemReport(CompanyMapScreenv2.this, e, "CompanyMapScreen", SystemReport.WARNING);									    
									}	
								}
							}).start();
						}else{
							showMessage(getString(R.string.cd_error_when_calling), getString(R.string.no_phone));
						}

					}
				});
			}

		} catch (Exception e) {
			// Any exception while building the popup is reported as severe and leaves the screen
			// without a popup.
			new SystemReport(this, e, "CompanyMapScreen", SystemReport.SEVERE);
		}
		
	}
	
	private void showMessage(final String title, final String message){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Posting defers the check, so mActive is read when the runnable runs, not when
				// showMessage is called.
				if(mActive){
					DialogUtils.showMessageDialog(CompanyMapScreenv2.this, title, message);
				}
			}
		});
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
}
