/*
 * Shows the signed-in customer's bookings in a list, taken either from a stored copy or fresh from
 * the server. onResume picks the source. DoLoadBookingsTask reads the cache or the saved JSON, and
 * DoFetchBookingsTask downloads the list and caches it. Both replace mJourneyList, and on the UI
 * thread showListjouney builds a new adapter from it. The mIsGettingBookings flag is set through
 * startGettingBookings and cleared in each task's onPostExecute, so only one task does the work at
 * a time. After a successful load, an unverified phone number together with an allocating booking
 * starts a validation check, at most once per 24 hours.
 */
package com.mellabex.library.booking;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.data.Cache;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.ActivitySwitcher;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.utils.Validation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BookingsList extends UbiActivity {
	/**
	 * The background tasks replace this list and the UI thread reads it. The adapter keeps its own
	 * copy, so changes appear only after showListjouney builds a new adapter.
	 */
	public ArrayList<BookingData> mJourneyList = new ArrayList<BookingData>();
	private TextView mErrorTV;
	private ProgressBar mLoadingPB;
	private ListView mListView;
	private static final long VALIDATION_VERIFY = 86400000; // 24 hours unit : milleseconds
	/**
	 * True while one task holds the work. It is volatile because startGettingBookings sets it on a
	 * background thread and onPostExecute clears it on the UI thread.
	 */
	private volatile boolean mIsGettingBookings;
	/**
	 * Creates the DoCheckUserValidatedTask instances that are started when an allocating booking
	 * meets an unverified phone number.
	 */
	private final Validation mValidation = new Validation(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// disable animation
		getWindow().setWindowAnimations(0);
		
		// set the xml layout file
		setContentView(R.layout.b_bookings_list);
		setActionBarTitle(getString(R.string.mb_bmb));

		initUI();

		// The booking list is only requested once Customer reports a logged-in user, so a
		// logged-out user is sent to log in first.
		if (!Customer.isLoggedIn()) {
			ActivitySwitcher.switchToLoginForResult(BookingsList.this);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(Customer.isLoggedIn()){
			// use this only for the pre-fetching of booking list
			String preFetchedBookingListResponse = CommonUtils.getBookingListJSON();
			
			// When resuming , only call to the server if a timing is reached or there has been a booking change .
			if (preFetchedBookingListResponse != null && !Customer.hasChangedBooking() && Customer.getTimeLoggedIn() <= System.currentTimeMillis() - 5000
					&& !preFetchedBookingListResponse.equalsIgnoreCase("") && getIntent().getBooleanExtra("menu_on", false)) {
				// The local load needs all of these: saved JSON that is non-null and non-empty, no
				// flagged booking change, a login at least 5000 ms ago, and the menu_on extra. For
				// example, resuming 3 seconds after login makes getTimeLoggedIn() greater than now
				// minus 5000, so the server fetch runs instead.
				AsyncTaskExecutor.execute(new DoLoadBookingsTask(), (Void[]) null);
			}else{
				// If any condition is missing, such as a flagged booking change or no saved JSON,
				// a fresh server download runs.
				AsyncTaskExecutor.execute(new DoFetchBookingsTask(), (Void[]) null);
			}
		}
		
		UbiAnalytics.getInstance().trackScreen("My Bookings");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MenuListView.goToHome(this);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		if (requestCode == 112 && resultCode == RESULT_OK) {
			AsyncTaskExecutor.execute(new DoFetchBookingsTask(), (Void[]) null);
		} else if (requestCode == 112 && resultCode == RESULT_CANCELED) {
			// A cancelled 112 result finishes this activity instead of fetching.
			finish();
		} else if (requestCode == 113 && resultCode == RESULT_OK) {
			try {
				AsyncTaskExecutor.execute(new DoFetchBookingsTask(), (Void[]) null);
			} catch (Exception e) {
				new SystemReport(BookingsList.this, e, "BookingsList", SystemReport.SEVERE);
			}
		} else if (requestCode == Validation.ACTIVITY_EDIT_PROFILE && resultCode == RESULT_OK && !Customer.isPhoneNumberVerified() && Customer.getValidateUserAsked() + VALIDATION_VERIFY < System.currentTimeMillis() && mJourneyList.size() > 0 && mJourneyList.get(0).getStatusId() == 0) {
			// Only the first booking's status is tested on this path. The ask time is stamped
			// before the check starts. For example, if the user was asked at time T, the next
			// check passes only once now exceeds T + 86400000.
			Customer.setValidateUserAsked(System.currentTimeMillis());
			AsyncTaskExecutor.execute(mValidation.new DoCheckUserValidatedTask(), (Void[]) null);
		}
	}

	private void initUI() {
		
		mErrorTV = (TextView) findViewById(R.id.textError);
		mLoadingPB = ((ProgressBar) findViewById(R.id.loadingBar));
		mListView = (ListView) findViewById(R.id.lstSearch);
		// This first adapter copies the list while it is still empty. Later results arrive through
		// the adapter built in showListjouney.
		CustomFavoriteBookingAdapter mBookingListAdapter = new CustomFavoriteBookingAdapter(this, mJourneyList);
		mListView.setAdapter(mBookingListAdapter);
		mListView.setSelector(DynamicDrawables.getListSelectorShape(getResources()));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from whichever adapter is currently set, so a click matches the rows shown
				// after a reload.
				BookingData data = ((BookingData) mListView.getAdapter().getItem(position));
				ActivitySwitcher.switchToBookingDetailsForResult(BookingsList.this, data);
			}
		});

		if (getIntent().getBooleanExtra("menu_on", false)) {
			super.enableMenuDrawerButtonOnActionBar();
		}
	}

	// This function retrieves the stored data to prevent to request it all over
	// again
	private void getjourneyListFromPreferenceASync() {
		
		// Initialize list
		if (!mJourneyList.equals("")) {
			mJourneyList.clear();
		}
		
		// Takes the cached list first and parses the saved JSON only when the cache returns null.
		// With an empty user name or a logged-out customer, the list is left as it was. If both
		// sources are empty the field stays null, and showListjouney treats that as no records.
		if (!Customer.getUserName().equals("") && Customer.isLoggedIn()) {
			mJourneyList = Cache.getBookingListCache();
			
			if(mJourneyList == null){
				
				String responseSaved = CommonUtils.getBookingListJSON();
				
				if(responseSaved != null && !responseSaved.equals("")){
					mJourneyList = BookingUtils.parseBookingListResponse(this, responseSaved);
				}
			}
		}
	}

	/**
	 * Synchronized test-and-set. The first caller gets true and claims the work. Any later caller
	 * gets false until an onPostExecute clears the flag.
	 */
	private synchronized boolean startGettingBookings() {
		if (mIsGettingBookings) {
			return false;
		}
		mIsGettingBookings = true;
		return true;
	}

	/**
	 * Shows the loading ProgressBar
	 */
	private void showLoading() {
		mErrorTV.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mLoadingPB.setVisibility(View.VISIBLE);
	}

	/**
	 * Show the TextView error or message with a text message
	 */
	private void showMessage(String message) {
		mErrorTV.setText(message);
		mErrorTV.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mLoadingPB.setVisibility(View.GONE);
	}

	/**
	 * Show the ListView with the information
	 */
	private void showListView() {
		mErrorTV.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mLoadingPB.setVisibility(View.GONE);
	}

	/**
	 * Show the list of booking to the user
	 */
	private void showListjouney() {
		// A null or empty list shows the no-records message instead of an empty ListView.
		if (mJourneyList != null && mJourneyList.size() > 0) {
			mListView.setAdapter(new CustomFavoriteBookingAdapter(this, mJourneyList));
			showListView();
		} else {
			showMessage(getResources().getString(R.string.noRecords));
		}
	}

	/**
	 * Convert InputStream to String
	 * 
	 * @throws Exception
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader;
		// Decodes as ISO-8859-1, so each byte becomes one character. Each line gets a newline
		// appended, so "a", CR LF, "b" becomes "a", LF, "b", LF. An empty stream yields an empty
		// string. Closing the reader in finally also closes the wrapped stream.
		reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * 
	 * Asyncronic method to load the stored booking list on background
	 * 
	 */
	private class DoLoadBookingsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Null means another task already holds the flag. onPostExecute then returns without
			// touching the UI or the flag and leaves both to the running task.
			if (!startGettingBookings()) {
				return null;
			} else {
				getjourneyListFromPreferenceASync();
				// This task touches no network, so it always reports false for noInternet.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean noInternet) {
			if (noInternet == null) {
				return;
			}
			// The flag is cleared before any UI work, so an exception below does not block later
			// loads.
			mIsGettingBookings = false;
			try {
				showListjouney();
				if (noInternet) {
					showMessage(getResources().getString(R.string.err_no_connection));
				} else {
					showListjouney();
					
					if (!Customer.isPhoneNumberVerified() && Customer.getValidateUserAsked() + VALIDATION_VERIFY < System.currentTimeMillis() && mJourneyList.size() > 0) {
						boolean allocating = false;
						// The loop stops at the first booking with status 0. Only if one is found
						// is the ask time stamped and the check started.
						for (int i = 0, length = mJourneyList.size(); i < length && !allocating; i++) {
							if (mJourneyList.get(i).getStatusId() == 0) {
								allocating = true;
							}
						}
						if (allocating) {
							Customer.setValidateUserAsked(System.currentTimeMillis());
							AsyncTaskExecutor.execute(mValidation.new DoCheckUserValidatedTask(), (Void[]) null);
						}
					}
				}
			} catch (Exception e) {
				new SystemReport(BookingsList.this, e, "BookingsList", SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingsList", "DoLoadBookingsTask: " + e.toString());
			}
		}
	}

	/**
	 * 
	 * Asyncronic method to get data on background
	 * 
	 */
	private class DoFetchBookingsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (!startGettingBookings()) {
				return null;
			} else {
				try {
					// Getting Booking List
					mJourneyList = MellabexServerCommunications.getjourneyListASync(BookingsList.this);
					// The list is cached only when the download returns without an IOException. An
					// IOException skips caching and returns true, which shows the no-connection
					// message.
					Cache.saveBookingListData(mJourneyList);
				} catch (IOException e) {
					Logger.LOG("UbiC/BookingsList", "DoFetchBookingsTask: " + e.toString());
					return true;
				}
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean noInternet) {
			if (noInternet == null) {
				return;
			}
			mIsGettingBookings = false;
			try {
				if (noInternet) {
					showMessage(getResources().getString(R.string.err_no_connection));
				} else {
					showListjouney();
					
					if (!Customer.isPhoneNumberVerified() && Customer.getValidateUserAsked() + VALIDATION_VERIFY < System.currentTimeMillis() && mJourneyList.size() > 0) {
						boolean allocating = false;
						for (int i = 0, length = mJourneyList.size(); i < length && !allocating; i++) {
							if (mJourneyList.get(i).getStatusId() == 0) {
								allocating = true;
							}
						}
						// This uses the same 24-hour rule as the local-load path. Because the ask
						// time is stamped before the task starts, a success within the next
						// 86400000 ms skips the check.
						if (allocating) {
							Customer.setValidateUserAsked(System.currentTimeMillis());
							AsyncTaskExecutor.execute(mValidation.new DoCheckUserValidatedTask(), (Void[]) null);
						}
					}
				}
	
			} catch (Exception e) {
				new SystemReport(BookingsList.this, e, "BookingsList", SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingsList", "DoFetchBookingsTask: " + e.toString());
			}
		}
	}

	/**
	 * Adds the reload action used to retrieve the updated booking list
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// onPrepareOptionsMenu runs again whenever the menu is invalidated. Inflating only when
		// the action item is absent avoids duplicate items.
		if (menu.findItem(R.id.action_action) == null) {
			inflater.inflate(R.menu.actionbar_menu, menu);
		}
		MenuItem actionMenu = menu.findItem(R.id.action_action);
		setUpActionButton(actionMenu, R.string.icon_font_reload);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback used when an item is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;

		if (item.getItemId() == R.id.action_action) {
			// Reload always goes to the server and bypasses the saved copy. If a task is already
			// running, this one returns null and changes nothing.
			AsyncTaskExecutor.execute(new DoFetchBookingsTask(), (Void[]) null);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
