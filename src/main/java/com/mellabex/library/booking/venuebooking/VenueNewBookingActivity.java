/*
 * Runs a venue booking screen: the pickup is a venue stored in preferences, and the user picks a
 * destination, a pickup time and a passenger count, then gets a quote and books after a
 * three-second countdown that can be cancelled. onCreate builds the view and the shared
 * BookingData once, and onResume and the reset menu item reload the venue, time and passengers. A
 * destination search runs in stages: cached matches, then Mellabex places, then Google addresses,
 * with a coordinate lookup as fallback; each stage's callback starts the next one. Quote,
 * nearby-driver and submit results come back through handler fields and AsyncTask callbacks, which
 * update mBooking and the view. mBooking is shared by all of these paths, and the quote handler
 * replaces it with the object the quote command returns.
 */
package com.mellabex.library.booking.venuebooking;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.newrelic.agent.android.NewRelic;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.booking.BeforeThanksForBookingActivity;
import com.mellabex.library.booking.BookingsList;
import com.mellabex.library.booking.Search;
import com.mellabex.library.booking.search.GoogleAddressSearchAsyncTask;
import com.mellabex.library.booking.search.GoogleCoordinateSearchAsyncTask;
import com.mellabex.library.booking.search.GoogleSearchResponseInterface;
import com.mellabex.library.booking.search.MellabexPlacesSearchAsyncTask;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.model.Booking;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.NearbyDrivers;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.Quote;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.DownloadPublicLocationsForSearchNetworkCommand;
import com.mellabex.library.networkutils.commands.GetNearbyVehiclesNetworkCommand;
import com.mellabex.library.networkutils.commands.GetQuoteNetworkCommand;
import com.mellabex.library.services.InitializationIntentService;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.DelayedExecutioner;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.mapview.UbiMapUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class VenueNewBookingActivity extends UbiActivity {
	/**
	 * The booking being built. It is created in initializeOnlyOnce and changed by the UI handlers.
	 * The quote handler replaces it with the returned object, SubmitBookingTask serializes it, and
	 * bookingSuccessfullySubmitted passes it to the next screen.
	 */
	private BookingData mBooking = null;

	private VenueNewBookingView mView = null;
	/**
	 * The search task references are kept so a new search, or choosing a destination, can cancel
	 * tasks that are still running.
	 */
	private AsyncTask<Boolean, Integer, Integer> mGoogleSearchTask = null;
	private AsyncTask<Void, Void, Integer> mMellabexPlacesSearchTask = null;
	private AsyncTask<?, ?, ?> mCoordinateSearchTask = null;
	/**
	 * A single quote command is reused; fetchQuote calls cancel on it before every execute.
	 */
	private GetQuoteNetworkCommand mGetQuoteNetworkCommand = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.b_venuebooking);

		setupActionBar();

		// initializeAppStart runs before initializeOnlyOnce. Both run before onResume, so
		// initializeForEachReset always finds mView and mBooking already created.
		initializeAppStart();
		initializeOnlyOnce();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume, so the venue, time, passenger count and nearby drivers are
		// refreshed each time the screen returns.
		initializeForEachReset();
		MenuListView.reset(this, getString(R.string.mv_new_venue_booking));
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// ==== Initialization
	// //////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////

	private void initializeOnlyOnce() {

		setActionBarTitle(getString(R.string.mv_new_venue_booking));
		enableMenuDrawerButtonOnActionBar();

		mView = new VenueNewBookingView(this);
		
		// Set up booking
		mBooking = new BookingData();
		// Default booking values: no priority company, a fixed point-to-point fare, pickup now,
		// and 4 passengers. initializeForEachReset sets the last two again.
		mBooking.setPriorityCompanyId(0);
		mBooking.setFareType("fixed_point_to_point");
		mBooking.setDateF(new Date());
		mBooking.setJourneyPassengers(4);
		
		// Create GetQuote Network Commands
		mGetQuoteNetworkCommand = new GetQuoteNetworkCommand();
	}

	private void initializeForEachReset() {
		// Load venue address from from preferences
		PlaceData originVenue = CommonUtils.getVenueOriginFromPref();
		// The venue is read from preferences on every reset, so a changed venue preference takes
		// effect on the next resume. getFullAddress is called on it directly, so the preference is
		// expected to return an object.
		mBooking.setFrom(originVenue);
		mView.displayVenueAddress(originVenue.getFullAddress());
		
		// The pickup time goes back to now and the passenger count back to 4, the same values set
		// when the screen was created.
		mBooking.setDateF(new Date());
		mBooking.setJourneyPassengers(4);

		// When passenger details are required, the booking is marked as made for another customer;
		// onSubmitBooking later fills in that customer's name and phone.
		if (CommonUtils.isPassengerDetailsRequired()) {
			mBooking.setForOtherCustomer(true);
		} else {
			mBooking.setForOtherCustomer(false);
		}

		fetchAndDisplayNearbyDrivers();

		mView.resetUserInterface();
	}

	/**
	 * Validates the venue, copies the form values into mBooking and, for a logged-in customer,
	 * starts the countdown that submits the booking. numOfPassengers goes through
	 * Integer.parseInt, so text that isn't a number throws NumberFormatException.
	 */
	protected void onSubmitBooking(String name, String phoneCountryCode, String phoneNumber, String notes, String numOfPassengers) {

		// Validate venue address
		if (mBooking.getFrom() == null || mBooking.getFrom().getFullAddress().equalsIgnoreCase(""))
		{
			// Reached when no venue origin is set or its full address is empty. The null check
			// comes first, so getFullAddress is never called on a null origin.
			Toast.makeText(this, R.string.b_vnb_venue_not_setup_error_message, Toast.LENGTH_SHORT).show();
			return;
		}

		// Set passenger specific data in booking object
		mBooking.setOtherCustomerFirstName(name);
		mBooking.setOtherCustomerPhoneCode(phoneCountryCode);
		mBooking.setOtherCustomerPhone(phoneNumber);
		mBooking.setJourneyPassengers(Integer.parseInt(numOfPassengers));
		mBooking.setPickupNotes(notes);

		// Only a logged-in customer gets the countdown; nothing is sent to the server until the
		// countdown finishes.
		if (Customer.isLoggedIn() == true)
			displayCountingDownDialog();
		else
			mView.displayCustomerNotLoggedInError();
	}

	protected void onTimeSelected(int minutes) {

		// A value of 0 means ASAP. Adding 0 minutes leaves the current time, so the booking date
		// becomes now and a quote is fetched at once. Any other value opens the date-time picker,
		// seeded with the booking's current date; its handler sets the date and requotes.
		if (minutes == 0) {
			// Select 'ASAP' button, disable date-time select dialog

			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, minutes);
			mBooking.setDateF(calendar.getTime());
			fetchQuote();
		} else {
			// Select 'Later' button
			DialogUtils.showDateTimerPicker(mBooking.getDate(), 0, true, this, mDateTimePickerDialogResponseHandler);
		}
	}

	protected void onPassengerCountSelected() {
		fetchQuote();
	}

	/**
	 * A null destination is ignored. Otherwise all three search tasks are cancelled, so late
	 * results can't refill the suggestions after a choice has been made; then the quote, the route
	 * and the nearby drivers are refreshed.
	 */
	protected void onDestinationSelected(PlaceData destination) {
		if (destination == null)
			return;

		if (mMellabexPlacesSearchTask != null)
			mMellabexPlacesSearchTask.cancel(true);
		if (mGoogleSearchTask != null)
			mGoogleSearchTask.cancel(true);
		if (mCoordinateSearchTask != null)
			mCoordinateSearchTask.cancel(true);

		mBooking.setTo(destination);

		fetchQuote();
		drawRouteOnMap();
		fetchAndDisplayNearbyDrivers();
	}

	protected void performSearch() {
		// Old suggestions are cleared first. Cached matches are shown at once, and the
		// Mellabex-then-Google chain then adds its results to them.
		mView.clearSearchResultsForAutoCompleteTextView();

		// Load in cached results first
		ArrayList<PlaceData> fromCache = Search.searchQueryInCache(mView.getSearchQuery());
		if (fromCache != null && fromCache.size() > 0)
			mView.updateSearchResultsForAutoCompleteTextView(fromCache);

		// Perform mellabex search next
		performMellabexSearch();
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// ==== Network Functions
	// //////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////

	private NetworkCommandResponseInterface mGetQuoteResponseHandler = new NetworkCommandResponseInterface() {
		@Override
		public void onNetworkCommandCompletedExecution(int withStatus, Object... andResponseParamsIfAny) {
			// The response parameters are expected in this order: index 0 is the BookingData,
			// index 1 the Quote and index 2 the MyHttpResponse. mBooking is replaced by the
			// returned object, so later edits go to that object.
			mView.hideQuoteProgressBar();

			// Extract out quote data
			mBooking = (BookingData) andResponseParamsIfAny[0];
			Quote quote = (Quote) andResponseParamsIfAny[1];
			MyHttpResponse result = (MyHttpResponse) andResponseParamsIfAny[2];

			// If can display quote then do it, else display error
			if (result != null && mBooking != null && result.getStatusCode().intValue() == 200 && mBooking.getQuoteId() > 0)
			{
				if (mBooking.getMinPrice() > 0 && (mBooking.getErrorMessage() == null || mBooking.getErrorMessage().equalsIgnoreCase("")))
					mView.displayQuote(mBooking.getFormattedQuote());
				else
					mView.displayQuoteError();
			}
			else
			{
				mView.displayQuoteError();
			}
		}
	};

	/**
	 * Displays the nearby drivers returned for the map region
	 */
	private NetworkCommandResponseInterface mGetNearbyVehiclesNetworkResponse = new NetworkCommandResponseInterface() {
		@Override
		public void onNetworkCommandCompletedExecution(int withStatus, Object... andResponseParamsIfAny) {
			// Drivers are drawn only on status 0 with at least one response parameter; any other
			// result is ignored silently.
			if (withStatus == 0 && andResponseParamsIfAny.length > 0) {
				NearbyDrivers drivers = ((NearbyDrivers) andResponseParamsIfAny[0]);
				mView.displayNearbyDriversOnMap(drivers);
			}
		}
	};

	/**
	 * doInBackground reports the outcome as a string: an empty string means success, null means
	 * failure with no message, and any other text is an error message. onPostExecute chooses a
	 * dialog from this.
	 */
	public class SubmitBookingTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPreExecute() {
			mView.showMainProgressBar();
		}

		@Override
		protected String doInBackground(Void... params) {
			String message = null;
			try {
				// The booking JSON is extended with a cash payment type, the fare type, a price
				// flag and a vehicle category derived from the passenger count.
				JSONObject jObjParam = mBooking.toJsonForBooking();
				jObjParam.put("paymentTypeId", "cash");
				jObjParam.put("fareTypeId", mBooking.getFareType());
				jObjParam.put("noPrice", "false");
				jObjParam.put("vehicleCategoryId", CommonUtils.getVehicleCategoryTypeBasedOnNumberOfPassengers(mBooking.getJourneyPassengers()));
				
				String preferredCompanyIds = CommonUtils.getVenueBookingPrefferdCompanies();
				// Priority companies are sent only when the preference is non-empty, and in that
				// case the booking is also forced to those companies.
				if (preferredCompanyIds != null && preferredCompanyIds.equalsIgnoreCase("") == false)
				{
					jObjParam.put("priorityCompaniesIds", preferredCompanyIds);
					jObjParam.put("forceToPriorityCompanies", true);
				}
				
				int accountId = CommonUtils.getVenueBookingAccountId();
				// An account id of 0 is treated as no account and left out of the request.
				if (accountId != 0)
					jObjParam.put("accountId", accountId);
					

				Logger.LOG("Booking JSON", jObjParam.toString());
				MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithTokenLongTimeout("https://api.booking-service.example/book/", jObjParam.toString());
				Logger.LOG("booking result", "code: " + result.getStatusCode() + ", content: " + result.getContent());

				// Status 421 is checked before the body is parsed, and it maps to the
				// security-check message.
				if (result != null && result.getStatusCode().intValue() == 421) // need
																				// security
																				// check
																				// before
																				// booking
				{
					message = getString(R.string.b_su_need_security_check_before_booking);
				}
				else if (result == null || result.getContent().trim().equals("")) {
					// failed
				} else {

					// Reached only with a non-blank body. A blank body leaves message null, which
					// onPostExecute shows as the generic booking error.
					JSONObject jsonData = new JSONObject(result.getContent());

					// The server reports errors in a "text" field. Its trimmed value becomes the
					// message, so onPostExecute shows it in a dialog.
					if (jsonData.has("text")) // means errors
					{
						message = jsonData.getString("text").trim();
					}
					else {
						// On success, the server's booking id, status and ASAP flag are copied
						// into mBooking so the next screen receives them. The empty message
						// signals success.
						Booking booking = Booking.createFromJSON(result.getContent());

						mBooking.setId(booking.getBookingId());
						mBooking.setStatusId(booking.getStatusId());
						mBooking.setAsap(booking.isAsap());

						// Track the booking with analytics
						UbiAnalytics.getInstance().trackBooking(mBooking);

						message = "";
					}
				}
			} catch (ClientProtocolException e) {
				// A ClientProtocolException or any other exception leaves message null, so the
				// generic error is shown. Only an IOException produces the no-internet string.
				Logger.LOG("VenueNewBookingActivity", "SubmitBookingTask/doInBackground: " + e.toString());
			} catch (IOException e) {
				Logger.LOG("VenueNewBookingActivity", "SubmitBookingTask/doInBackground: " + e.toString());
				message = getString(R.string.b_su_no_internet);
			} catch (Exception e) {
				Logger.LOG("VenueNewBookingActivity", "SubmitBookingTask/doInBackground: " + e.toString());
			}

			return message;
		}

		@Override
		protected void onPostExecute(String bookingMessage) {
			mView.hideMainProgressBar();

			// Outcome mapping: an empty string is a success; the no-internet string shows the
			// generic error and requotes; a message containing the authenticated-users text is
			// shown without requoting; any other message is shown and requotes; null shows the
			// generic error and requotes.
			if (bookingMessage != null && bookingMessage.equals("")) // Booking completed event
			{
				bookingSuccessfullySubmitted();
			}
			else if (bookingMessage != null && bookingMessage.equals(getString(R.string.b_su_no_internet))) {
				showMessageToUser(getResources().getString(R.string.b_su_booking_error_title),
						getResources().getString(R.string.b_su_booking_error), true, false, false);
			}
			else if (bookingMessage != null && bookingMessage.contains(getString(R.string.b_su_authenticated_users))) {
				showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), bookingMessage, false, false,
						true);
			}
			else if (bookingMessage != null) {
				showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), bookingMessage, true, false,
						false);
			}
			else {
				showMessageToUser(getResources().getString(R.string.b_su_booking_error_title),
						getResources().getString(R.string.b_su_booking_error), true, false, false);
			}
		}
	}

	/**
	 * Refreshes the customer details in the background after a successful booking. Exceptions are
	 * logged and not passed on.
	 */
	private class DownloadCustomerDetailsTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Customer.downloadCustomerDetailsFromServer();
			} catch (Exception e) {
				Logger.LOG("UbiC/Summary", "DownloadCustomerDetailsTask: " + e.toString());
			}

			return null;
		}

	}

	// ////////////////////////////////////////////////////////////
	// ///////////////////// Helper Functions ///////////////
	// ////////////////////////////////////////////////////////////

	/**
	 * Fetches and places the nearby drivers on the map based on the region
	 * provided. In this case, the region on which the map is currently
	 * displayed.
	 */
	private void fetchAndDisplayNearbyDrivers() {
		// After a 1000 ms delay, the saved last drivers-request location is reset to (0,0), and
		// vehicles are requested for the map's corners and centre. The map is read when the
		// runnable runs, not when it is scheduled.
		new DelayedExecutioner(new Runnable() {
			@Override
			public void run() {
				CommonUtils.saveLastDriversRequestLocation(new LatLng(0.0, 0.0));
				new GetNearbyVehiclesNetworkCommand().execute(VenueNewBookingActivity.this, mGetNearbyVehiclesNetworkResponse,
						mView.getFarLeftOfMap(), mView.getNearRightOfMap(), mView.getMapCenterOfMap());
			}
		}, 1000).delayedExecute();
	}

	/**
	 * Search in Mellabex API for places.<br/>
	 * Then call performGoogleSearch method to complete search. See
	 * performGoogleSearch method for more details.
	 */
	private void performMellabexSearch() {
		if (mMellabexPlacesSearchTask != null)
			mMellabexPlacesSearchTask.cancel(true);

		// Second stage of the search chain (cache, then Mellabex, then Google). Any earlier Mellabex
		// task is cancelled first. The Google stage runs whatever the status, so the loading
		// indicator is always cleared there.
		mMellabexPlacesSearchTask = new MellabexPlacesSearchAsyncTask(mView.getSearchQuery(), mBooking.getFrom(), true, new GoogleSearchResponseInterface() {
			@Override
			public void onComplete(int status, ArrayList<PlaceData> searchResults) {
				// Results are added only on status 0 with a non-empty list. The Google stage
				// starts whatever the outcome.
				if (status == 0 && searchResults != null && searchResults.size() > 0)
				{
					mView.updateSearchResultsForAutoCompleteTextView(searchResults);
				}

				// perform Google search next
				performGoogleSearch();
			}
		});
		mMellabexPlacesSearchTask.execute();
	}

	/**
	 * Search in Google API for places or addresses.<br/>
	 * This method is usually called after search in the Mellabex API.
	 * 
	 * @see performMellabexSearch
	 */
	private void performGoogleSearch() {
		// Earlier Google and coordinate tasks are cancelled so only the newest query's results
		// reach the view.
		if (mGoogleSearchTask != null)
			mGoogleSearchTask.cancel(true);
		if (mCoordinateSearchTask != null)
			mCoordinateSearchTask.cancel(true);

		mGoogleSearchTask = new GoogleAddressSearchAsyncTask(mView.getSearchQuery(), mBooking.getFrom(), new GoogleSearchResponseInterface() {
			@Override
			public void onComplete(int status, ArrayList<PlaceData> searchResults) {
				// Google results are filtered by Search.cleanGoogleSearchResults. If filtering
				// leaves nothing, a coordinate search on the first raw result is tried instead.
				if (status == 0 && searchResults != null && searchResults.size() > 0) {
					ArrayList<PlaceData> cleanedSarchResults = Search.cleanGoogleSearchResults(searchResults);
					if (cleanedSarchResults != null && cleanedSarchResults.size() > 0) {
						mView.updateSearchResultsForAutoCompleteTextView(cleanedSarchResults);
					}
					else {
						// If cleanedSearchResults are empty, lets make one
						// coordinate search for first result
						PlaceData firstPlace = searchResults.get(0);

						// Make coordinate search
						mCoordinateSearchTask = new GoogleCoordinateSearchAsyncTask(firstPlace, new GoogleSearchResponseInterface() {
							@Override
							public void onComplete(int status, ArrayList<PlaceData> searchResults) {
								// The coordinate lookup's results are passed to the view without
								// checking their status.
								mView.updateSearchResultsForAutoCompleteTextView(searchResults);
							}
						}).execute();
					}
				}

				// The loading indicator is hidden whatever the status, even while a coordinate
				// search started above may still be running.
				mView.hideSearchResultsLoading();
			}
		});
		mGoogleSearchTask.execute();
	}

	private void setUpOriginForTesting() {
		PlaceData origin = new PlaceData();
		origin.setCity("London");
		origin.setCountry("UK");
		origin.setPostcode("SE1 2SW");
		origin.setPOI("London Bridge Train Station (LBG)");
		origin.setLatitude(51.5056);
		origin.setLongitude(-0.08702);

		CommonUtils.saveVenueOriginToPref(origin);
	}

	/**
	 * Fetches quote for the current booking
	 */
	private void fetchQuote() {
		// The passenger count is read again from the view's segment, and the vehicle type id is
		// derived from it before requesting. For example, a segment value of "6" gives 6
		// passengers and the category that CommonUtils maps to 6. The request is made only when
		// the destination validates.
		mBooking.setJourneyPassengers(Integer.parseInt(mView.getNumberOfPassengersFromSegment()));
		mBooking.getVehicleType().setId((int) CommonUtils.getVehicleCategoryTypeBasedOnNumberOfPassengers(mBooking.getJourneyPassengers()));
		if (mView.validateDestination() == true) {
			mView.showQuoteProgressBar();
			mGetQuoteNetworkCommand.cancel();
			mGetQuoteNetworkCommand.execute(this, mGetQuoteResponseHandler, mBooking);
		}
	}

	/*
	 * Shows a message dialog, then either fetches a new quote or opens the
	 * bookings list
	 */
	private void showMessageToUser(String title, String message, final boolean showQuote, final boolean toConfirmed, final boolean toLoginRegister) {
		// On confirm, showQuote takes priority over toConfirmed because of the else-if. On cancel,
		// both flags are checked, so toConfirmed opens the bookings list and finishes this screen,
		// and showQuote then also requotes.
		DialogUtils.showMessageDialog(this, title, message, new DialogResponseHandlerInterface() {
			@Override
			public void onConfirmationSelection(Object arg) {
				if (showQuote) {
					fetchQuote();
				}
				else if (toConfirmed) {
					Intent intent = new Intent(VenueNewBookingActivity.this, BookingsList.class);
					startActivity(intent);
					finish();
				}
			}

			@Override
			public void onCancellationSelection() {
				if (toConfirmed) {
					Intent intent = new Intent(VenueNewBookingActivity.this, BookingsList.class);
					startActivity(intent);
					finish();
				}

				if (showQuote)
				{
					Log.d("newlog", "fetchQuote asyntask: 5");
					fetchQuote();
				}
			}
		});
	}

	// //////=========================================================================

	private DialogResponseHandlerInterface mDateTimePickerDialogResponseHandler = new DialogResponseHandlerInterface() {
		@Override
		public void onConfirmationSelection(Object arg) {
			// The picker's result arrives as a Calendar. It sets the booking date, is tracked as
			// formatted text, relabels the Later segment and triggers a new quote.
			Calendar selectedCal = (Calendar) arg;
			mBooking.setDateF(selectedCal.getTime());

			SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a");
			String selectedCalString = format.format(selectedCal.getTime());

			UbiAnalytics.getInstance().trackEvent("New Booking", "Pick up Time", selectedCalString);
			
			mView.setTimeSegmentLaterText(selectedCal.getTime());

			fetchQuote();
		}

		@Override
		public void onCancellationSelection() {
			// Cancelling the picker sets the pickup back to now and selects ASAP again, so the
			// booking date and the selected segment stay in step.
			mBooking.setDateF(Calendar.getInstance().getTime());

			UbiAnalytics.getInstance().trackEvent("New Booking", "Pick up Time", "ASAP");
			
			// Switch back to ASAP and fetch a new quote
			mView.selectAsapTimerSegment();

			fetchQuote();
		}
	};

	/**
	 * The pickup and destination are saved as favourites. A failure there is reported through
	 * SystemReport, and the flow still continues. This activity stays open while the next screen
	 * starts with mBooking as an extra.
	 */
	private void bookingSuccessfullySubmitted() {
		try {
			DBHelper.getInstance(this).addToFavoriteLocation(this, mBooking.getFrom(), true);
			DBHelper.getInstance(this).addToFavoriteLocation(this, mBooking.getTo(), true);
		} catch (Exception e) {
			new SystemReport(this, e, "Map", SystemReport.SEVERE);
		}

		AsyncTaskExecutor.execute(new DownloadCustomerDetailsTask(), new Void[0]);

		Intent intent = new Intent(this, BeforeThanksForBookingActivity.class);
		intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
		startActivity(intent);
	}

	private void initializeAppStart()
	{
		// Loading the dynamic configuration, recording the launch and writing the device id run on
		// a separate thread; the rest of this method runs on the calling thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DynamicApplicationConfiguration.getInstance();
				MellabexLib.addLaunch();
				CommonUtils.writeDeviceID();
			}
		}).start();

		// The saved coverage and driver request locations are reset to (0,0) at start-up.
		CommonUtils.saveLastCoverageRequestLocation(new LatLng(0, 0));
		CommonUtils.saveLastDriversRequestLocation(new LatLng(0, 0));

		startService(new Intent(this, InitializationIntentService.class));

		if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isNewRelicEnabled() == true){
			NewRelic.withApplicationToken("").start(this.getApplication());
		}

		PlaceData originVenue = CommonUtils.getVenueOriginFromPref();
		// Public locations around the venue's coordinates are downloaded with a null response
		// handler.
		new DownloadPublicLocationsForSearchNetworkCommand().execute(this, null, new LatLng(originVenue.getLatitude(), originVenue.getLongitude()));
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.venue_booking_menu, menu);
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean returnValue = true;
		int itemId = item.getItemId();
		// The reset item reruns the same initialization as onResume. The call item dials the
		// company contact number, and other items go to the superclass.
		if (R.id.venue_booking_reset_menu == itemId) {
			initializeForEachReset();
		} else if (R.id.venue_booking_call_menu == itemId) {
			CommonUtils.callAPhoneNumber(CommonUtils.getCompanyContactPhoneNumber(), this);
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	private void drawRouteOnMap() {
		// Only draw route if have both booking points
		if (UbiMapUtils.canDrawRoute(this, mBooking)) {
			mView.drawRouteOnMap(mBooking);
		}
	}

	private void displayCountingDownDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getResources().getString(R.string.cd_title));
		dialog.setContentView(R.layout.countdown);

		final TextView countdownText = (TextView) dialog.findViewById(R.id.content);
		// A 3000 ms timer that ticks every 1000 ms. Each tick shows the seconds left using integer
		// division; for example, 2400 ms left shows 2.
		final CountDownTimer ct = new CountDownTimer(3000, 1000) {
			public void onTick(long millisUntilFinished) {
				countdownText.setText(getResources().getString(R.string.cd_content) + " " + millisUntilFinished / 1000
						+ getString(R.string.b_su_submitting_seconds));
			}

			public void onFinish() {
				// A failure dismissing the dialog is only logged, so the booking is still submitted.
				try {
					dialog.dismiss();
				} catch (Exception e) {
					Logger.LOG_E("displayCountingDownDialog", e);
				}

				// Once the 3 seconds are up, send booking request to server
				AsyncTaskExecutor.execute(new SubmitBookingTask(), new Void[0]);
			}
		}.start();

		// The cancel button stops the timer, so onFinish never runs and no booking is submitted.
		Button cancel = (Button) dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ct.cancel();

				try {
					dialog.dismiss();
				} catch (Exception e) {
					Logger.LOG_E("displayCountingDownDialog", e);
				}
			}
		});

		dialog.show();
	}
}
