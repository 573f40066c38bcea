/*
 * Shows the customer's credit balance and loyalty token count in two CabCreditRow views. On
 * creation it binds the rows and then starts a background task that downloads customer details
 * while a progress dialog is shown. The status code the task returns drives refreshUI: on 200 it
 * fills the rows, on 401 it offers logout and login, and on anything else it shows a connection
 * error. The IS_LEFT_NAV_ON extra is read both during setup and when home is pressed. It decides
 * whether the action bar shows the drawer button, or whether home finishes the activity instead.
 */
package com.mellabex.library.cabcredit;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

/**
 * Activity for showing cab credit information
 *
 */
public class CabCredit extends UbiActivity {
    /**
     * Boolean intent extra. When it is true, the drawer button is disabled and the home action
     * finishes this screen instead of being passed to the superclass.
     */
    public static final String IS_LEFT_NAV_ON = "is_left_nav_on";
    private CabCreditRow mCreditBalanceRow = null;
    private CabCreditRow mCabTokenRow = null;
    /**
     * Request code used when the login/register screen is launched after an authentication
     * failure.
     */
    private final int ACTIVITY_LOGIN_REGISTER = 1;

    /**
     * Creates activity for cab credit
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(0);
        setContentView(R.layout.cab_credit);
        setActionBarTitle(getString(R.string.mv_cab_credit));
      	// The rows must be bound before the task starts, because the task's onPostExecute writes
      	// into them through refreshUI.
      	initializeUI();
        AsyncTaskExecutor.execute(new UpdateCustomerDetailsTask());
    }

    /**
     * Method called if activity gets visible to user
     */
    @Override
    protected void onResume() {
        super.onResume();
        UbiAnalytics ua = UbiAnalytics.getInstance();
        ua.trackScreen("Cab Credit");
    }

    /**
     * Initializes UI views
     */
    private void initializeUI() {
        mCreditBalanceRow = (CabCreditRow) findViewById(R.id.cab_credit_credit_balance_v);
        mCabTokenRow = (CabCreditRow) findViewById(R.id.cab_credit_credit_tokens_v);

        ImageView dottedLine = (ImageView) findViewById(R.id.cab_credit_dotted_line);
        UIUtils.disableHardwareAccelerationFor(dottedLine);
        if (getIntent().getBooleanExtra(IS_LEFT_NAV_ON, false)) {
            super.disableMenuDrawerButtonOnActionBar();
        } else {
            super.enableMenuDrawerButtonOnActionBar();
        }
    }

    /**
     * Updates user interface with latest credit information fetched from server
     */
    private void refreshUI(int retrievalStatus) {
        // The status comes from Customer.downloadCustomerDetailsFromServer. On 200, Customer holds
        // the downloaded balance and token values, so they are read from there rather than passed
        // in. Any other code apart from 401, for example 500, ends in the no-connection dialog.
        if (retrievalStatus == 200) {
            float balance = Customer.getCustomerBalance();
            int cabToken = Customer.getLoyaltyTokens();
            mCreditBalanceRow.setCabCreditValue(balance);
            // The int token count widens to float here, and the row renders it according to the
            // type it was given in its layout attributes.
            mCabTokenRow.setCabCreditValue(cabToken);
        } else if (retrievalStatus == 401) {
            showAuthenticationErrorDialog();
        } else {
            DialogUtils.showMessageDialog(this, getString(R.string.err_no_connection_title), getString(R.string.err_no_connection));
        }
    }

    /**
    * Show not authenticated error dialog
    */
    private void showAuthenticationErrorDialog() {
        DialogUtils.showMessageDialog(this, getResources().getString(R.string.err_authentication_title), getResources().getString(R.string.err_authentication), new DialogResponseHandlerInterface() {

            @Override
            public void onConfirmationSelection(Object anyDATA) {
                // The local session is cleared before the login screen opens, so the user has to
                // sign in again. The result comes back under ACTIVITY_LOGIN_REGISTER.
                Customer.logout();
                Intent intent = new Intent(CabCredit.this, LoginRegisterV2Activity.class);
                startActivityForResult(intent, ACTIVITY_LOGIN_REGISTER);
            }

            @Override
            public void onCancellationSelection() {

            }
        });
    }

    @Override
    /**
     * Called when an action bar item is selected
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The home case breaks only when the extra is true. Otherwise it falls through to default,
        // and the superclass decides what home does.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getIntent().getBooleanExtra(IS_LEFT_NAV_ON, false)) {
                    finish();
                    handled = true;
                    break;
                }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /*
     * Updates last known customer details
     */
    private class UpdateCustomerDetailsTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Created in onPreExecute on the UI thread, and dismissed in onPostExecute only after the
         * rows have been refreshed.
         */
        MyProgressDialog progressDialog = null;
        @Override
        protected void onPreExecute() {
            progressDialog = new MyProgressDialog(CabCredit.this);
            progressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
            progressDialog.showMessage(getResources().getString(R.string.cab_credit_progress_message));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs off the UI thread. The int result is boxed, so it is never null when refreshUI
            // unboxes it.
            int retrievalStatus  = Customer.downloadCustomerDetailsFromServer();
            return retrievalStatus;
        }

        @Override
        protected void onPostExecute(Integer retrievalStatus) {
            refreshUI(retrievalStatus);
            progressDialog.dismiss();
        }

    }
}
