/*
 * Displays a saved favourite journey read from the BookingData parcelable extra. It shows
 * addresses, price, vehicle, passenger count, comments and status, and hides the layout sections
 * the screen does not use. onCreate must fill data before initUI runs, because initUI and the
 * action menu both read it. The action bar item turns the favourite into a new booking: it resets
 * per-trip fields on that same BookingData object and passes it to NewBookingV2 under the same
 * extra key it was read from.
 */
package com.mellabex.library.otheractivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.JourneyOptionalData;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;

public class FavouriteJourneyDetails extends UbiActivity {
	
	/**
	 * Booking loaded from the intent; it stays null if reading the extra throws, and
	 * onOptionsItemSelected changes it in place before passing it on.
	 */
	private BookingData data;
	private UbiColouredTextView txtBookingStatus;
	private UbiColouredTextView txtOrigin;
	private UbiColouredTextView txtDestination;
	private UbiColouredTextView txtVehicle;
	private UbiColouredTextView txtPrice;
	private UbiColouredTextView txtComments;
	private UbiButton cancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		getWindow().setWindowAnimations(0);
		
		setContentView(R.layout.favourite_journey_details);
		
		try{
			data = getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");
		}catch(Exception e){
			// The failure is reported as severe and logged under the MyBookingDetails tag, not
			// this class's name.
			new SystemReport(this,e,"MyBookingDetails",SystemReport.SEVERE);
			Logger.LOG("UbiC/MyBookingDetails", "onCreate: "+e.toString());
			
		}
		
		initUI();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		UbiAnalytics.getInstance().trackScreen("Favourite Journey Details");
	}
	
	private void initUI() 
	{
		txtBookingStatus = (UbiColouredTextView) findViewById(R.id.txtBookingStatus);
		txtOrigin = (UbiColouredTextView) findViewById(R.id.txtOrigin);
		txtDestination = (UbiColouredTextView) findViewById(R.id.txtAddress01);
		txtVehicle = (UbiColouredTextView) findViewById(R.id.txtVehicle);
		txtPrice = (UbiColouredTextView) findViewById(R.id.txtPrice);
		txtComments = (UbiColouredTextView) findViewById(R.id.txtComments);
		cancel = (UbiButton) findViewById(R.id.butCancel);
		LinearLayout llcomp = (LinearLayout) findViewById(R.id.LinearLayout01);
		llcomp.setVisibility(View.GONE);
		
		txtOrigin.setText(data.getFullFromAddress());
		txtDestination.setText(data.getFullToAddress());
		
		// Price falls back in order: the exact price, then a min-to-max range when both bounds
		// exist, otherwise empty. Either amount is prefixed by the cash string and formatted with
		// the booking currency.
		if(data.getPrice() != null)
			txtPrice.setText(getResources().getString(R.string.cash) + " " + CurrencyUtils.getFormattedCurrencyWithSymbol(data.getPrice(), data.getCurrency()));
		else
			if(data.getMinPrice() != null && data.getMaxPrice() != null)
				txtPrice.setText(getResources().getString(R.string.cash) + " " + CurrencyUtils.getFormattedCurrencyWithSymbol(data.getMinPrice(), data.getMaxPrice(), data.getCurrency()));
			else
				txtPrice.setText("");
		// Reads as vehicle name, capacity, then the seater label; for example, name Saloon with
		// capacity 4 gives "Saloon 4 " followed by that resource text.
		txtVehicle.setText(data.getVehicleType().getName()+" "+data.getVehicleType().getPassengersCapacity()+" "+getResources().getString(R.string.Seater));
		RatingBar pass = (RatingBar) findViewById(R.id.pass);
		// Star count and rating both equal the passenger count, so 3 passengers shows 3 of 3 stars
		// filled.
		pass.setNumStars(data.getPassenger());
		pass.setRating(data.getPassenger().intValue());
		txtComments.setText(data.getComments());
		setActionBarTitle(getResources().getString(R.string.favjou));
		
		if(data.getStatusId()!=null)
			txtBookingStatus.setText(String.valueOf(data.getStatusId()));
		
		LinearLayout l8 = (LinearLayout) findViewById(R.id.LinearLayout08);
		l8.setVisibility(View.GONE);
		LinearLayout l5 = (LinearLayout) findViewById(R.id.LinearLayout05);
		LinearLayout p1 = (LinearLayout) findViewById(R.id.lnrCar4);
		LinearLayout s1 = (LinearLayout) findViewById(R.id.lnrServiceAvailable);
		LinearLayout c3 = (LinearLayout) findViewById(R.id.LinearLayout11);
		LinearLayout l10 = (LinearLayout) findViewById(R.id.LinearLayout10);
		// Hides the remaining sections, the cancel button among them, in one call.
		UIUtils.setVisibility(View.GONE, new View[]{l5,p1, s1, c3, l10,cancel});
		
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		
		
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// onPrepareOptionsMenu can run many times, and inflating only when the action item is
		// missing keeps it from being added twice.
		if (menu.findItem(R.id.action_action) == null)
			inflater.inflate(R.menu.actionbar_menu, menu);
		MenuItem actionMenu = menu.findItem(R.id.action_action);
		// Title and icon are set again on every prepare call.
		actionMenu.setTitle(R.string.newBookingFromFavourite);
		setUpActionButton(actionMenu, R.string.icon_font_send);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Stays true for the handled action item; other items take the superclass's return value.
		boolean res = true;

		int id = item.getItemId();
		if (id == R.id.action_action) {
			// Before rebooking, per-trip fields are reset to notice -1, no minimum price, one
			// passenger, no large luggage and fresh optional data, so the new booking starts from
			// these defaults.
			data.getVehicleType().setNotice(-1);
			data.setMinPrice(null);
			data.setJourneyPassengers(1);
			data.setLargeLuggage(0);
			data.setJourneyOptionalData(new JourneyOptionalData());
			
			Intent intent = new Intent(getBaseContext(),NewBookingV2.class);
			intent.putExtra("menu_on", true);
			intent.putExtra("isStart", true);
			intent.putExtra("com.mellabex.library.model.BookingData", data);
    		// With SINGLE_TOP and CLEAR_TOP together, an existing NewBookingV2 in the task is
    		// brought forward with the activities above it cleared, rather than a second copy
    		// being stacked.
    		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else 
			res = super.onOptionsItemSelected(item);

		return res;
	}
}
