/*
 * Shows one booking's details in a pager page of the BookingDetailsv2 activity and lets the user
 * cancel it, call the company, book it again, book the return or save it as a favourite. The
 * booking object lives in the activity's mData field and is copied into this fragment's mData on
 * every resume; a background task may later swap in a fresh copy from the server, and loadUI then
 * redraws every view from it. Views are looked up through the activity once in initUI, which must
 * run before loadUI. While a resumed booking stays in status 0, the task re-runs itself every 20
 * seconds.
 */
package com.mellabex.library.booking.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.UbiFragment;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.data.C;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.JourneyData;
import com.mellabex.library.model.JourneyOptionalData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.CancelBookingNetworkCommand;
import com.mellabex.library.networkutils.commands.DownloadCustomerDetailsNetworkCommand;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.DateDisplay;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiBookingDetailsTextView;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment shows the job details.
 */
public class BookingInfo extends UbiFragment implements View.OnClickListener{

	/**
	 * Shows the word for a booking id followed by mData's id; set in loadUI.
	 */
	private UbiColouredTextView textBookingId;

	/**
	 * Lets the user save the booking as a favourite journey; loadUI decides whether it is visible.
	 */
	private UbiActionButton btnFavorite;
	private UbiActionButton btnSafe;
	private ImageView imgStatus;
	/**
	 * The booking being shown, shared with the hosting BookingDetailsv2 activity; both references
	 * are replaced together when a server refresh finds a match.
	 */
	private BookingData mData ;
	private UbiBookingDetailsTextView txtDate;
	private UbiColouredTextView txtBookingStatus;
	private UbiBookingDetailsTextView txtOrigin;
	private UbiBookingDetailsTextView txtDestination;
	private UbiBookingDetailsTextView txtVehicle;
	private UbiBookingDetailsTextView txtPrice;
	private UbiBookingDetailsTextView txtJourneyTime;
	private UbiBookingDetailsTextView txtJourneyDate;
	private UbiBookingDetailsTextView txtComments;
	private UbiBookingDetailsTextView txtCreated;
	private UbiBookingDetailsTextView txtComp;
	private UbiBookingDetailsTextView txtComPhone;


	/**
	 * Action buttons found in initUI; each one is handled by this fragment's onClick, and loadUI
	 * sets their visibility.
	 */
	private UbiStandardButton mCancelBookingB=null;
	private UbiActionButton mBookAgainB=null;
	private UbiStandardButton mCancelByCallB=null;
	private UbiStandardButton mBookReturnB=null;
	/**
	 * Whether the fragment is currently resumed
	 */
	private boolean mActive = false;
	/**
	 * True while the "enter a valid name" dialog is on screen, so repeated OK taps on an empty
	 * name open only one such dialog.
	 */
	private boolean isPopupOpen = false;
	
