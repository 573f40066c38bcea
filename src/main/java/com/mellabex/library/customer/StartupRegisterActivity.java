/*
 * Startup registration screen. It collects a name, password, phone number with a country code and
 * an email, registers the user, then logs in with the same values and opens CustomerSummary. The
 * skip button goes to NewBookingV2 instead, passing on the launch extras. initUserInterface
 * applies colours and drawables from DynamicColors and DynamicDrawables and sets the listeners. It
 * runs on creation and again whenever the INITIALIZATION_COMPLETED broadcast arrives, while the
 * receiver is registered between onCreate and onDestroy. On creation, default account details are
 * fetched and fill fields that are still empty. Control passes in order from
 * registerButtonClickAction to the register handler, which stores the credentials on Customer,
 * then to LoginNetworkCommand and the login handler.
 */
package com.mellabex.library.customer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mellabex.library.R;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.DefaultAccount;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.GetDefaultAccountDetailsNetworkCommand;
import com.mellabex.library.networkutils.commands.LoginNetworkCommand;
import com.mellabex.library.networkutils.commands.RegisterUserNetworkCommand;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.spinners.PhoneCountryCodeSpinnerUtil;

public class StartupRegisterActivity extends Activity implements TextView.OnEditorActionListener {
    /**
     * Action of the broadcast that makes this screen re-run initUserInterface.
     */
    public static final String INITIALIZATION_COMPLETED = "com.mellabex.library.INIT_COMPLETED";
    private UbiEditText mFullNameET;
    private UbiEditText mPasswordET;
    private UbiEditText mPhoneET;
    private UbiEditText mEmailET;
    private Spinner mCountryCodesSP;
    private PhoneCountryCodeSpinnerUtil mSpinnerUtil = null;
    private UbiActionButton mRegisterB;
    private Button mSkipB;
    private LinearLayout mLlBottomContainer;
    /**
     * Holds the full phone number sent with the registration, for use once the registration
     * response arrives.
     */
    private String mRegisteredPhone;
    private String mRegisteredPass;

