/*
 * Shows the signed-in customer's profile summary: a name row, optional referral, payment and
 * top-up rows, and a logout button. onCreate builds the rows once through initUI, which reads
 * feature flags from the dynamic app configuration to decide which rows are visible. onResume
 * refreshes the displayed name each time the screen returns. Submitting a voucher starts
 * TopUpWithVoucherTask, which posts it off the UI thread, adds any returned amount to the stored
 * balance and reports the outcome in a dialog. Logout clears the customer, signs out of Facebook
 * when that is enabled, may open the login screen and then closes this one.
 */
package com.mellabex.library.customer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.booking.venuebooking.VenueNewBookingSettingsActivity;
import com.mellabex.library.cabcredit.CabCredit;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.networkutils.commands.DownloadPublicLocationsForSearchNetworkCommand;
import com.mellabex.library.payment.PaymentsProfile;
import com.mellabex.library.utils.ActivitySwitcher;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.utils.Validation;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen with a brief customer summary
 */
public class CustomerSummary extends UbiActivity {

    /**
     * Shared by TopUpWithVoucherTask: onPreExecute creates a fresh dialog here and onPostExecute
     * dismisses it.
     */
    private MyProgressDialog mProgressDialog;
    /**
     * Amount credited by the last successful voucher top-up, parsed from the response's
     * topupAmount field.
     */
    private float mAmount;
    /**
     * Trimmed voucher code captured on the UI thread by topupVoucher before the task starts, so
     * doInBackground reads this field rather than the edit text.
     */
    private String mVoucher = "";
    /**
     * The default true is always replaced in onCreate by the intent extra, whose own default is
     * false; when true, the action bar home button finishes this screen.
     */
    private boolean mIsExitOnComplete = true; // define to return
    /**
     * Validation helper bound to this activity; its inner task class is created through this
     * instance to send a phone verification code.
     */
    private final Validation mValidation = new Validation(this);
    /**
     * Passed as-is to the home address screen when the home row is tapped; it starts as null.
     */
    private PlaceData mHomeAddress=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off window animations so this screen appears without a transition.
        getWindow().setWindowAnimations(0);
        // Initialises the Facebook SDK before any of its classes are used, since LoginManager is
        // called at logout.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.cu_customer_summary);

        setActionBarTitle(getResources().getString(R.string.cu_cs_subtitle));

        // Must run after setContentView, because every row lookup uses findViewById on this
        // layout.
        initUI();

        // check if returning from other screens
        mIsExitOnComplete = getIntent().getBooleanExtra("exit_on_complete", false);

