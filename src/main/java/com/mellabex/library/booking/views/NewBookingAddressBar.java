package com.mellabex.library.booking.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.buttons.UbiButton;

import java.util.Calendar;

/**
 * address bar UI for NewBooking Activity
 * 
 */
public class NewBookingAddressBar extends RelativeLayout {

	/**
	 * Values for mType. setAddressBarType shows the drop-off icon for any value other than
	 * FROM_ADDRESSBAR_TYPE.
	 */
	public static final int FROM_ADDRESSBAR_TYPE = 0;
	public static final int TO_ADDRESSBAR_TYPE = 1;



	/**
	 * the addressbar type (FROM or TO, enumerated at the top of this class)
	 */
	private int mType = 0;
	/**
	 * is the addressbar currently selected?.
	 */
	private boolean mIsSelected = false;

	private RelativeLayout mOuterRL = null;
	
	private ImageView mTypeTo = null;
	
	/**
	 * timestamp of the last time the address of this view was updated
	 */
	private long mLastUpdatedTimeStamp = 0;

	public NewBookingAddressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // mOuterRL and mTypeTo are assigned only when this inflation runs; otherwise they
            // remain null.
            View.inflate(context, R.layout.b_newbooking_addressbar, this);
			mOuterRL = (RelativeLayout) findViewById(R.id.b_nb_addbar_rl);
			mTypeTo = (ImageView) findViewById(R.id.b_nb_typeIV);
			
			//Apply outer look.
			mOuterRL.setBackgroundDrawable(DynamicDrawables.getAddressBarBackground()); 		
			
			//Apply inner look.
			getEditButton().setTextColor(DynamicColors.getActionButtonBackgroundSelectedColor());
			getAddressBarButton().setTextColor(DynamicColors.getAddressbarTextColor());
			// Left padding of 24 dp converted to pixels, e.g. 48 px on a density-2.0 screen.
			getAddressBarButton().setPadding(UIUtils.dipToPixels(getResources(), 24.0f), 0, 0, 0);
			getAddressBarButton().setTypeface(getAddressBarButton().getTypeface(), Typeface.BOLD);
			