    /**
     * Re-applies styling and listeners when the broadcast arrives. It reads DynamicColors and
     * DynamicDrawables again, so values that changed since creation take effect.
     */
    private BroadcastReceiver mInitializationCompletionListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initUserInterface();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup_register);
        mFullNameET = (UbiEditText) findViewById(R.id.startup_register_name_et);
        mPasswordET = (UbiEditText) findViewById(R.id.startup_register_password_et);
        mPhoneET = (UbiEditText) findViewById(R.id.startup_register_phone_et);
        mEmailET = (UbiEditText) findViewById(R.id.startup_register_email_et);
        mCountryCodesSP = (Spinner) findViewById(R.id.startup_register_phoneCountryCodeS_sp);
        mSpinnerUtil = new PhoneCountryCodeSpinnerUtil(this, mCountryCodesSP, DynamicColors.getAddressbarTextColor(), true);
        mRegisterB = (UbiActionButton) findViewById(R.id.startup_register_register_b);
        mSkipB = (Button) findViewById(R.id.startup_register_skip_b);
        mLlBottomContainer = (LinearLayout) findViewById(R.id.button_container_ll);


        // Must come after the findViewById lookups above, because it uses every one of those
        // views.
        initUserInterface();
        // Autofill the fields with default values
        displayDefaultValues();

        // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
        // this activity.
        registerReceiver(mInitializationCompletionListener, new IntentFilter(
                INITIALIZATION_COMPLETED));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mInitializationCompletionListener);

    }

    private void initUserInterface() {

        // Set text colors and icon, background colors etc....

        mFullNameET.setBackground(DynamicDrawables.getEditTextBackgroundDrawable());
        mPasswordET.setBackground(DynamicDrawables.getEditTextBackgroundDrawable());
        mPhoneET.setBackground(DynamicDrawables.getEditTextBackgroundDrawable());
        mEmailET.setBackground(DynamicDrawables.getEditTextBackgroundDrawable());
        mLlBottomContainer.setBackgroundColor(DynamicColors.getNavigationBarBackgroundColor());
        mSkipB.setTextColor(DynamicColors.getActionButtonBackgroundUnSelectedColor());

        mPasswordET.setTypeface(Typeface.DEFAULT);
        mPasswordET.setTransformationMethod(new PasswordTransformationMethod());

        mFullNameET.setTextColor(DynamicColors.getAddressbarTextColor());
        mPasswordET.setTextColor(DynamicColors.getAddressbarTextColor());
        mPhoneET.setTextColor(DynamicColors.getAddressbarTextColor());
        mEmailET.setTextColor(DynamicColors.getAddressbarTextColor());

        // Registering for the 'Done' pressed event on the mEmailET. If 'Done' is pressed,
        // the user wants to register
        mEmailET.setOnEditorActionListener(this);

        mCountryCodesSP.setBackground(DynamicDrawables.getEditTextBackgroundDrawable());
        // Spinner adapter
        mSpinnerUtil = new PhoneCountryCodeSpinnerUtil(this, mCountryCodesSP, DynamicColors.getAddressbarTextColor(), true);

        mEmailET.setTextColor(DynamicColors.getAddressbarTextColor());
        mRegisterB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                registerButtonClickAction();

            }
        });

        // Called after the listener is set so the button picks up the current dynamic colours.
        mRegisterB.updateColors();

        // Skip button
        mSkipB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Read when the button is clicked, not at creation, then forwarded unchanged to
                // NewBookingV2 together with "menu_on".
                Bundle regExtras = getIntent().getExtras();

                Intent myIntent;
                    myIntent = new Intent(StartupRegisterActivity.this,NewBookingV2.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Pass on any extras
                if (regExtras != null) {
                    myIntent.putExtras(getIntent().getExtras());
                }
                myIntent.putExtra("menu_on", true);
                startActivity(myIntent);
                finish();
            }
        });


    }

    /**
     * The selected country-code value is followed by the typed number with no separator.
     */
    private String getEnteredMobileNumber() {
        // For example, a selected value of "+1" and a typed "5551234" give "+15551234".
        return mSpinnerUtil.getSelectedSpinnerValue(mCountryCodesSP.getSelectedItemPosition()) + mPhoneET.getText().toString();
    }

    private void registerButtonClickAction() {
        // Hide the keyboard
        try {
            CommonUtils.hideKeyboard(this,
                    mRegisterB.getWindowToken());

            String fName, pass, phone, email;
            fName = mFullNameET.getText().toString();
            pass = mPasswordET.getText().toString();
            phone = getEnteredMobileNumber();
            email = mEmailET.getText().toString();

            // The phone check uses the raw typed text, because the combined number always starts
            // with the country-code value. Fields are not trimmed, so text made only of spaces
            // passes.
            if (fName.equalsIgnoreCase("")
                    || pass.toString().equalsIgnoreCase("")
                    || mPhoneET.getText().toString().equalsIgnoreCase("")
                    || email.equalsIgnoreCase("")) {
                Toast.makeText(StartupRegisterActivity.this,
                        getString(R.string.errAllFieldsReq), Toast.LENGTH_SHORT)
                        .show();


            } else {
                // The values are saved before the request so the response handler uses exactly
                // what was sent.
                mRegisteredPhone = phone;
                mRegisteredPass = pass;
                // The arguments are passed in this order: full phone, name, an empty string, email
                // and password.
                new RegisterUserNetworkCommand().execute(StartupRegisterActivity.this, mRegisterCommandResponseHandler,
                        phone, fName, "", email, pass);


            }
        } catch (Exception e) {
            // Any failure while reading fields or sending is reported as SEVERE and shown as a
            // generic send error.
            new SystemReport(this, e, "StartupRegisterActivity", SystemReport.SEVERE);
            DialogUtils.showMessageDialog(this,
                    getString(R.string.information),
                    getString(R.string.login_error_sending_data_to_server));
        }
    }

    private NetworkCommandResponseInterface mRegisterCommandResponseHandler = new NetworkCommandResponseInterface() {

        @Override
        public void onNetworkCommandCompletedExecution(int commandStatus, Object... responseParamsIfAny) {

            // Status 1: success
            if (commandStatus == 1) {
                // Do a login call
                String pass = mRegisteredPass;
                // The values sent with the registration request are used, so edits made during the
                // request are ignored. The full phone number is used as the username.
                String phone = mRegisteredPhone;
                // Customer holds the credentials before the login call is made. Statuses other
                // than 1 do nothing in this handler.
                Customer.setUserName(phone);
                Customer.setPassword(pass);
                UbiAnalytics.getInstance().trackUserRegistration();
                new LoginNetworkCommand().execute(StartupRegisterActivity.this, mLoginCommandResponseHandler, phone, pass);

            }
        }
    };


    private NetworkCommandResponseInterface mLoginCommandResponseHandler = new NetworkCommandResponseInterface() {

        @Override
        public void onNetworkCommandCompletedExecution(int commandStatus, Object... responseParamsIfAny) {
            // Status 0: failure, status 1: success
            if (commandStatus == 0) {
                // On failure the first response parameter is taken as the message. If it is the
                // no-connection text, the dialog gets the no-connection title; otherwise it gets
                // the generic error title.
                String errorMessage = (String) responseParamsIfAny[0];
                if (errorMessage.equals(getResources().getString(R.string.err_no_connection))) {
                    DialogUtils.showMessageDialog(StartupRegisterActivity.this, getResources().getString(R.string.err_no_connection_title),
                            errorMessage);
                } else {
                    DialogUtils.showMessageDialog(StartupRegisterActivity.this, getResources().getString(R.string.error),
                            errorMessage);
                }
            } else if (commandStatus == 1) {
                UbiAnalytics.getInstance().trackUserLogin();
                Intent menuIntent = new Intent(StartupRegisterActivity.this,
                        CustomerSummary.class);
                menuIntent.putExtra("menu_on", true);
                startActivity(menuIntent);
                // The result is set before finish so a caller waiting for a result receives
                // RESULT_OK.
                setResult(Activity.RESULT_OK);

                finish();
            }
        }
    };


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Way to track the done pressed on keyboard
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // "Done" on the email field's keyboard works the same as tapping Register.
            registerButtonClickAction();

        }
        // Returning false leaves the keyboard's default Done handling in place.
        return false;
    }

    /**
     * Fills the empty fields of the register screen with the default account details.
     */
    private void displayDefaultValues() {

        // Get the default account details
        new GetDefaultAccountDetailsNetworkCommand().execute(this, new NetworkCommandResponseInterface() {

            @Override
            public void onNetworkCommandCompletedExecution(int commandStatus, Object... responseParamsIfAny) {
                // The first response parameter is cast to DefaultAccount without checking the
                // status. Each field is filled only while it is still empty, so text typed during
                // the fetch is kept.
                DefaultAccount defaultAccount = (DefaultAccount) responseParamsIfAny[0];
                // Update the empty TextFields with the retrieved values
                if (mPhoneET.getText().toString().equalsIgnoreCase(""))
                    mPhoneET.setText(defaultAccount.getPhoneNumber().getNumber());

                // Position 0 is taken as "no code chosen". "+" is put before the account's code,
                // so "1" becomes "+1", and that entry's index is selected.
                if (mCountryCodesSP.getSelectedItemPosition() == 0) {
                    String countryCode = "+" + defaultAccount.getPhoneNumber().getCountryCode();
                    if (countryCode != null && !countryCode.equalsIgnoreCase(""))
                        mCountryCodesSP.setSelection(mSpinnerUtil.getIndexOfCountryCode(countryCode));
                }
                if (mEmailET.getText().toString().equalsIgnoreCase(""))
                    mEmailET.setText(defaultAccount.getEmailAddress());

                if (mFullNameET.getText().toString().equalsIgnoreCase(""))
                    mFullNameET.setText(defaultAccount.getFirstName());


            }
        }, null);

    }
}
