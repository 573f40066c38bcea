package com.mellabex.library.booking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * ui for the place edit form.
 * 
 */
public class PlaceEditV2  extends LinearLayout {


	private UbiTextView mAddressTV = null;

	public PlaceEditV2(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View.inflate(context, R.layout.b_placeedit_v2, this);
    		mAddressTV = (UbiTextView) findViewById(R.id.b_nb_pe_title_address_tv);
    		mAddressTV.setOnClickListener(null);
        }
		// Starts as GONE even if inflation did not run; showExistingPlaceData makes it visible.
		hidePlaceEdit();
	}

	public UbiActionButton getDoneButton(){
		return (UbiActionButton) findViewById(R.id.b_nb_pe_done_b);
	}
	
	/**
	 * True only for VISIBLE; INVISIBLE and GONE both count as not visible.
	 */
	public boolean isVisible() {
		return (this.getVisibility()==View.VISIBLE);
	}

	public void hidePlaceEdit() {
		this.setVisibility(View.GONE);
	}

	public UbiEditText getBuildingDetailsUbiEditText() {
		return (UbiEditText) findViewById(R.id.b_nb_pe_bulding_details_et);
	}

	public UbiEditText getHouseNoUbiEditText() {
		return (UbiEditText) findViewById(R.id.b_nb_pe_house_number_et);
	}

	public UbiEditText getExtraInstructionsToDriverUbiEditText() {
		return (UbiEditText) findViewById(R.id.b_nb_pe_extra_instructions_et);
	}

	/**
	 * When the refine details fields aren't appropriate.
	 */
	public void hideBuildingDetails(){
		getBuildingDetailsUbiEditText().setVisibility(View.GONE);
	}
	
	// show refine details back again
	public void showBuildingDetails(){
		getBuildingDetailsUbiEditText().setVisibility(View.VISIBLE);
	}


	/**
	 * Show the extra instructions fields at this place edit.
	 */
	public void showExtraInstructions(String instructions){
		// Only sets the text. null keeps the previous text, and visibility is not changed.
		if ((instructions != null)) {
			getExtraInstructionsToDriverUbiEditText().setText(instructions);
		}
	}
	/**
	 * Load the data for this pick up or drop off.
	 */
	public void showExistingPlaceData(String type, PlaceData place) {
		// Order matters: show the form, clear the fields, set the address, then refill stored
		// details, so values from an earlier place never remain.
		this.setVisibility(View.VISIBLE);
		//Clean all the fields to initialise.
		initializeDisplay();
		// Place display is dependent on if it is a From or To place
		if (type.equalsIgnoreCase(getResources().getString(R.string.b_pe_type_to))) {
			// With a null place, mAddressTV keeps its earlier text, because initializeDisplay does
			// not clear it.
			if (place != null) {
				displayToAddress(place
						.getFullAddressWithoutRefineDetails());
			}
			getExtraInstructionsToDriverUbiEditText().setVisibility(View.GONE);
		} else {
			if (place != null) {
				displayFromAddress(place
						.getFullAddressWithoutRefineDetails());
			}
			getExtraInstructionsToDriverUbiEditText().setVisibility(View.VISIBLE);
		}

		//Show any previous set building details or house number.
		showBuildingDetailsIfItExists(place);

		//Focus on the house number field.
		getHouseNoUbiEditText().requestFocus();
	}


	private void showBuildingDetailsIfItExists(PlaceData place){
		if (place == null) {
			return;
		}
		//Get any possibly stored building details.
		String buildingDetails = place.getBuildingDetails();
		//If there are any building details previous stored, show them.
		if ((buildingDetails!=null) && (!buildingDetails.equalsIgnoreCase(""))) {
			getBuildingDetailsUbiEditText().setText(buildingDetails);
		}
		//Get any possibly stored house number details.
		String houseNo = place.getStreetNumber();
		//If there is a previous stored house number, show it.
		if ((houseNo!=null) && (!houseNo.equalsIgnoreCase(""))) {
			getHouseNoUbiEditText().setText(houseNo);	
		}
	}

	/**
	 * Display the 'To' Address.
	 */
	private void displayToAddress(String address){
		//Show the address as part of the dialog.
		mAddressTV.setText(""+address);
	}

	/**
	 * Display the 'From' Address.
	 */
	private void displayFromAddress(String address){
		//Show the address as part of the dialog.
		mAddressTV.setText(""+address);
	}

	//Initialize all of the text fields to clean them of any previous value.
	private void initializeDisplay(){
		//Clean the fields specified.
		getHouseNoUbiEditText().setText("");
		getBuildingDetailsUbiEditText().setText("");
		getExtraInstructionsToDriverUbiEditText().setText("");
	}
}
