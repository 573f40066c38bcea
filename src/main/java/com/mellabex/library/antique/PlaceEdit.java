package com.mellabex.library.antique;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * Inline editor for a place's street number and building details. The hosting activity wires up
 * the cancel and done buttons.
 */
public class PlaceEdit extends LinearLayout
{
	private Context mContext;

	// in the class data
	private UbiEditText mStreetNumber;
	private UbiEditText mBuildingDetails;

	// view related stuff
	private boolean mIsVisible;
	/**
	 * Set on each call to showExistingPlaceData and only read back through forSelection.
	 */
	private boolean mSelect;
	private UbiTextView mStreet;
	private UbiTextView mMessage;

	// other stuff
	private PlaceData mPlace;

	public PlaceEdit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (inflater != null)
		{
			View.inflate(context, R.layout.b_placeedit, this);
		}

		// start off with the view hidden
		hide();
		mContext = context;

		mStreet = (UbiTextView) findViewById(R.id.street);
		mMessage = (UbiTextView) findViewById(R.id.message);
		mBuildingDetails = (UbiEditText) findViewById(R.id.buildingDetails);
		mStreetNumber = (UbiEditText) findViewById(R.id.streetNumber);
	}

	// need to know if this custom view is being used to select a pickup, or post destination
	public boolean forSelection()
	{
		return mSelect;
	}

	// if cancel button selected, the activity needs to handle it - return the cancel button so an onclick can be set
	public UbiStandardButton getCancelButton()
	{
		return (UbiStandardButton) findViewById(R.id.cancelPlaceEdit);
	}

	// if done button selected, the activity needs to handle it - return the done button so an onclick can be set
	public UbiActionButton getDoneButton()
	{
		return (UbiActionButton) findViewById(R.id.donePlaceEdit);
	}

	// when show the edit view, always provide the place data and a boolean to signify if the place will be selected
	public void showExistingPlaceData(PlaceData place, boolean select)
	{
		mMessage.setVisibility(View.GONE);

		// set the parameters
		mSelect = select;
		// The same PlaceData object is kept and later written to by saveData, so the caller's
		// instance is changed.
		mPlace = place;

		// set the data to edit
		String street = (place.getStreet() != null ? place.getStreet() + " " : "") + (place.getPostcode() != null ? place.getPostcode() : "");
		// Built from street and postcode, each left out when null; for example, "High Street" and
		// "AB1 2CD" give "High Street AB1 2CD".
		mStreet.setText(street);
		mBuildingDetails.setText(place.getBuildingDetails());
		mStreetNumber.setText(place.getStreetNumber());

		show();

		// select the building edit zone, and show the keyboard
		mBuildingDetails.requestFocus();
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
		imm.showSoftInput(mBuildingDetails, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Valid when either field has non-blank text after trimming; whitespace alone counts as empty.
	 * On failure the message is left as it is, for showIncompleteDataMessage to reveal.
	 */
	public boolean isDataComplete()
	{
		// ensure user provides at least one type of building identifier
		if (mStreetNumber.getText().toString().trim().equals("") && mBuildingDetails.getText().toString().trim().equals(""))
		{
			return false;
		}
		else
		{
			mMessage.setVisibility(View.GONE);
			return true;
		}
	}

	// show incomplete data message
	public void showIncompleteDataMessage()
	{
		mMessage.setVisibility(View.VISIBLE);
	}

	// return PlaceData for selected edit
	public PlaceData saveData()
	{
		// copy relevent data into mPlace and return it
		mPlace.setBuildingDetails(mBuildingDetails.getText().toString().trim());
		// Stored trimmed, matching the blank check in isDataComplete. showExistingPlaceData must
		// be called first, since mPlace is set only there.
		mPlace.setStreetNumber(mStreetNumber.getText().toString().trim());

		return mPlace;
	}

	public void show()
	{
		mIsVisible = true;
		PlaceEdit.this.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		mIsVisible = false;
		PlaceEdit.this.setVisibility(View.GONE);
	}

	/**
	 * Reflects only show and hide calls, not visibility changed by other means.
	 */
	public boolean isVisible()
	{
		return mIsVisible;
	}
}
