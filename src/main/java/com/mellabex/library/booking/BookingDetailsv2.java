package com.mellabex.library.booking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.JourneyOptionalData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.DownloadCustomerDetailsNetworkCommand;
import com.mellabex.library.trackme.FriendsPicker;
import com.mellabex.library.utils.ActivitySwitcher;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.io.IOException;

import org.json.JSONException;

/**
 * -------------------------------------------------------------------------------------------------------------------
 * This is the NEW Booking information interface.
 * -------------------------------------------------------------------------------------------------------------------
 * Expects a BookingData object as an Extra in the original Intent
 * In:
 * e Intent.extras: com.mellabex.library.model.BookingData: the BookingData object of the Booking to show info about
 * e Intent.extras: from_push (optional): if is there it means it has been launched by a push message
 * e Intent.extras: driver_tracking (optional): if is there it means
 * it has to be shown at the Driver Details tab
 * <p/>
 * -------------------------------------------------------------------------------------------------------------------
 */
public class BookingDetailsv2 extends UbiActivity {
    /**
     * Receivers listen for this action while the activity is alive. An Intent with it and an int
     * "booking_status" extra updates the screen.
     */
    public static final String BOOKING_STATUS_CHANGED = "com.mellabex.library.booking.BOOKING_STATUS_CHANGED";
    protected ViewPager mViewPager;
    public BookingData mData;
    private MyProgressDialog mProgressDialog;
    private Button mPseudoActionBarBookingDetailsB = null;
    private Button mPseudoActionBarDriverDetailsB = null;
    private Button mPseudoActionBarLocationSharingB = null;