        // When the screen was opened from the side menu, the profile entry there is marked as
        // selected.
        if (getIntent().getBooleanExtra("menu_on", false)) {
            MenuListView.selectProfileRow(CustomerSummary.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so a name edited on the profile screen shows
        // when the user comes back.
        showData();
        UbiAnalytics.getInstance().trackScreen("My Profile");
    }

    private void initUI() {

        final UbiActionButton logout = (UbiActionButton) findViewById(R.id.butLogout);

        logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLogoutMessage();
            }
        });

        initializeUserRow();
        // The home address row is hidden rather than initialised, so this path never shows it.
        hideHomeRow();
        initializeReferralRow();

        initializeCardsRow();
        initializeTopUpRow();

        // The drawer button is added only when the screen came from the menu, matching the menu
        // row selection in onCreate.
        if (getIntent().getBooleanExtra("menu_on", false)) enableMenuDrawerButtonOnActionBar();

        // An unverified phone number starts sending a validation code in the background each time
        // the screen is created; the empty string is the task's single argument.
        if  (Customer.isPhoneNumberVerified()==false) {
            AsyncTaskExecutor.execute(mValidation.new DoSendValidationCodeTask(),
                    "");
        }

    }

    /**
     * Creates the row with the user's name
     */
    private void initializeUserRow() {
        final RelativeLayout userRL = (RelativeLayout) findViewById(R.id.userRL);

        userRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerSummary.this, CustomerProfile.class);
                startActivity(intent);
            }
        });

        // Gives pressed feedback by swapping the background colour on down and restoring it on up
        // or cancel; returning false leaves the event unconsumed so the click listener still
        // fires.
        userRL.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    userRL.setBackgroundColor(DynamicColors.getListSelectorColor());
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    userRL.setBackgroundColor(DynamicColors.getScreenBackgroundColor());
                }
                return false;
            }
        });
    }

    /**
     * Creates the row with the user's home address
     */
    private void initializeHomeRow() {
        final RelativeLayout homeRL = (RelativeLayout) findViewById(R.id.cu_customer_summary_address_RL);
        // Makes the row visible again, undoing hideHomeRow, before its listeners are attached.
        homeRL.setVisibility(View.VISIBLE);

        homeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySwitcher.switchToHomeAddressScreen(CustomerSummary.this, mHomeAddress);
            }
        });

        // Same pressed-state colouring as the user row; returning false keeps the click handler
        // working.
        homeRL.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    homeRL.setBackgroundColor(DynamicColors.getListSelectorColor());
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    homeRL.setBackgroundColor(DynamicColors.getScreenBackgroundColor());
                }
                return false;
            }
        });
    }

    /**
     * Hides the row with the user's home address
     */
    private void hideHomeRow() {
        final RelativeLayout homeRL = (RelativeLayout) findViewById(R.id.cu_customer_summary_address_RL);
        homeRL.setVisibility(View.GONE);
    }

    /**
     * Creates the row with the info and link to the referral program
     */
    private void initializeReferralRow() {
        // The separator line under the row is hidden together with it when referrals are off, and
        // left unchanged when they are on.
        final RelativeLayout inviteRL = (RelativeLayout) findViewById(R.id.inviteRL);
        final UbiTextView inviteLine = (UbiTextView) findViewById(R.id.inviteLine);
        if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isReferralEnabled()) {
            inviteRL.setVisibility(View.VISIBLE);

            UbiTextView TV = (UbiTextView) findViewById(R.id.inviteText);
            // Text depends on whether a referral reward is active: invitea when it is, inviteb
            // when it is not.
            if (Customer.isReferralRewardEnabled()) {
                TV.setText(getResources().getString(R.string.cu_cs_invitea));
            } else {
                TV.setText(getResources().getString(R.string.cu_cs_inviteb));
            }
        } else {
            inviteRL.setVisibility(View.GONE);
            inviteLine.setVisibility(View.GONE);
        }

        // The listener is attached even when the row is gone; a gone view receives no touches, so
        // it has no effect then.
        inviteRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerSummary.this, CabCredit.class);
                intent.putExtra("is_left_nav_on", true);
                startActivity(intent);
            }
        });

        // Same pressed-state colouring as the other rows; false lets the click through.
        inviteRL.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    inviteRL.setBackgroundColor(DynamicColors.getListSelectorColor());
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    inviteRL.setBackgroundColor(DynamicColors.getScreenBackgroundColor());
                }
                return false;
            }
        });
    }

    /**
     * Creates the row with the Top up info
     */
    private void initializeTopUpRow() {
        final RelativeLayout topupRL = (RelativeLayout) findViewById(R.id.cu_customer_summary_topupRL);
        final UbiTextView topupLine = (UbiTextView) findViewById(R.id.cu_customer_summary_topup_line_tv);
        // The separator line follows the row's visibility in both branches.
        if (!DynamicApplicationConfiguration.getInstance().getAppConfigParams().isAccountTopupEnabled()){
            topupRL.setVisibility(View.GONE);
            topupLine.setVisibility(View.GONE);
        } else {
            topupRL.setVisibility(View.VISIBLE);
            topupLine.setVisibility(View.VISIBLE);
        }
        final UbiStandardButton topupVoucher = (UbiStandardButton) findViewById(R.id.topupVoucher);

        // The voucher button listener is set regardless of the top-up flag.
        topupVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topupVoucher();
            }
        });
    }

    /**
     * Creates the row with the cards and account info
     */
    private void initializeCardsRow() {
        final RelativeLayout cardRL = (RelativeLayout) findViewById(R.id.cardRL);
        final UbiTextView cardsLabelTV = (UbiTextView) findViewById(R.id.cu_customer_summary_card_label_tv);
        final UbiTextView cardsLineTV = (UbiTextView) findViewById(R.id.cu_customer_summary_cardsLineTV);
        // Both views start visible; only the case with neither payment type enabled hides them
        // again below.
        cardRL.setVisibility(View.VISIBLE);
        cardsLineTV.setVisibility(View.VISIBLE);

        final boolean shouldCreditDetailsBeDisplayed = DynamicApplicationConfiguration.getInstance().getAppConfigParams().isCreditCardPaymentsEnabled();
        final boolean shouldAccountDetailsBeDisplayed = DynamicApplicationConfiguration.getInstance().getAppConfigParams().isAccountPaymentsEnabled();

        String cardsLabelString = "";

        // Label from the two flags: both on gives card_and_account, cards only gives cards,
        // account only gives account; with neither, the label stays empty and the row is hidden.
        if (shouldCreditDetailsBeDisplayed && shouldAccountDetailsBeDisplayed) {
            cardsLabelString = getString(R.string.cu_cs_card_and_account);
        } else if (shouldCreditDetailsBeDisplayed && !shouldAccountDetailsBeDisplayed){
            cardsLabelString = getString(R.string.cu_cs_cards);
        } else if (!shouldCreditDetailsBeDisplayed && shouldAccountDetailsBeDisplayed) {
            cardsLabelString = getString(R.string.cu_cs_account);
        } else {
            // leave no value - hide layout
            cardRL.setVisibility(View.GONE);
            cardsLineTV.setVisibility(View.GONE);
        }

        // Runs in every case, so with both flags off the hidden label is set to an empty string.
        cardsLabelTV.setText(cardsLabelString);

        cardRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerSummary.this, PaymentsProfile.class);
                startActivity(intent);
            }
        });
        // Same pressed-state colouring; false keeps the click to PaymentsProfile working.
        cardRL.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cardRL.setBackgroundColor(DynamicColors.getListSelectorColor());
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    cardRL.setBackgroundColor(DynamicColors.getScreenBackgroundColor());
                }
                return false;
            }
        });
    }

    private void topupVoucher() {
        final UbiEditText voucherTxt = (UbiEditText) findViewById(R.id.voucherTxt);
        // Whitespace-only input counts as empty, e.g. "   " trims to "" and shows the no-voucher
        // dialog without contacting the server.
        if (voucherTxt.getText().toString().trim().equals("")) {
            showMessage(getResources().getString(R.string.p_tu_novoucher_title),
                    getResources().getString(R.string.p_tu_novoucher_message));
        } else {
            // Stores the trimmed code before the task starts, since doInBackground reads only this
            // field.
            mVoucher = voucherTxt.getText().toString().trim();
            hideKeyboard();
            AsyncTaskExecutor.execute(new TopUpWithVoucherTask());
        }
    }

    private void hideKeyboard() {
        final UbiEditText voucherTxt = (UbiEditText) findViewById(R.id.voucherTxt);
        final InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // Uses the voucher field's window token to close the soft keyboard before the progress
        // dialog appears.
        imm.hideSoftInputFromWindow(voucherTxt.getWindowToken(), 0);
    }

    private void showMessage(String title, String message) {
        DialogUtils.showMessageDialog(this,
                title,
                message
        );
    }

    private void showData() {
        final UbiTextView user = (UbiTextView) findViewById(R.id.userTxt);

        // The name comes from the static Customer state, so it reflects any change saved on other
        // screens.
        user.setText(Customer.getDisplayName());
    }

    private void showLogoutMessage() {
        DialogUtils.showTwoButtonDialogWithCustomButtonTitles(this,
                getResources().getString(R.string.pr_logout_title),
                getResources().getString(R.string.pr_logout),
                getResources().getString(R.string.error_no),
                getResources().getString(R.string.error_yes),
                new DialogResponseHandlerInterface() {
                    @Override
                    public void onConfirmationSelection(Object arg) {

                        // Clears the stored customer before any navigation or network call that
                        // follows.
                        Customer.logout();

                        // Facebook logout happens only when Facebook connect is enabled in the app
                        // configuration.
                        if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isFacebookConnectEnabled())
                            LoginManager.getInstance().logOut(); // log out from FB
                        // Checks only whether the exit_on_complete extra exists, not its value;
                        // without it the login screen opens in sign-in mode with the menu on.
                        if (getIntent().hasExtra("exit_on_complete") == false) {
                            Intent intent = new Intent(CustomerSummary.this, LoginRegisterV2Activity.class);
                            intent.putExtra("sign_in", true);
                            intent.putExtra("menu_on", true);
                            startActivity(intent);
                        }
                        // Starts a download of public locations with this activity as context and
                        // a null second argument, before the screen finishes.
                        new DownloadPublicLocationsForSearchNetworkCommand().execute(CustomerSummary.this,
                                null);
                        // Closes this screen whether or not the login screen was opened.
                        finish();
                    }

                    // Choosing No closes the dialog and leaves the user signed in.
                    @Override
                    public void onCancellationSelection() {
                    }
                }
        );
    }

    private void showMellaBexServerError() {
        showMessage(getResources().getString(R.string.err_mellabex_title),
                getResources().getString(R.string.err_mellabex));
    }

    private void showInternetError() {
        showMessage(getResources().getString(R.string.err_no_connection_title),
                getResources().getString(R.string.err_no_connection));
    }

    // top up by voucher
    private class TopUpWithVoucherTask extends AsyncTask<Void, Integer, MyHttpResponse> {

        @Override
        protected void onPreExecute() {
            // A new dialog is created for each run; the field holds the latest one, which
            // onPostExecute dismisses.
            mProgressDialog = new MyProgressDialog(CustomerSummary.this);
            mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
            mProgressDialog.showMessage(getResources().getString(R.string.pdg_top_voucher));
        }

        @Override
        protected MyHttpResponse doInBackground(Void... search) {
            MyHttpResponse response = null;
            try {
                // The customer id goes into the path, so the request targets the signed-in
                // customer's account.
                final String url = "https://api.taxiservice.example/customers/"
                        + Customer.getCustomerId() + "/topupCustomerAccount/";
                final JSONObject jObj = new JSONObject();
                jObj.put("topupVoucher", mVoucher);

                // Posts the JSON body {"topupVoucher": code} with the stored auth token; the
                // returned status and content drive onPostExecute.
                response = HTTPUtils.doHTTPPostRequestWithToken(url, jObj.toString());

                Logger.LOG("UbiC/TopUpAccount", "TopUpWithCardTask status: " + response.getStatusCode() +
                        response.getContent());

            } catch (IOException e) {
                // connection error
                Logger.LOG("UbiC/TopUpAccount", "TopUpWithVoucherTask" + e.toString());
                // Synthetic status codes keep failures apart from HTTP statuses: -2 marks a
                // connection failure and shows the no-connection dialog, while -3 marks any other
                // error and falls through to the generic server error.
                response = new MyHttpResponse(-2, "");
            } catch (Exception e) {
                // Unexpected errors are also filed as a SEVERE system report under the
                // P.TopUpAccount tag.
                new SystemReport(CustomerSummary.this, e, "P.TopUpAccount", SystemReport.SEVERE);
                Logger.LOG("UbiC/TopUpAccount", "TopUpWithVoucherTask" + e.toString());
                response = new MyHttpResponse(-3, "");
            }
            return response;
        }

        @Override
        protected void onPostExecute(MyHttpResponse result) {
            try {
                // Dismissal errors are only logged, so a dialog whose window is already gone does
                // not stop the result handling below.
                mProgressDialog.dismiss();
            } catch (Exception e) {
                Logger.LOG("UbiC/P.TopUpAccount", "TopUpWithVoucherTask/onPostExecute: " + e.toString());
            }

            // On 200, e.g. {"text":"Added","topupAmount":5.0} adds 5.0 to the stored balance,
            // clears the voucher field and shows "Added"; with no text the screen finishes
            // instead.
            if (result.getStatusCode() == 200) {
                String content = result.getContent();
                try {
                    String msg = "";
                    JSONObject obj = new JSONObject(content);
                    if (obj.has("text")) {
                        msg = obj.getString("text");
                    }
                    if (obj.has("topupAmount")) {
                        // The double is narrowed to float and added to the current stored balance.
                        mAmount = (float) obj.getDouble("topupAmount");
                        Customer.setCustomerBalance(Customer.getCustomerBalance() + mAmount);
                    }

                    if (!msg.equals("")) {
                        // display success message
                        final UbiEditText voucherTxt = (UbiEditText) findViewById(R.id.voucherTxt);
                        voucherTxt.setText(""); // reset voucher field after successful usage
                        showMessage(getResources().getString(R.string.p_tu_voucher_title), msg);
                    } else {
                        // A success response without a message closes the screen instead of
                        // showing a dialog.
                        finish();
                    }
                } catch (JSONException e) {
                    new SystemReport(CustomerSummary.this, e, "P.TopUpAccount", SystemReport.SEVERE);
                    // A success body that is not valid JSON is reported as SEVERE and the screen
                    // closes.
                    finish();
                    Logger.LOG("UbiC/P.TopUpAccount", "TopUpWithVoucherTask/onPostExecute: " + e.toString());
                }
            } else if  (result.getStatusCode() == 403){
                // voucher is invalid or something went wrong on the server
                String content = result.getContent();

                try {
                    String msg = "";
                    // A 403 body with text shows that text as a voucher error; missing text or
                    // unparsable JSON falls back to the generic server error.
                    JSONObject obj = new JSONObject(content);
                    if (obj.has("text")) {
                        msg = obj.getString("text");
                    }
                    if (!msg.equals("")) {
                        // display error message
                        showMessage(getResources().getString(R.string.p_tu_voucher_error_title), msg);
                    } else {
                        showMellaBexServerError();
                    }

                } catch (Exception e) {
                    new SystemReport(CustomerSummary.this, e, "P.TopUpAccount", SystemReport.SEVERE);
                    showMellaBexServerError();
                    Logger.LOG("UbiC/P.TopUpAccount", "TopUpWithVoucherTask/onPostExecute: " + e.toString());
                }
            } else if  (result.getStatusCode() == -2) {
                // show no internet connection error
                showInternetError();
            } else {
                // show ubi cabs server issue
                showMellaBexServerError();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // With exit_on_complete set, home finishes this screen; otherwise control falls
            // through to the superclass handler.
            if (mIsExitOnComplete) {
                finish();
                return true;
            }
        } else if (itemId == R.id.venue_setup_menu) { // go to venue bookings settings
            // Opens the venue booking settings from the menu item that onCreateOptionsMenu adds.
            final Intent venueBookingSettings = new Intent(this, VenueNewBookingSettingsActivity.class);
            startActivity(venueBookingSettings);
            return true;
        }

        // Unhandled items, including home when not exiting, go to UbiActivity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // if venue search enabled add venue bookings button
        if (DynamicApplicationConfiguration.getInstance().getAppInstanceParams().isEnabled_for_venue_bookings()) {
            // The venue setup menu is inflated only when the app instance is enabled for venue
            // bookings.
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.venue_setup, menu);
            return true;
        }

        // Returning false means no options menu is shown for this screen.
        return false;
    }

}
