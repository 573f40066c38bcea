package com.mellabex.library.publisherSelection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.booking.venuebooking.VenueNewBookingActivity;
import com.mellabex.library.businessLogic.BusinessLogic;
import com.mellabex.library.customer.StartupRegisterActivity;
import com.mellabex.library.model.Coverage;
import com.mellabex.library.model.Customer;
import com.mellabex.library.services.InitializationIntentService;

/**
 * Splash activity. Starts the initialization service and then opens the next screen.
 * 
 */
public class WelcomeActivity extends Activity {

	/**
	 * Only defers the screen change past onCreate. It does not wait for the service to finish.
	 */
	private static final int TIME_TO_WAIT_BEFORE_START_MS = 10; // waiting 10ms before start anything

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_layout);
		findViewById(android.R.id.content).setOnClickListener(new OpenPublisherSelectionListener(this));
		
		try {
			Coverage mCurrentCoverage;
			if (getIntent().hasExtra("coverage_data")) {
				mCurrentCoverage = getIntent().getParcelableExtra("coverage_data");
			}
			// Start the non UI init process.
			startService(new Intent(this, InitializationIntentService.class));

			// Waits some time, gives some time for initialization procedures to run.
			startNewBookingAfterDelay();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		MellabexLib.mLoc.stopListening();
	}
	
	/**
	 * Starts the next screen after a delay.
	 */
	private void startNewBookingAfterDelay() {

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Shows the startup registration screen when logged out and that screen is
				// enabled. Otherwise it opens venue booking or standard booking.
				if (!Customer.isLoggedIn() && BusinessLogic.isStartupScreenEnabled()) {
					startNextActivity(StartupRegisterActivity.class);
				} else {
					if (BusinessLogic.isNewVenueBookingEnabled()) {
						startNextActivity(VenueNewBookingActivity.class);
					} else {
						startNextActivity(NewBookingV2.class);
					}
				}

			}
		}, TIME_TO_WAIT_BEFORE_START_MS);
	}

	/**
	 * Package-private so OpenPublisherSelectionListener can call it.
	 */
	final void startNextActivity(final Class activityClass) {
		Bundle extras = getIntent().getExtras();

		Intent nextActivity = new Intent(this, activityClass);
		// NEW_TASK with CLEAR_TASK replaces the whole task, so Back from the next screen never
		// returns here.
		nextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (extras != null) {
			nextActivity.putExtras(getIntent().getExtras());
		}

		if (getIntent().hasExtra("coverage_data")) {
			Coverage mCurrentCoverage = getIntent()
					.getParcelableExtra("coverage_data");
			nextActivity.putExtra("coverage_data", mCurrentCoverage); // Pass the coverage on to the next activity
		}

		startActivity(nextActivity);
		overridePendingTransition(0, 0);
	}
}