			// The refresh button shows a glyph from the icon font, so the typeface must be set for
			// the icon text to render.
			getRefreshButton().setTypeface(IconFontUtils.getIconFontTypeface());
			getRefreshButton().setText(IconFontUtils.getRefreshIcon());
			getRefreshButton().setTextColor(DynamicColors.getActionButtonBackgroundSelectedColor());
        }

	}
	
	public void setAddressBarType(int whichType) {
		mType = whichType;
		if (mType == FROM_ADDRESSBAR_TYPE) {
			mTypeTo.setImageDrawable(getResources().getDrawable(R.drawable.pickupmapicon));
		} else {
			mTypeTo.setImageDrawable(getResources().getDrawable(R.drawable.dropoffmapicon));
		}
	}
	
	/**
	 * The getters look the view up on every call, so they work only after the constructor has
	 * inflated the layout.
	 */
	public UbiButton getRefreshButton() {
		return (UbiButton) findViewById(R.id.b_nb_addbar_refreshIB);		
	}
	
	public UbiButton getAddressBarButton() {
		return (UbiButton) findViewById(R.id.b_nb_addbar_addressB);		
	}
	
	public UbiButton getEditButton() {
		return (UbiButton) findViewById(R.id.b_nb_addbar_editB);		
	}

	public ProgressBar getProgressBar() {
		return (ProgressBar) findViewById(R.id.b_nb_addbar_progressPB);
	}
	
	/**
	 * container of the right side button
	 */
	public RelativeLayout getRightButton() {
		return (RelativeLayout) findViewById(R.id.b_nb_right_button);
	}
	
	public ImageView getDivider() {
		return (ImageView) findViewById(R.id.b_nb_addbar_divider);
	}


	/**
	 * set the selected look of the addressbar
	 */
	public void setSelection(boolean selected) {
		mIsSelected = selected;
		// both states currently use the same background
		if (selected) {
			mOuterRL.setBackgroundDrawable(DynamicDrawables.getAddressBarBackground());  
		} else {
			mOuterRL.setBackgroundDrawable(DynamicDrawables.getAddressBarBackground());
		}

	}
	/**
	 * Overrides View.isSelected to report the flag from setSelection rather than the View's own
	 * selected state.
	 */
	@Override
	public boolean isSelected() {
		return mIsSelected;
	}

	/*
	 * tells the addressbar what address to display.
	 */
	public void setAddress(String address) {
		// A null or empty address shows the no-address caption in gray and hides the edit button,
		// right button and divider.
		if ((address!=null) && (!address.equalsIgnoreCase(""))) {
			getAddressBarButton().setTextColor(DynamicColors.getAddressbarTextColor());
			getEditButton().setVisibility(View.VISIBLE);
			getRightButton().setVisibility(View.VISIBLE);
			getDivider().setVisibility(View.VISIBLE);
		} else {
			address = getResources().getString(R.string.b_nb_add_bar_no_address_caption);
			getAddressBarButton().setTextColor(getResources().getColor(R.color.gray));
			getEditButton().setVisibility(View.INVISIBLE);
			getRightButton().setVisibility(View.GONE);
			getDivider().setVisibility(View.GONE);
		}
		setEditButtonToEdit();
		
        String addressToBeDisplayed;
		if (mType == FROM_ADDRESSBAR_TYPE) {
			// address is non-null here, since a null value was replaced by the caption above.
			addressToBeDisplayed = "" + address;
		} else {
			addressToBeDisplayed = "" + address;
		}
		// Hiding the progress bar and refresh button leaves search and error mode: isSearching and
		// isInErrorMode both become false.
		getProgressBar().setVisibility(View.INVISIBLE);
		getRefreshButton().setVisibility(View.INVISIBLE);
		getAddressBarButton().setText(addressToBeDisplayed);
		// Milliseconds since the epoch. Only setAddress updates it; the searching, error and
		// placeholder states do not.
		mLastUpdatedTimeStamp = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * set the addressbar to "searching" mode
	 */
	public void setSearching() {
		// Reads the string through the app-wide MellabexLib.app instead of this view's resources.
		getAddressBarButton().setText(MellabexLib.app.getString(R.string.b_nb_searching));
		getEditButton().setVisibility(View.INVISIBLE);
		getProgressBar().setVisibility(View.VISIBLE);
		getRefreshButton().setVisibility(View.INVISIBLE);
		getRightButton().setVisibility(View.VISIBLE); 
	}

	/**
	 * is the addressbar currently searching an address?
	 */
	public boolean isSearching() {
		// No field stores the searching state. It is read from the progress bar, so any code that
		// shows the bar makes this true.
		return (getProgressBar().getVisibility()==View.VISIBLE);
	}

	public int getAddressBarType() {
		return mType;
	}



	private void setEditButtonToError() {
	}
	
	private void setEditButtonToEdit() {
	}

	/**
	 * show an error while getting the address.
	 */
	public void showProblemGettingAddress() {
		setEditButtonToError();
        getAddressBarButton().setText(getResources().getString(R.string.b_v_spp_gettingaddress_error));
		getProgressBar().setVisibility(View.INVISIBLE);
		getEditButton().setVisibility(View.INVISIBLE);
		getRefreshButton().setVisibility(View.VISIBLE);
		getRightButton().setVisibility(View.VISIBLE);
		getDivider().setVisibility(View.VISIBLE);
	}
	/**
	 * show an error while getting the address: no Internet connection
	 */
	public void showProblemGettingAddressInternet() {
		setEditButtonToError();
        getAddressBarButton().setText(getResources().getString(R.string.b_v_spp_gettingaddress_error_internet));
		getProgressBar().setVisibility(View.INVISIBLE);
		getEditButton().setVisibility(View.INVISIBLE);
		getRefreshButton().setVisibility(View.VISIBLE);
		getRightButton().setVisibility(View.VISIBLE); 
		getDivider().setVisibility(View.VISIBLE);
	}
	
	/**
	 * show that the user location is being retrieved
	 */
	public void showRetrievingUserLocation() {
		// Leaves the refresh button as it was, so an earlier error state still counts for
		// isInErrorMode.
		setEditButtonToError();
        getAddressBarButton().setText(getResources().getString(R.string.b_v_spp_gettinguserlocation));
		getProgressBar().setVisibility(View.INVISIBLE);
		getEditButton().setVisibility(View.VISIBLE);
		getRightButton().setVisibility(View.VISIBLE); 
		getDivider().setVisibility(View.VISIBLE);
	}
	/**
	 * is the addressbar currently in error mode?
	 */
	public boolean isInErrorMode() {
		// Error mode is read from the refresh button. The showProblemGettingAddress methods set
		// it, setAddress and setSearching clear it.
		return (getRefreshButton().getVisibility()==View.VISIBLE);
	}

	/**
	 * returns the timestamp (milliseconds) of the last address update to this view
	 */
	public long getLastUpdatedTimeStamp() {
		return mLastUpdatedTimeStamp;
	}
	
	/**
	 * display a placeholder caption (instead of address) to guide users to this view
	 */
	public void setPlaceHolderCaption(String caption) {
		// Changes no visibilities and no timestamp. A later setAddress restores the normal text
		// color.
		getAddressBarButton().setText(caption);
		getAddressBarButton().setTextColor(getResources().getColor(R.color.gray));
	}
}
