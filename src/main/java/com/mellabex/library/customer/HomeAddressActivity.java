/*
 * Shows the customer's saved home address as a marker on a static map and lets them pick a new
 * address or refine the house number and building details. On creation a stored address is parsed
 * into mHomePlaceData and drawn; with none stored, the search screen is opened for a result
 * straight away. Both the map callback and address loading call showOnMap, which draws only once
 * mMap and mHomePlaceData are both set, so their arrival order does not matter. A picked or
 * refined address is sent to the server in the background, with a progress bar shown until the
 * callback runs on the UI thread.
 */
package com.mellabex.library.customer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.booking.views.PlaceEditV2;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.SaveHomeAddressNetworkCommand;
import com.mellabex.library.utils.ActivitySwitcher;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class HomeAddressActivity extends UbiActivity implements View.OnClickListener, OnMapReadyCallback{
    /**
     * Null until onMapReady delivers the map; showOnMap checks it before any use.
     */
    private GoogleMap mMap;
    private PlaceEditV2 mPlaceEdit;
    /**
     * Camera zoom used each time the map is centred on the address.
     */
    private final int MAP_ZOOM_LEVEL = 15;
    /**
     * Current home address, set from stored data, from the search result or by editing in place,
     * and passed to the save command.
     */
    private PlaceData mHomePlaceData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	 
		super.onCreate(savedInstanceState); 
	    getWindow().setWindowAnimations(0);
		setContentView(R.layout.cu_home_address); 	
		setActionBarTitle(getString(R.string.cu_customer_summary_home_address));
        initializeUI();
        // Runs after initializeUI so the place editor and the map request exist before the address
        // is loaded or the search is opened.
        ifNoAddressThenShowSearch();
	}
    protected void onResume(){
        super.onResume();
        UbiAnalytics.getInstance().trackScreen("Home Address");
    }
    private void initializeUI(){
    	((UbiActionButton)findViewById(R.id.cu_home_address_change_b)).setOnClickListener(this);
    	((UbiActionButton)findViewById(R.id.cu_home_address_refine_b)).setOnClickListener(this);
    	mPlaceEdit = (PlaceEditV2)findViewById(R.id.cu_home_address_placeEdit_v);
    	mPlaceEdit.getDoneButton().setOnClickListener(this);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.cu_home_address_mv);
        // The map arrives asynchronously in onMapReady, so mMap stays null until then.
        mapFragment.getMapAsync(this);
    }
    public void onMapReady(GoogleMap googleMap) {
    	mMap = googleMap;
        if (mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.getUiSettings().setScrollGesturesEnabled(false);
            // The my-location layer is switched off only inside the fine-location permission
            // check.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(false);
            }
            // With all gestures off the map is a static preview; the calls after it also keep the
            // compass and zoom controls off.
            mMap.getUiSettings().setAllGesturesEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setZoomGesturesEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            // the address may have been loaded before the map was ready
            showOnMap();
        }
    }
    private void ifNoAddressThenShowSearch(){
    	String existingAddress = CommonUtils.getHomeAddressJSON();
    	// A null or empty stored JSON string counts as no address.
    	if(existingAddress == null || existingAddress.equals("")){
    		// The chosen place comes back through onActivityResult.
    		ActivitySwitcher.switchToSearchForResult(this); 
    	}else{
    		makeHomePlaceData();
    		showOnMap();
    	}
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result for request code 133 with RESULT_OK replaces the address; any other result
		// leaves it unchanged.
		if(requestCode == 133){
			if(resultCode == RESULT_OK){
				// The PlaceData comes back as a parcelable extra keyed by the PlaceData class
				// name.
				mHomePlaceData  = data.getParcelableExtra(PlaceData.class.getName());
				showOnMap();
				// The new address is drawn locally first, then saved, and drawn again after a
				// successful save.
				saveAddressToServerInBackground();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    private Spanned getAddress(){
    	Spanned address;
    	if(mHomePlaceData != null){
    		// Joins the two address lines with an HTML break, e.g. lines "A" and "B" become
    		// "A<BR>B", which Html.fromHtml renders as two lines.
    		String fullAddress = mHomePlaceData.getFullAddressLine1()+"<BR>";
    		address = Html.fromHtml(fullAddress+mHomePlaceData.getFullAddressLine2());
    	}else{
    		// Without an address the info window shows empty text.
    		address = Html.fromHtml("");
    	}
    	return address;
    }
    private void showOnMap(){
    	if(mHomePlaceData!= null && mMap != null){
			LatLng latLng = new LatLng(mHomePlaceData.getLatitude(), mHomePlaceData.getLongitude());
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, MAP_ZOOM_LEVEL));
			// Clearing removes the previous marker so a redraw leaves exactly one marker.
			mMap.clear();
			mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				
				@Override
				public View getInfoWindow(Marker marker) {
					// Returning null keeps the default window frame and makes the map ask
					// getInfoContents for the inner view.
					return null;
				}
				@Override
				public View getInfoContents(Marker marker) {
					View customInfoContentView = getLayoutInflater().inflate(R.layout.cu_home_map_marker, null);
					UbiTextView addressTV = (UbiTextView) customInfoContentView.findViewById(R.id.cu_home_map_marker_addressTV);
					// getAddress is read when the window is built, so it reflects the current
					// mHomePlaceData.
					addressTV.setText(getAddress());
					return customInfoContentView;
				}
			});
			Marker marker = mMap.addMarker(new MarkerOptions()
										.position(latLng)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.pickupmapicon)));
			// Opens the info window at once so the address shows without a tap.
			marker.showInfoWindow();			
    	}
    }
    private void showPlaceEditView(){
    	// Refining needs an address already present; otherwise a toast asks the user to select one
    	// first.
    	if(mHomePlaceData != null){
    		setActionBarTitle(getString(R.string.cu_customer_summary_refine_home_address));
			mPlaceEdit.showExistingPlaceData(getString(R.string.b_pe_type_to), mHomePlaceData);
    	}else{
    		Toast.makeText(this, getString(R.string.cu_customer_summary_home_select_address_first), Toast.LENGTH_SHORT).show();
    	}
    }
    private void saveAndHidePlaceEdit(){
    	setActionBarTitle(getString(R.string.cu_customer_summary_home_address));
    	//if change then only save to servers
    	String buildingDetails = mHomePlaceData.getBuildingDetails();
    	String houseNum = mHomePlaceData.getStreetNumber();
    	String newBuildingDetails = mPlaceEdit.getBuildingDetailsUbiEditText().getText().toString().trim();
		String newStreetNumber = mPlaceEdit.getHouseNoUbiEditText().getText().toString().trim();
		// Saves only when the trimmed house number or building details differ ignoring case, e.g.
		// "12a" against "12A" counts as no change.
		if( !newStreetNumber.equalsIgnoreCase(houseNum) || !buildingDetails.equalsIgnoreCase(newBuildingDetails)){
			// An empty field leaves the stored value as it was instead of clearing it, though the
			// save still runs if the other field differed.
			if(newBuildingDetails != null && !newBuildingDetails.equalsIgnoreCase("")){
		    	mHomePlaceData.setBuildingDetails(newBuildingDetails);
			}
			if(newStreetNumber != null && !newStreetNumber.equalsIgnoreCase("")){
		    	mHomePlaceData.setStreetNumber(newStreetNumber);
			}
			saveAddressToServerInBackground();
		}
    	// The keyboard is hidden and the editor closed whether or not anything was saved.
    	CommonUtils.hideKeyboard(this, mPlaceEdit.getWindowToken());
    	mPlaceEdit.hidePlaceEdit(); 
    }
    private void saveAddressToServerInBackground(){
    	// The progress bar stays visible until the command's callback hides it.
    	showLoaderProgress();
    	new SaveHomeAddressNetworkCommand()
			.execute(this, new NetworkCommandResponseInterface(){
				@Override
				public void onNetworkCommandCompletedExecution(final int withStatus, Object... andResponseParamsIfAny) {
					// UI work from the network callback is posted to the UI thread.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// Status 1 is treated as success and redraws the map; any other status
							// shows the error toast.
							if(withStatus==1){
								showOnMap();
								Toast.makeText(HomeAddressActivity.this, getString(R.string.cu_customer_summary_saved_message), Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(HomeAddressActivity.this, getString(R.string.cu_customer_summary_save_error_message), Toast.LENGTH_SHORT).show();
							}
							hideLoaderProgress();
						}});
				}			
			}, mHomePlaceData);
    }
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.cu_home_address_change_b){
			ActivitySwitcher.switchToSearchForResult(this);
		}else if(id == R.id.cu_home_address_refine_b){
			showPlaceEditView();
		}else if(id == R.id.b_nb_pe_done_b){
			saveAndHidePlaceEdit();
		}
	}
	private void showLoaderProgress(){
		((ProgressBar)findViewById(R.id.cu_home_address_loading_pv)).setVisibility(View.VISIBLE);
	}
	private void hideLoaderProgress(){
		((ProgressBar)findViewById(R.id.cu_home_address_loading_pv)).setVisibility(View.GONE);
	}
	@Override
	public void onBackPressed() {
		// Back first closes an open place editor, saving any change, and only leaves the screen
		// when the editor is hidden.
		if(mPlaceEdit.isVisible()){
			saveAndHidePlaceEdit();
		}else{
			super.onBackPressed();
		}
	}
	private void makeHomePlaceData(){
		mHomePlaceData = Customer.parseHomeAddress();
	}
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {		
		case android.R.id.home:
			// With the editor hidden this case falls through to default, so the superclass handles
			// Up.
			if(mPlaceEdit.isVisible()){
				saveAndHidePlaceEdit();
				return true;
			}
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
