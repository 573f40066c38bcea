package com.mellabex.library.booking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * The message at the top of the NewBooking map, displaying the selected places.
 * 
 */
public class SelectedPlacePopup extends LinearLayout {
	
	public SelectedPlacePopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    if (inflater != null) {
	        View.inflate(context, R.layout.b_selectedplacepopup, this);
	        
	        // Set the brand button looks on the popup.
	        getRefreshButton().setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
	        getEditButton().setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
	        getSearchButton().setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
	    }
	}
	
	public ImageButton getEditButton(){
		return (ImageButton) findViewById(R.id.popupEdit);
	}

	public ImageButton getRefreshButton(){
		return (ImageButton) findViewById(R.id.popupRefresh);
	}

	public ImageButton getSearchButton(){
		return (ImageButton) findViewById(R.id.toSearch);
	}
	
	/**
	 * Display this position.
	 */
	public void showLocation(PlaceData place, boolean pickUp) {
		// Restores the normal layout first, which also makes edit and search visible, before the
		// place text is filled.
		hideDraggingMap();
		
		UbiTextView tv = (UbiTextView) findViewById(R.id.popupText);
		// place must be non-null; it is dereferenced here.
		tv.setText(place.getFullAddressWithoutPostcodeAndCity());
		
		UbiTextView tvH = (UbiTextView) findViewById(R.id.popupTextHeader);
		if (pickUp){
			tvH.setText(getResources().getString(R.string.b_v_spp_pickup));        	
		} else {
			tvH.setText(getResources().getString(R.string.b_v_spp_dropoff));        	
		}

		// In the normal location state refresh stays hidden; only the no-Internet error shows it.
		getRefreshButton().setVisibility(View.GONE);
		getEditButton().setVisibility(View.VISIBLE);
	}
	


	/**
	 * When dragging the map some commands need to be disabled and some parts of the page hidden.
	 */
	public void showDraggingMap(boolean pickUp) {
		// Show the dragging background.
		RelativeLayout RL = (RelativeLayout) findViewById(R.id.selectedPlacePopupRL);
	    // Hides address, header, edit, search and refresh so that only the dragging text remains.
	    // hideDraggingMap undoes this; every show method except showDropOff calls it.
	    RL.setBackgroundDrawable(getResources().getDrawable(R.drawable.smoked_glass_dragging));
	
		//Hide all the other options while displaying the dragging map explanation.
		getEditButton().setVisibility(View.GONE);
		getSearchButton().setVisibility(View.GONE);
		
		//Hide both the pickup menu texts.
		UbiTextView tv = (UbiTextView) findViewById(R.id.popupText);
		UbiTextView tvH = (UbiTextView) findViewById(R.id.popupTextHeader);
		tv.setVisibility(View.GONE);
		tvH.setVisibility(View.GONE);
		
		//Show the dragging message.
		UbiTextView tvD = (UbiTextView) findViewById(R.id.popupDragging);
		tvD.setVisibility(View.VISIBLE);
		//Change the text to the correct one.
		if (pickUp){
			tvD.setText(getResources().getString(R.string.b_v_spp_pickup_dragging));
		} else {
			tvD.setText(getResources().getString(R.string.b_v_spp_dropoff_dragging));			
		}
		
		//Hide the refresh button.
	    getRefreshButton().setVisibility(View.GONE);
	}
	
	/**
	 * Reestablish the normal popup behaviour and options.
	 */
	public void hideDraggingMap() {
	    //Restore the normal background.
	    RelativeLayout RL = (RelativeLayout) findViewById(R.id.selectedPlacePopupRL);
		// Makes edit and search visible again, so callers that need them hidden must set that
		// after calling this.
		RL.setBackgroundDrawable(getResources().getDrawable(R.drawable.smoked_glass));
		
 		//Show all the options hidden while displaying the dragging map text.
		getEditButton().setVisibility(View.VISIBLE);
		getSearchButton().setVisibility(View.VISIBLE);
		
		//Show both the pickup menu texts.
		UbiTextView tv = (UbiTextView) findViewById(R.id.popupText);
		UbiTextView tvH = (UbiTextView) findViewById(R.id.popupTextHeader);
		tv.setVisibility(View.VISIBLE);
		tvH.setVisibility(View.VISIBLE);
		
		//Hide the dragging message.
	    UbiTextView tvD = (UbiTextView) findViewById(R.id.popupDragging);
		// Leaves the refresh button alone; each caller sets it itself.
		tvD.setVisibility(View.GONE);
	}
	
	public void showDropOff() {
    	UbiTextView tvH = (UbiTextView) findViewById(R.id.popupTextHeader);
    	// Changes only the header text; the address line and buttons keep their state.
    	tvH.setText(getResources().getString(R.string.b_v_spp_dropoff));    		
	}


	/**
	 * Change to displaying mode label while getting address.
	 */
	public void showGettingAddress() {
		hideDraggingMap();
		
		UbiTextView tv = (UbiTextView) findViewById(R.id.popupText);
        // Edit stays visible from hideDraggingMap, unlike in the error states.
        tv.setText(getResources().getString(R.string.b_v_spp_gettingaddress));
        //Hide the refresh button if displayed.
		getRefreshButton().setVisibility(View.GONE);        
	}
	
	/**
	 * Display SPP page with error: Changing page with an error.
	 */
	public void showProblemGettingAddress() {
		hideDraggingMap();
		
		UbiTextView tv = (UbiTextView) findViewById(R.id.popupText);
        tv.setText(getResources().getString(R.string.b_v_spp_gettingaddress_error));
		//Hide both the refresh and the edit button.
		getRefreshButton().setVisibility(View.GONE);
        // The generic error offers neither refresh nor edit; only the no-Internet error offers
        // refresh.
        getEditButton().setVisibility(View.GONE);
	}
	
	/**
	 * Display SPP page with error: no Internet connection
	 */
	public void showProblemGettingAddressInternet() {
		hideDraggingMap();
		
		UbiTextView tv = (UbiTextView) findViewById(R.id.popupText);
        tv.setText(getResources().getString(R.string.b_v_spp_gettingaddress_error_internet));
		//Show the refresh button, but hide the edit button.
		getRefreshButton().setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the edit button's space in the layout, unlike the
        // generic error above.
        getEditButton().setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Display SPP page while the user location is being retrieved.
	 */
	public void showRetrievingUserLocation() {
		hideDraggingMap();
		
		UbiTextView tv = (UbiTextView) findViewById(R.id.popupText);
        tv.setText(getResources().getString(R.string.b_v_spp_gettinguserlocation));
		//Hide the refresh button, but show the edit button.
		getRefreshButton().setVisibility(View.GONE);
        getEditButton().setVisibility(View.VISIBLE);
	}
}