    private BroadcastReceiver mBookingStatusChangedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("booking_status")) {
                Integer newBookingStatusId = intent.getIntExtra("booking_status", 0);
                // The layout is rebuilt only when the status really changes, so repeated
                // broadcasts of the same status do not reset the pager or the selected tab.
                if (mData.getStatusId().intValue() != newBookingStatusId.intValue()) {
                    mData.setStatusId(newBookingStatusId);
                    // Status 2 gets the tabbed layout and any other status the single view, the
                    // same rule as in onCreate. Rebuilding tabs here never jumps to the driver
                    // tab.
                    if (intent.getIntExtra("booking_status", 0) != 2) {
                        setupBookingInfoOnly();
                    } else {
                        setupActionBarTabs(false);
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final boolean showDriverTracking;

        super.onCreate(savedInstanceState);

        // Window animations are switched off for this activity's window.
        getWindow().setWindowAnimations(0);
        setContentView(R.layout.b_bookingdetails_v2);

        setActionBarTitle(getResources().getString(R.string.b_bdt_booking));

        //------------------------------------------------------
        // Check what we need to show (based on the book status)
        //------------------------------------------------------
        mData = getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");

        // Check if it is set to show the push message
        getIntent().hasExtra("from_push");
        // Only the extra's presence counts; its value is ignored.
        showDriverTracking = (getIntent().hasExtra("driver_tracking"));

        //--------------------------------------------------------------------------
        // -- Define the buttons to use in the pseudo Action Bar
        //--------------------------------------------------------------------------
        mPseudoActionBarBookingDetailsB = (Button) findViewById(R.id.b_bdt_booking_details_pseudo_ab_booking_details_b);
        mPseudoActionBarDriverDetailsB = (Button) findViewById(R.id.b_bdt_booking_details_pseudo_ab_driver_details_b);
        mPseudoActionBarLocationSharingB = (Button) findViewById(R.id.b_bdt_booking_details_pseudo_ab_location_sharing_b);

        // This runs before the pager is set up, so the rating screen is launched on top while this
        // screen still builds underneath.
        rateBookingIfNeeded();

        //---------------------------------------
        // Initilitze the view pager
        //---------------------------------------
        mViewPager = (ViewPager) findViewById(R.id.pager);

        //-------------------------------------------------------------
        // Setup more than booking info if it is an accepted booking
        //-------------------------------------------------------------
        if (mData.getStatusId().intValue() != 2) {
            setupBookingInfoOnly();
        } else {
            setupActionBarTabs(showDriverTracking);
        }
        //---------------------------------------
        // Set the listener
        //---------------------------------------
        registerReceiver(mBookingStatusChangedListener, new IntentFilter(BOOKING_STATUS_CHANGED));
        // This comes after registration so the receiver is in place even when the login screen is
        // opened at once.
        goToLoginIfNotLoggedIn();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == FriendsPicker.FRIEND_PICKER) && (resultCode == Activity.RESULT_OK)) {
            // Show the confirmation message
            showMessage(getResources().getString(R.string.b_ut_on_title), getResources().getString(R.string.b_ut_on_message), true);
        }

        // This check runs for every result, not only request code 1. A return from the login
        // screen without a session closes this screen.
        if (!Customer.isLoggedIn()) finish();
    }


    /**
     * Launch a task to run in background - Disable the UbiSafe location sharing (as the Customer said so)
     *
     * @return void
     */
    private void disableUbiSafe() {
        // Nothing is sent until the user confirms. Cancelling leaves sharing as it is.
        DialogUtils.showTwoButtonDialog(BookingDetailsv2.this, getResources().getString(R.string.b_ut_disable_title), getResources().getString(R.string.b_ut_disable_message), new DialogResponseHandlerInterface() {
            @Override
            public void onConfirmationSelection(Object context) {
                // Run in Background task to disable the location sharing
                AsyncTaskExecutor.execute(new disableSharingTask());
            }

            @Override
            public void onCancellationSelection() {
            }
        });
    }


    /**
     * Shows a message (without any extra)
     *
     * @param title   The Dialog title
     * @param message The Dialog message
     * @return void
     */
    private void showMessage(String title, String message) {
        showMessage(title, message, false);
    }


    /**
     * Shows a message
     *
     * @param title     The Dialog title
     * @param message   The Dialog message
     * @param shareDone Not used
     * @return void
     */
    private void showMessage(String title, String message, boolean shareDone) {
        // A dialog failure, for example one shown after the activity has gone away, is only logged
        // so it cannot crash the screen.
        try {
            DialogUtils.showMessageDialog(this, title, message);
        } catch (Exception e) {
            Logger.LOG("UbiC/BookingDetails", "showMessage(): " + e.toString());
        }
    }


    /**
     * Network task to disable UbiSafe
     *
     * @return MyHttpResponse Custom object holding a code and a return message
     * @throws IOException,JSONException
     */
    private MyHttpResponse disableSharingASync() throws IOException, JSONException {
        String url;
        // A stored booking of 0 means sharing is not tied to a booking, so the direct-sharing
        // endpoint is used. Otherwise the booking id is appended, e.g. booking 57 ends the path
        // with "disableForBooking/57".
        if (MyLocation.getUbiSafeBooking() == 0) {
            url = "https://api.ride-service.example/customers/" + Customer.getCustomerId()
                    + "/shareLocation/disableDirectSharing";
        } else
            url = "https://api.ride-service.example/customers/" + Customer.getCustomerId()
                    + "/shareLocation/disableForBooking/" + MyLocation.getUbiSafeBooking();

        // The POST has an empty body. The customer and booking are carried in the path only.
        MyHttpResponse response = HTTPUtils.doHTTPPostRequestWithToken(url, "");

        return response;
    }


    /**
     * Network task to disable UbiSafe
     *
     * @return MyHttpResponse Custom object holding a code and a return message
     */
    private class disableSharingTask extends AsyncTask<Void, Void, MyHttpResponse> {

        protected void onPreExecute() {
            // If the dialog cannot be created, mProgressDialog may be left without a usable
            // dialog; the try around dismiss in onPostExecute absorbs that.
            try {
                mProgressDialog = new MyProgressDialog(BookingDetailsv2.this);
                mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
                mProgressDialog.showMessage(getResources().getString(R.string.pdg_disable_ubisafe));
            } catch (Exception e) {
                Logger.LOG("UbiC/BookingDetails", "disableSharingTask: " + e.toString());
            }
        }


        protected MyHttpResponse doInBackground(Void... point) {
            MyHttpResponse response = null;

            try {
                response = disableSharingASync();
            } catch (IOException ioe) {
                Logger.LOG("UbiC/BookingDetails", "disableSharingTask: " + ioe.toString());
                // An IOException becomes the local status 100 so onPostExecute can tell "no
                // connection" apart from a server error.
                response = new MyHttpResponse(100, "");// Send a bogus error
            } catch (Exception e) {
                // Any other exception leaves response null, which onPostExecute reports with the
                // generic disable-error message.
                new SystemReport(BookingDetailsv2.this, e, "BookingDetails", SystemReport.SEVERE);
                Logger.LOG("UbiC/BookingDetails", "disableSharingTask: " + e.toString());
            }

            return response;
        }


        protected void onPostExecute(MyHttpResponse result) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                Logger.LOG("UbiC/BookingDetails", "disableSharingTask: " + e.toString());
            }
            // Local sharing state is cleared only on HTTP 200. On any failure the stored booking,
            // key and end time stay as they were.
            if (result != null && result.getStatusCode() == 200) {
                MyLocation.setUbiSafeBooking(0);
                MyLocation.setUbiSafeKey("");
                MyLocation.setUbiSafeUntil(0);
            } else if (result != null && result.getStatusCode() == 100) {
                showMessage(getResources().getString(R.string.err_no_connection_title), getResources().getString(R.string.err_no_connection));
            } else {
                showMessage(getResources().getString(R.string.b_ut_disable_error_title), getResources().getString(R.string.b_ut_disable_error_message));
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        // Home always goes to the booking list, even when that screen is not on the back stack.
        if (item.getItemId() == android.R.id.home) {
            //----------------------------------------------------------
            // Return to the booking list, regardless whether the BL
            // is in the stack
            //----------------------------------------------------------
            MenuListView.goUpToBookingList(BookingDetailsv2.this);

            retval = true;
        } else {
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }


    /**
     * Setup the Booking Info ONLY - No need of other tabs!
     *
     * @return void
     */
    private void setupBookingInfoOnly() {
        // Navigation mode standard! (No tabs)
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // Create and set the pager adapter to display only one tab
        BookingDetailsPagerWithTabsAdapter pagerAdapterWithoutTabs = new BookingDetailsPagerWithTabsAdapter(this, getSupportFragmentManager());

        // The tabbed layout uses the same adapter class. The single-view look comes only from
        // hiding the buttons and the bar below.
        mViewPager.setAdapter(pagerAdapterWithoutTabs);

        // Hide the three buttons of the pseudo actionbar
        mPseudoActionBarBookingDetailsB.setVisibility(View.GONE);
        mPseudoActionBarDriverDetailsB.setVisibility(View.GONE);
        mPseudoActionBarLocationSharingB.setVisibility(View.GONE);

        LinearLayout pseudoActionBarLL = (LinearLayout) findViewById(R.id.pseudo_actionbar_ll);
        pseudoActionBarLL.setVisibility(View.GONE);
    }


    /**
     * Setup the ActionBar tabs for this Booking
     *
     * @param isFromDriverTrackingPushMessage Whether to move to the Driver Details tab
     * @return void
     */
    private void setupActionBarTabs(boolean isFromDriverTrackingPushMessage) {
        // Show the first two buttons of the pseudo actionbar
        mPseudoActionBarBookingDetailsB.setVisibility(View.VISIBLE);
        mPseudoActionBarDriverDetailsB.setVisibility(View.VISIBLE);

        LinearLayout pseudoActionBarLL = (LinearLayout) findViewById(R.id.pseudo_actionbar_ll);


        // Create the pager adapter (one page for each of the buttons)
        BookingDetailsPagerWithTabsAdapter pagerAdapterWithTabs = new BookingDetailsPagerWithTabsAdapter(this, getSupportFragmentManager());

        // Set the Pager Adapter
        mViewPager.setAdapter(pagerAdapterWithTabs);

        // Page change listener (no actions)
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pageId) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // Show the pseudo action bar
        pseudoActionBarLL.setVisibility(View.VISIBLE);

        mPseudoActionBarBookingDetailsB.setBackgroundDrawable(DynamicDrawables.getNewBookingPseudoTabBackground());
        mPseudoActionBarDriverDetailsB.setBackgroundDrawable(DynamicDrawables.getNewBookingPseudoTabBackground());
        // All three buttons are styled even though the sharing button may be hidden further down,
        // so it looks right when shown.
        mPseudoActionBarLocationSharingB.setBackgroundDrawable(DynamicDrawables.getNewBookingPseudoTabBackground());
        mPseudoActionBarBookingDetailsB.setTextColor(DynamicColors.getNewBookingPseudoTabTextColor());
        mPseudoActionBarDriverDetailsB.setTextColor(DynamicColors.getNewBookingPseudoTabTextColor());
        mPseudoActionBarLocationSharingB.setTextColor(DynamicColors.getNewBookingPseudoTabTextColor());

        // Set the first button selected! (note the set select false on the following two)
        mPseudoActionBarBookingDetailsB.setSelected(true);
        mPseudoActionBarDriverDetailsB.setSelected(false);
        mPseudoActionBarLocationSharingB.setSelected(false);

        // Define the On Click listeners for the pseudo action bar buttons
        mPseudoActionBarBookingDetailsB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPseudoActionBarBookingDetailsB.setSelected(true);
                mPseudoActionBarDriverDetailsB.setSelected(false);
                mPseudoActionBarLocationSharingB.setSelected(false);

                // Button indices 0, 1 and 2 must match the page order of
                // BookingDetailsPagerWithTabsAdapter.
                mViewPager.setCurrentItem(0);
            }
        });

        mPseudoActionBarDriverDetailsB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPseudoActionBarBookingDetailsB.setSelected(false);
                mPseudoActionBarDriverDetailsB.setSelected(true);
                mPseudoActionBarLocationSharingB.setSelected(false);

                mViewPager.setCurrentItem(1);
            }
        });

        mPseudoActionBarLocationSharingB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPseudoActionBarBookingDetailsB.setSelected(false);
                mPseudoActionBarDriverDetailsB.setSelected(false);
                mPseudoActionBarLocationSharingB.setSelected(true);

                mViewPager.setCurrentItem(2);
            }
        });

        // The sharing button's visibility follows the app configuration each time the tabs are set
        // up; its click handler is attached either way.
        if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isShareMyLocationEnabled()) {
            mPseudoActionBarLocationSharingB.setVisibility(View.VISIBLE);
        } else {
            mPseudoActionBarLocationSharingB.setVisibility(View.GONE);
        }

        // Check if it is set to show the driver details tab
        if (isFromDriverTrackingPushMessage) {
            //------------------------------------------------------------------
            // Move to the driver details tab after a short delay
            //------------------------------------------------------------------
            Handler handler = new Handler();
            // The switch happens 500 ms later on the main thread. A tab the user taps within that
            // time is overridden by the driver tab.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPseudoActionBarBookingDetailsB.setSelected(false);
                    mPseudoActionBarDriverDetailsB.setSelected(true);
                    mPseudoActionBarLocationSharingB.setSelected(false);

                    mViewPager.setCurrentItem(1);
                }
            }, 500);
        }
    }


    /**
     * Rate the booking if has not been rated yet ;-)
     *
     * @return void
     */
    private void rateBookingIfNeeded() {
        // Only an unrated booking with status 3 opens the rating screen, and it does so every time
        // this activity is created for such a booking.
        if (!mData.hasRating() && mData.getStatusId() == 3) {
            ActivitySwitcher.switchToRateBookingWith(this, mData);
        }
    }


    //----------------------------------------------------------------------
    // If someone tries to go back, let's go back to the Booking List
    //----------------------------------------------------------------------
    public void onBackPressed() {
        // super.onBackPressed() finishes this activity first, then the booking list is brought up
        // in its place.
        super.onBackPressed();
        MenuListView.goUpToBookingList(BookingDetailsv2.this);
    }


    /**
     * The result comes back to onActivityResult, which finishes this screen if the customer is
     * still not logged in.
     */
    private void goToLoginIfNotLoggedIn() {
        if (!Customer.isLoggedIn()) {
            //--------------------------------------------------------------------------------------------------
            // This activity is closed if it is still not logged on once the login screen gets back to this
            // screen, see onActivityResult()
            //--------------------------------------------------------------------------------------------------
            ActivitySwitcher.switchToLoginForResult(this);
        }
    }


    /**
     * Copy this very same booking to make a return journey
     *
     * @return void
     */
    public void bookReturnJourney() {
        // Reset the booking fields that do not apply to the return journey
        mData.getVehicleType().setNotice(-1);
        // These resets change this activity's own mData. Anything that reads mData later sees the
        // return-journey values, not the original booking.
        mData.setMinPrice(null);
        mData.setJourneyPassengers(1);
        mData.setLargeLuggage(0);
        mData.setJourneyOptionalData(new JourneyOptionalData());

        //-----------------------------------------------------------------------------------------------------
        // Switch from and to
        //-----------------------------------------------------------------------------------------------------
        PlaceData from = mData.getFrom();

        // A temporary holds the old origin so it is not lost when origin and destination are
        // swapped.
        mData.setFrom(mData.getTo());
        mData.setTo(from);

        //-----------------------------------------------------------------------------------------------------
        // Open the Journey
        //-----------------------------------------------------------------------------------------------------
        Intent intent = new Intent(BookingDetailsv2.this, NewBookingV2.class);

        // Tell the new journey that the menu is on
        intent.putExtra("menu_on", true);

        // Tell the new journey that it is a brand new one
        intent.putExtra("isStart", true);

        // Tell the new journey what its initial data is
        intent.putExtra("com.mellabex.library.model.BookingData", mData);

        // Reuse the journey screen if it is already on top
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Wipes the stack above it
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy() runs first here, and the receiver is removed only after it.
        unregisterReceiver(mBookingStatusChangedListener);
    }


    //-----------------------------------------------------------------
    // On Action Bar Tab selected listener (for the pager adaptor)
    //-----------------------------------------------------------------
    ActionBar.TabListener mTabListener = new ActionBar.TabListener() {
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The tab position is used directly as the pager page index.
            mViewPager.setCurrentItem(tab.getPosition());
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    };

    //--------------------------------------------------------------------------------------
    // Cancel booking response handler
    //--------------------------------------------------------------------------------------
    public NetworkCommandResponseInterface mCancelBookingResponseHandler = new NetworkCommandResponseInterface() {
        // On success (status 0) the first response parameter must be present. It may be null,
        // which means use the default cancelled text.
        public void onNetworkCommandCompletedExecution(int withStatus, Object... andResponseParamsIfAny) {
            if (withStatus == 0) {

                // Refresh the customer details for this payment type
                if (mData.getPaymentType() == BookingData.PAYMENT_PREPAID) {
                    (new DownloadCustomerDetailsNetworkCommand()).execute(BookingDetailsv2.this, null);
                }

                //----------------------------------------------------
                // Check is there is a message to show!
                //----------------------------------------------------
                String message = (String) andResponseParamsIfAny[0];

                if (message == null) {
                    Toast.makeText(BookingDetailsv2.this, getResources().getString(R.string.b_bdt_cancelled), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(BookingDetailsv2.this, message, Toast.LENGTH_LONG).show();
                }
                // The local status is changed and the single view is set up, as the status
                // broadcast receiver does for any status other than 2.
                mData.setStatusId(4);
                setupBookingInfoOnly();

            } else {
                Toast.makeText(BookingDetailsv2.this, getResources().getString(R.string.b_bdt_cancel_error), Toast.LENGTH_LONG).show();
            }
        }
    };

}