	/**
	 * Receives the result of the cancel command started from onClick; it runs the toasts, so it
	 * needs the fragment still attached to an activity.
	 */
	private NetworkCommandResponseInterface mCancelBookingResponseHandler = new NetworkCommandResponseInterface(){ 
		
		/**
		 * Called when the network command finished execution
		 */
		@Override
		public void onNetworkCommandCompletedExecution(int withResultCode, Object ... andResponseParamsIfAny) {
			// A result code of 0 is treated as success; any other value only shows the cancel
			// error toast and leaves the booking unchanged.
			if(withResultCode==0) {
				// Prepaid bookings also re-download the customer details, since cancelling may
				// change what the customer holds on account.
				if(mData.getPaymentType()==BookingData.PAYMENT_PREPAID){ //PREPAID
					(new DownloadCustomerDetailsNetworkCommand()).execute(getActivity(), null);
				}
				// The command's first response parameter carries an optional message; null means
				// the standard "cancelled" text is shown.
				String errorMessage=(String)andResponseParamsIfAny[0];
				if (errorMessage==null) {
					Toast.makeText(getActivity(),getResources().getString(R.string.b_bdt_cancelled), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				}
				
				// Status 4 is the one loadUI shows as "cancelled by user", so the page reflects
				// the cancel before any server refresh.
				mData.setStatusId(4);
				// The local status is set first so that pages the pager rebuilds read the
				// cancelled state.
				reloadBookingInfo();
			}else {
				Toast.makeText(getActivity(), getResources().getString(R.string.b_bdt_cancel_error), Toast.LENGTH_LONG).show();
			}
			
		}
		
	};
	
	/**
	 * Called to create the fragment's view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout here; views are looked up later in initUI through the activity,
		// which needs the view already attached.
		Log.d("newlog", "onCreateView: BookingInfo");
		// Set Activity title
		((UbiActivity)getActivity()).setActionBarTitleFromFragment(getResources().getString(R.string.b_bdt_booking));

		return inflater.inflate(R.layout.b_bookinginfo, container, false);

	}

	/**
	 * Called when the fragment is connected to its activity and is ready to be used
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initialise the user interface
		initUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		mActive = true;

		// Re-reads the booking from the activity on each resume, so a copy swapped in while this
		// page was paused is picked up.
		mData = ((BookingDetailsv2)getActivity()).mData;
		// Starts the server refresh; when it finds the booking it calls loadUI again and, for
		// status 0, schedules the next poll.
		AsyncTaskExecutor.execute(new DoFetchBookingDetailsTask(), new Void[] {});

		// Draws right away from the current copy, without waiting for the network result.
		loadUI();
	}

	/**
	 * Clearing mActive stops dialogs from showing and stops the status-0 polling from scheduling
	 * further runs.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mActive = false;
	}
	
	/**
	 * Hide un-needed buttons
	 */
	@SuppressWarnings("deprecation")
	private void setUp118Fonts() {
		((UbiButton)getActivity().findViewById(R.id.btnFavorate)).setVisibility(View.GONE);
	}

	/**
	 * Binds each view and listener once per activity creation; loadUI depends on every field set
	 * here being non-null.
	 */
	private void initUI() {

		// set up 118 user interface
		if (MellabexLib.is118()){
			setUp118Fonts();
		}

		// Sets background color
		LinearLayout bookingFareDetails=(LinearLayout) getActivity().findViewById(R.id.LinearLayout06);
		// Colours the fare details block from the dynamic app configuration rather than the
		// layout.
		bookingFareDetails.setBackgroundColor(DynamicColors.getBookingDetailsBackground());

		btnFavorite =(UbiActionButton)getActivity().findViewById(R.id.btnFavorate);

		// When favourite companies are disabled by config the button is hidden here; loadUI
		// repeats the same check after its own visibility logic.
		if (!DynamicApplicationConfiguration.getInstance().getAppConfigParams().isFavouriteCompaniesEnabled()){
			this.btnFavorite.setVisibility(View.GONE);
		}

		// Saving a favourite passes mData itself, so the naming dialogs act on the displayed
		// booking object.
		btnFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addJourneyToFavourites(mData);
			}
		});

		// status images
		btnSafe = (UbiActionButton)getActivity().findViewById(R.id.btnSafe);

		imgStatus = (ImageView)getActivity().findViewById(R.id.imvBookingStatus);

		// status texts
		txtDate = (UbiBookingDetailsTextView)getActivity().findViewById(R.id.txtDate);
		txtBookingStatus = (UbiColouredTextView)getActivity().findViewById(R.id.txtBookingStatus);
		txtOrigin = (UbiBookingDetailsTextView)getActivity().findViewById(R.id.txtOrigin);
		txtDestination = (UbiBookingDetailsTextView)getActivity().findViewById(R.id.txtAddress01);
		txtVehicle = (UbiBookingDetailsTextView)getActivity().findViewById(R.id.txtVehicle);
		txtPrice = (UbiBookingDetailsTextView)getActivity().findViewById(R.id.txtPrice);
		txtComments =  (UbiBookingDetailsTextView)getActivity().findViewById(R.id.txtComments);
		txtCreated =  (UbiBookingDetailsTextView)getActivity().findViewById(R.id.TextCreated);
		textBookingId =  (UbiColouredTextView)getActivity().findViewById(R.id.txtSubTitle);
		txtComp=(UbiBookingDetailsTextView) getActivity().findViewById(R.id.txtNameComp);
		txtComPhone=(UbiBookingDetailsTextView) getActivity().findViewById(R.id.txtPhoneComp);
		txtJourneyDate=(UbiBookingDetailsTextView) getActivity().findViewById(R.id.b_bookinginfo_date_journey_tv);
		txtJourneyTime=(UbiBookingDetailsTextView) getActivity().findViewById(R.id.b_bookinginfo_time_journey_tv);

		//Cancel booking button
		mCancelBookingB = (UbiStandardButton) getActivity().findViewById(R.id.b_bookinginfo_cancel_b);
		mBookAgainB = (UbiActionButton) getActivity().findViewById(R.id.b_bookinginfo_bookagain_b);
		mCancelByCallB = (UbiStandardButton) getActivity().findViewById(R.id.b_bookinginfo_calltomodify_b);
		mBookReturnB = (UbiStandardButton) getActivity().findViewById(R.id.b_bookinginfo_bookreturn_b);

		// All four action buttons share this fragment's onClick, which tells them apart by view
		// id.
		mCancelBookingB.setOnClickListener(this);
		mBookAgainB.setOnClickListener(this);

		mCancelByCallB.setOnClickListener(this);
		mBookReturnB.setOnClickListener(this);
	}

	/**
	 * Fills every view from mData; it runs on resume and again after a successful refresh, so
	 * every visibility it sets is reset on each run.
	 */
	public void loadUI() {

		final LinearLayout companyAndPhoneLL = (LinearLayout) getActivity().findViewById(R.id.companyAndPhoneLL);
		// The company row starts hidden and is shown only for statuses 1, 2, 3 and 45 further
		// down.
		companyAndPhoneLL.setVisibility(View.GONE);

		txtOrigin.setText(mData.getFullFromAddress());
		txtDestination.setText(mData.getFullToAddress());

		// The payment label defaults to cash; only PAYMENT_CARD and PAYMENT_PREPAID change it.
		String payment=getResources().getString(R.string.cash);
		
		if (mData.getPaymentType()==BookingData.PAYMENT_CARD){
			payment=getResources().getString(R.string.card);
		}else if(mData.getPaymentType()==BookingData.PAYMENT_PREPAID){
			payment=getResources().getString(R.string.prepaid);
		}
		

		
		// An exact price wins; otherwise a min and max range is shown only when both are set, and
		// with neither a placeholder text is used. Example: price null, min 10, max 15 gives the
		// payment label followed by the formatted range.
		if(mData.getPrice()!=null){
			txtPrice.setText(payment+"   "+CurrencyUtils.getFormattedCurrencyWithSymbol(mData.getPrice(),mData.getCurrency()));
		}else if(mData.getMinPrice() !=null && mData.getMaxPrice()!=null){
			txtPrice.setText(payment + "   " + CurrencyUtils.getFormattedCurrencyWithSymbol(mData.getMinPrice(), mData.getMaxPrice(), mData.getCurrency()));
		}else{
			txtPrice.setText(PlaceHolderString.getString(getResources(), R.string.b_su_quoting_no_price_format)); 
		}
		// Shows the vehicle name, its passenger capacity and the word for seater, separated by
		// spaces.
		txtVehicle.setText(mData.getVehicleType().getName() + " " + mData.getVehicleType().getPassengersCapacity() + 
				" " + getResources().getString(R.string.Seater));
		
		// The star count and the rating are both the passenger count, so every star shows as
		// filled; 3 passengers give three full stars.
		RatingBar pass =(RatingBar)getActivity().findViewById(R.id.pass);
		pass.setNumStars(mData.getPassenger());
		pass.setRating(mData.getPassenger());
		
		txtComments.setText(mData.getComments());

		// Hidden first so the database check below is the only path that can show it.
		btnFavorite.setVisibility(View.GONE);
		
		// A missing or unparsable creation date leaves the created field empty instead of failing
		// the whole redraw.
		try {
			Date bookingCreated=CommonUtils.getDate(mData.getCreated());
			txtCreated.setText(DateDisplay.getFormattedDateOneLineNotASAP(bookingCreated,getActivity()));
		} catch (Exception e) {
			txtCreated.setText("");
		}
		

		textBookingId.setText(getResources().getString(R.string.Bid)+" " + mData.getId());

		txtDate.setText(DateDisplay.getFormattedDateOneLineNotASAP(mData.getDate(),getActivity()));

		txtJourneyDate.setText(DateDisplay.getFormattedDateShort(mData.getDate(),getActivity()));
		txtJourneyTime.setText(DateDisplay.getTimeWithoutDate(mData.getDate()));


		// set/hide favorite address button
		try {
			// The button shows only when the booking is not yet a favourite and is118 is false; a
			// database error hides it.
			if(DBHelper.getInstance(getActivity()).isBookingInFavourite(mData.getId())==false && MellabexLib.is118()==false) {
				btnFavorite.setVisibility(View.VISIBLE);
			} else {
				btnFavorite.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Logger.LOG("UbiC/BookingInfo","db not opened, couldn't check favourites status");
			btnFavorite.setVisibility(View.GONE);
		}
		// set background status image
		ProgressBar statusProgress = (ProgressBar)getActivity().findViewById(R.id.imvBookingStatusProgress);
		// The spinner replaces the status image only for status 0; every other status shows the
		// image.
		statusProgress.setVisibility(View.GONE);
		imgStatus.setVisibility(View.VISIBLE);

		// The status checks are separate ifs, not an else chain; each known id sets its own image
		// and text, and an id matched by none leaves those views as they were.
		if(mData.getStatusId() == 0) {
			imgStatus.setBackgroundResource(R.drawable.activity_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_new));
			statusProgress.setVisibility(View.VISIBLE);
			imgStatus.setVisibility(View.INVISIBLE);
		}
		// Statuses 1 and 2 count as booked and show the company name and phone; failures there are
		// reported but do not stop the redraw.
		if(mData.getStatusId() == 1 || mData.getStatusId() == 2) {
			imgStatus.setBackgroundResource(R.drawable.tick_status);
			try{
				companyAndPhoneLL.setVisibility(View.VISIBLE);
				txtComp.setText(mData.getCompanyName());
				txtComPhone.setText(mData.getCompanyPhone());
			}catch(Exception e){
				new SystemReport(getActivity(), e,"BookingDetails",SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingDetails", "loadUI(): " + e.toString());				
			}
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_booked));
		}


		if(mData.getStatusId() == 3) {
			imgStatus.setBackgroundResource(R.drawable.tick_status);
			try {
				companyAndPhoneLL.setVisibility(View.VISIBLE);
				txtComp.setText(mData.getCompanyName());
				txtComPhone.setText(mData.getCompanyPhone());
			}catch(Exception e){
				new SystemReport(getActivity(), e,"BookingDetails",SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingDetails", "loadUI(): " + e.toString());				
			}

			txtBookingStatus.setText(getResources().getString(R.string.bd_status_executed));
		}

		// Statuses 6, 73 and 74 all share the billed text.
		if(mData.getStatusId() == 6 || mData.getStatusId() == 73 || mData.getStatusId() == 74) {
			imgStatus.setBackgroundResource(R.drawable.tick_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_billed));
		}

		if(mData.getStatusId() == 71) {
			imgStatus.setBackgroundResource(R.drawable.tick_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_refunded_by_company));
		}

		if(mData.getStatusId() == 72) {
			imgStatus.setBackgroundResource(R.drawable.tick_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_refunded_by_admin));
		}

		if(mData.getStatusId() == 4) {
			imgStatus.setBackgroundResource(R.drawable.decline_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_cancelled_by_user));
		}

		if(mData.getStatusId() == 44) {
			imgStatus.setBackgroundResource(R.drawable.decline_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_cancelled_by_account));
		}

		if(mData.getStatusId() == 31) {
			imgStatus.setBackgroundResource(R.drawable.decline_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_no_show));
		}

		if(mData.getStatusId() == 45) {
			imgStatus.setBackgroundResource(R.drawable.decline_status);
			try{
				companyAndPhoneLL.setVisibility(View.VISIBLE);
				txtComp.setText(mData.getCompanyName());
				txtComPhone.setText(mData.getCompanyPhone());
			}catch(Exception e){
				new SystemReport(getActivity(), e,"BookingDetails",SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingDetails", "loadUI(): " + e.toString());				
			}
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_cancelled_by_company));
		}

		if(mData.getStatusId() == 46) {
			imgStatus.setBackgroundResource(R.drawable.decline_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_cancelled_by_admin));
		}

		if(mData.getStatusId() == 5) {
			imgStatus.setBackgroundResource(R.drawable.decline_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_expired));
		}
		
		
		// A "metered" fare type, in any letter case, hides the drop-off row and replaces the price
		// text set above.
		String fareType = mData.getFareType();
		LinearLayout dropOffLL = (LinearLayout) getActivity().findViewById(R.id.lnrAddress);
		if(fareType != null && fareType.equalsIgnoreCase("metered")){
			//set key to metered booking
			dropOffLL.setVisibility(View.GONE);
			txtPrice.setText(getString(R.string.b_su_metered_fare));
		}else{
			dropOffLL.setVisibility(View.VISIBLE);
		}

		// Runs after the database check, so a config that disables favourite companies hides the
		// button even when the booking is not yet saved.
		if (!DynamicApplicationConfiguration.getInstance().getAppConfigParams().isFavouriteCompaniesEnabled()){
			this.btnFavorite.setVisibility(View.GONE);
		}
		

		// The call button needs a non-empty company phone number, since onClick dials that number.
		if(mData.getCompanyPhone()!=null && !mData.getCompanyPhone().equals("")){
			mCancelByCallB.setVisibility(View.VISIBLE);
		}else{
			mCancelByCallB.setVisibility(View.GONE);
		}

		// Cancel is offered only when the journey time is not before now and the status is 2 or
		// lower. Example: status 1 due tomorrow shows it; status 3 or a past date hides it.
		if((!mData.getDate().before(new Date())) && (mData.getStatusId()<=2)){
			mCancelBookingB.setVisibility(View.VISIBLE);
		}else{
			mCancelBookingB.setVisibility(View.GONE);
		}
		
		// A return trip needs a destination to swap with the origin, so the button is hidden
		// without one.
		if(!mData.hasDestination(getActivity())){
			mBookReturnB.setVisibility(View.GONE);
		}else{
			mBookReturnB.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Add a job item to favourites, asking for a name
	 * 
	 * @param journey - journey to set as the new favourite
	 */
	private void addJourneyToFavourites(final JourneyData journey) {

		// The name field is read from this inflated view when OK is pressed, not from the
		// activity.
		final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_favlocation_name, null);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		final AlertDialog a = b.create();

		// The feature is requested before the dialog is shown, which is when that request takes
		// effect.
		a.requestWindowFeature(Window.FEATURE_NO_TITLE);
		a.setView(view);

		// The name is trimmed, so a name of only spaces counts as empty and opens the validation
		// dialog instead.
		a.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				UbiEditText edtName = (UbiEditText)view.findViewById(R.id.edtName);
				String strName = edtName.getText().toString().trim();
				if(strName != null && !strName.equals("")) {
					// name entered, add to favorites
					try {
						journey.setJourneyName(strName);
						// A false result is treated as a name clash, so the user is told the
						// favourite exists and asked again.
						boolean success = DBHelper.getInstance(getActivity()).addToFavoriteBooking(journey);
						if(success == false) {
							// alert user that name needs to be unique
							
							AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
							final AlertDialog a = b.create();
							a.setTitle(getString(R.string.alert));
							a.setMessage(getString(R.string.favExist));
							a.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									// Clears the id and name before reopening the naming dialog;
									// the journey here is mData, so the displayed booking's id
									// becomes 0 as well.
									journey.setId(0);
									journey.setJourneyName("");
									addJourneyToFavourites(journey);
								}
							});
							a.show();
						} else {
							((UbiButton)getActivity().findViewById(R.id.btnFavorate)).setVisibility(View.GONE);
							showMessage(getResources().getString(R.string.bd_fav_title), getResources().getString(R.string.bd_fav));
							
						}
					} catch (Exception e) {
						new SystemReport(getActivity(), e,"BookingInfo",SystemReport.SEVERE);
						showMessage(getResources().getString(R.string.b_bit_fav_error_title), getResources().getString(R.string.b_bit_fav_error));
						
					}
				} else {
					// alert user to enter name
					if(isPopupOpen == false){
						// Set before showing so another empty-name OK cannot stack a second
						// validation dialog; the dismiss listener below clears it.
						isPopupOpen = true;
						AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
						final AlertDialog a = b.create();
						a.setMessage(getResources().getString(R.string.validName));
						a.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// Confirming the validation message reopens the naming dialog with
								// the journey's id and name cleared.
								journey.setId(0);
								journey.setJourneyName("");
								addJourneyToFavourites(journey);
							}
						});
						a.show();

						// The listener is added after show, and it still fires whenever this
						// dialog closes, resetting the guard.
						a.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog) {
								isPopupOpen = false;
							}         
						});
					}
				}
			}
		});

		// The cancel button has no action; pressing it just closes the dialog.
		a.setButton2(getResources().getString(R.string.cancel),  new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});

		// The name dialog has no title; its OK and cancel buttons are the only ways out.
		a.show();
	}

	/**
	 * Builds a one-button dialog that closes itself on tap; nothing is shown while the fragment is
	 * not resumed.
	 */
	private void showMessage(String title, String message) {

		final Dialog dialog = new Dialog(getActivity());
		dialog.setTitle(title);
		dialog.setContentView(R.layout.error_one_button);

		UbiDialogTextView messageTV=(UbiDialogTextView)dialog.findViewById(R.id.message);
		messageTV.setText(message);
		
		ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
		contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

		// set up button
		UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
		yes.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});
		// Errors from show are ignored, since the dialog may be requested after the activity has
		// gone.
		try {
			if(mActive) {
				dialog.show();
			}
		} catch(Exception e) {
			// error showing dialog
		}
	}

	/**
	 * Runs on the background thread; returns true only when the server list holds a booking with
	 * the current id, after swapping that booking into the activity and into mData.
	 */
	private boolean updateBookingDetailsASync() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, JSONException {
		// Makes no request unless a user name is set, the customer is logged in and there is a
		// booking to match.
		if(!Customer.getUserName().equals("") && Customer.isLoggedIn() && mData != null) {
			// primary parameters
			String urlB = "https://api.taxiservice.example/bookings/?start=0&max=100";

			// do request and get response
			MyHttpResponse res = HTTPUtils.doHTTPGetRequest(urlB, C.HTTP_HEADER_CONTENT_TYPE_JSON);
			Logger.LOG("UbiC/BookingInfo", "updateBookingDetailsASync() status is " + res.getStatusCode());
			// A 200 status with an empty body counts as no update, the same as any other status.
			if(res.getStatusCode() == 200 && res.getContent() != null && !res.getContent().equals("")) {
				// parse response
				JSONObject jObj = new JSONObject(res.getContent());

				// A response without a "booking" key returns false.
				if(jObj.has("booking")) {
					// Ensures only the first parse failure in a response is reported; later ones
					// are skipped silently.
					boolean exception = false;
					try {
						// getJSONArray throws when "booking" holds a single object, so control
						// moves to the outer catch, which parses it as one booking.
						JSONArray jArray = jObj.getJSONArray("booking");
						for(int i=0; i < jArray.length(); i++) {
							JSONObject json_data = jArray.getJSONObject(i);
							BookingData b = new BookingData();
							try {
								b.fromJson(json_data);
							} catch (ParseException pe) {
								// A failed entry is skipped with continue, so one bad entry does
								// not block matching the others.
								if(!exception) {
									new SystemReport(getActivity(), pe,"BookingInfo",SystemReport.SEVERE);
								}
								exception = true;
								continue;
							} catch (JSONException je) {
								if(!exception) {
									new SystemReport(getActivity(), je,"BookingInfo",SystemReport.SEVERE);
								}
								exception = true;
								continue;
							}
							// The first entry whose id equals the current id replaces the
							// activity's booking, and mData then points to that same object; the
							// remaining entries are not read. An entry whose parse failed is
							// skipped.
							try {
								if(b.getId() == mData.getId()) {
									// found the relevant mBookingData, update data
									((BookingDetailsv2)getActivity()).mData = b;
									mData = ((BookingDetailsv2)getActivity()).mData;
									return true;
								}
							} catch(Exception e) {
							}
						}
					} catch(Exception e) {
						// "booking" is a single object rather than an array
						JSONObject json_data = jObj.getJSONObject("booking");
						// A single booking gets one attempt: a parse failure returns false, and a
						// different id falls through to return false.
						exception = false;
						BookingData b = new BookingData();
						try {
							b.fromJson(json_data);
						} catch (ParseException pe) {
							if(!exception){
								new SystemReport(getActivity(), pe,"BookingInfo",SystemReport.SEVERE);
							}
							return false;
						} catch (JSONException je) {
							if(!exception){
								new SystemReport(getActivity(), je,"BookingInfo",SystemReport.SEVERE);
							}
							return false;
						}
						// Replaces the shared copy only when the ids match, as in the array case.
						if(b.getId() == mData.getId()) {
							// found the relevant mBookingData, update data
							((BookingDetailsv2)getActivity()).mData = b;
							mData = ((BookingDetailsv2)getActivity()).mData;
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Async task which fetches the booking details
	 */
	private class DoFetchBookingDetailsTask extends AsyncTask<Void, Void, Boolean> {

		// perform task
		@Override
		protected Boolean doInBackground(Void... params) {
			// Every exception is caught here and the task reports false, so onPostExecute still
			// runs and decides on the next poll.
			try {
				return updateBookingDetailsASync();
			} catch (InvalidKeyException e) {
				new SystemReport(getActivity(), e,"BookingInfo",SystemReport.WARNING);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: " + e.toString());
			} catch (NoSuchAlgorithmException e) {
				new SystemReport(getActivity(), e,"BookingInfo",SystemReport.WARNING);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: " + e.toString());
			} catch (NoSuchPaddingException e) {
				new SystemReport(getActivity(), e,"BookingInfo",SystemReport.WARNING);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: " + e.toString());
			} catch (InvalidAlgorithmParameterException e) {
				new SystemReport(getActivity(), e,"BookingInfo",SystemReport.WARNING);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: " + e.toString());
			} catch (IllegalBlockSizeException e) {
				new SystemReport(getActivity(), e,"BookingInfo",SystemReport.WARNING);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: " + e.toString());
			} catch (BadPaddingException e) {
				new SystemReport(getActivity(), e,"BookingInfo",SystemReport.WARNING);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: " + e.toString());
			} catch (IOException e) {
				// Network errors are only logged, not sent as a system report like the others.
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: " + e.toString());
			} catch (JSONException e) {
				new SystemReport(getActivity(), e,"BookingInfo",SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: " + e.toString());
			} catch(Exception e) {
				new SystemReport(getActivity(), e,"BookingInfo",SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: " + e.toString());
			}
			// Reached only after an exception; a normal run returns from the try.
			return false;
		}

		// executed on ui thread after task
		@Override
		protected void onPostExecute(Boolean updated) {
			// refresh data if data has been updated
			if(updated) {
				// Redraws only when an update came back and the page is resumed; errors in that
				// redraw are ignored so polling can continue.
				if(mActive) {
					try {
						loadUI();
					} catch(Exception e) {}
				}
			}
			// schedule next refresh of data if applicable and job status is "new"
			if(mActive && mData != null && mData.getStatusId() == 0) {
				// onPostExecute runs on the UI thread, so this Handler posts the next run back to
				// the main thread.
				Handler h = new Handler();
				Runnable r = new Runnable() {
					public void run() {
						AsyncTaskExecutor.execute(new DoFetchBookingDetailsTask(), new Void[] {});
					}
				};
				// Polls every 20000 ms while the booking stays in status 0 and the page is
				// resumed; any other status or a pause ends the loop after the current run.
				h.postDelayed(r, 20000);
			}
		}
	}

	/**
	 * Book again
	 */
	private void bookAgain() {
		//If it is a request do not pass notice
		mData.getVehicleType().setNotice(-1);
		//If previously a quote was booked and customer wants to book again then don't pass min price
		mData.setMinPrice(null);
		// All these changes are made to mData in place, so the booking this page shows is altered
		// before it is sent.
		mData.setJourneyPassengers(1);// Set default passengers to 1, customer might change their mind while booking again.
		mData.setLargeLuggage(0);
		
		//set optional data to empty
		mData.setJourneyOptionalData(new JourneyOptionalData());
		
		//Send data to for booking
		Intent intent = new Intent(getActivity(), NewBookingV2.class);
		// The booking goes to NewBookingV2 as an extra under its class name, with flags that reuse
		// an existing instance on the back stack.
		intent.putExtra("menu_on", true);
		intent.putExtra("isStart", true);
		intent.putExtra("com.mellabex.library.model.BookingData", mData);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}


	/**
	 * Book return journey
	 */
	private void bookReturnJourney() {
		//If it is a request do not pass notice
		mData.getVehicleType().setNotice(-1);
		//If previously a quote was booked and customer wants to book again then don't pass min price
		mData.setMinPrice(null);
		mData.setJourneyPassengers(1);// Set default passengers to 1, customer might change their mind while booking again.
		mData.setLargeLuggage(0);
		//set optional data to empty
		mData.setJourneyOptionalData(new JourneyOptionalData());
		// Swaps origin and destination on mData so the new booking starts where this one ended.
		// Example: a trip from A to B is sent as B to A.
		PlaceData from = mData.getFrom();
		mData.setFrom(mData.getTo());
		mData.setTo(from);
		//Send data to for booking
		Intent intent = new Intent(getActivity(), NewBookingV2.class);
		intent.putExtra("menu_on", true);
		intent.putExtra("isStart", true);
		intent.putExtra("com.mellabex.library.model.BookingData", mData);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}
	
	/**
	 * Makes the activity's pager refresh its pages after a cancel; it assumes the adapter at
	 * R.id.pager is a FragmentStatePagerAdapter.
	 */
	private void reloadBookingInfo(){
		ViewPager mainActivityViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
		@SuppressWarnings("deprecation")
		android.support.v4.app.FragmentStatePagerAdapter adapter = (android.support.v4.app.FragmentStatePagerAdapter)mainActivityViewPager.getAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Dispatches clicks from the four action buttons by view id; any other id does nothing.
	 */
	@Override
	public void onClick(View view) {

		int id = view.getId();
		// Cancel asks for confirmation first; only the confirm choice sends the command, and the
		// response handler then updates the page.
		if (id == R.id.b_bookinginfo_cancel_b) {
			DialogUtils.showTwoButtonDialog(getActivity(), getResources().getString(R.string.app_name), getResources().getString(R.string.bd_cancel_b)+" ?", new DialogResponseHandlerInterface(){

				@Override
				public void onConfirmationSelection(Object args) {
					// Sends mData as it is now, so the command uses whichever copy the latest
					// refresh left in place.
					new CancelBookingNetworkCommand().execute(getActivity(),mCancelBookingResponseHandler,mData);
				}

				@Override
				public void onCancellationSelection() {

				}

			});
		} else if (id == R.id.b_bookinginfo_calltomodify_b) {
			CommonUtils.callAPhoneNumber(mData.getCompanyPhone(), getActivity());
		} else if (id == R.id.b_bookinginfo_bookreturn_b) {
			bookReturnJourney();
		} else if (id == R.id.b_bookinginfo_bookagain_b) {
			bookAgain();
		}

	}	




}
