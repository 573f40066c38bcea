/*
 * Shows the logged-in customer's profile and lets them edit their name, email, phone number and
 * preferred service level, change their password, verify their phone and link or unlink a Facebook
 * login. Three screen states are made by toggling view visibility in switchToViewMode,
 * switchToEditMode and switchToPasswordEditMode, and mEditingPassword tells the shared save button
 * which request to send. Each server call runs in an inner AsyncTask whose doInBackground calls
 * one of the ...ASync helpers and whose onPostExecute updates the views or shows a dialog, reading
 * shared state from Customer and OAuthUtils. onResume reloads the customer details each time, and
 * refreshUI sends a customer who is not logged in to the login screen, whose result
 * onActivityResult handles. Facebook linking chains the SDK login, onActivityResult, a Graph
 * request for the email and DoLinkWithFacebookTask.
 */
package com.mellabex.library.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.ServiceLevelData;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.OAuthUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.utils.Validation;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.SimpleSpinnerAdapter;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer data is not kept here; every refresh reads it again from the static Customer store.
 * For that reason each path that changes server data downloads the details again before any view
 * is redrawn.
 */
public class CustomerProfile extends UbiActivity {

    /**
     * Request code for the login/register screen. onActivityResult treats every other request code
     * as the result of the Facebook login started by initFacebookSDK.
     */
    private final int ACTIVITY_LOGIN_REGISTER = 1;
    private UbiColouredTextView mFirst, mLast, mPhone, mEmail, mServiceLevel;
    private UbiEditText mFirstEdit, mLastEdit, mPhoneEdit, mEmailEdit, mCurrentPass, mNewPass;
    private UbiStandardButton mCancel;
    private UbiActionButton mEdit, mEditSave, mEditPass, mVerify;
    private UbiTextView mVerified, mPassword, mFacebookSeparator;
    /**
     * Chooses what the shared save button does: true sends DoEditPasswordTask, false validates the
     * fields and sends DoEditProfileTask. Only the three mode-switch methods set it.
     */
    private boolean mEditingPassword = false;
    /**
     * Set when the screen is started with the edit_profile extra. Together with mForValidation it
     * makes a successful profile save return RESULT_OK and finish, instead of going back to view
     * mode.
     */
    private boolean mResulting = false;
    private LinearLayout mVerifyLL, mFacebookLink;
    private RelativeLayout mFacebookRow;
    /**
     * Set by the edit_profile_for_validation extra and handled like mResulting when a save
     * succeeds.
     */
    private boolean mForValidation;
    /**
     * The email of the Facebook login being linked. It is not handed over in OAuthUtils, whose
     * value the resume refresh clears meanwhile.
     */
    private String mFacebookEmail = "";
    /**
     * Progress dialog shared by the Facebook link and unlink flows. The link and unlink tasks and
     * the two-argument showMessage dismiss it, while the profile and password tasks each use their
     * own dialog.
     */
    private MyProgressDialog myProgressDialog;
    /**
     * Bound to this activity, it supplies DoSendValidationCodeTask, which runs both on start for
     * an unverified phone and from the verify button.
     */
    private final Validation mValidation = new Validation(this);
    /**
     * One entry per service level as {id, display name, description}. Only the name at index 1
     * reaches the spinner, and a spinner position maps to the id as position + 1.
     * GetServiceLevelsTask fills it once per creation of the activity.
     */
    private List<String[]> mServiceLevelsInfo = new ArrayList<String[]>();
    /**
     * Shown only in edit mode, in place of the read-only service level name.
     */
    private Spinner mServiceSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(0);
        setContentView(R.layout.cu_customer_profile);

        setActionBarTitle(getResources().getString(R.string.pr_subtitle));

        Bundle extras = getIntent().getExtras();
        // Views must be bound before refreshVerify or any mode switch touches them.
        initUI();
        refreshVerify();

        // With no extras, or with neither flag set, the screen opens in view mode. edit_profile
        // opens straight into editing. edit_profile_for_validation also edits and moves focus to
        // the phone field after 200 ms. Either flag makes a successful save finish with RESULT_OK.
        if (extras != null) {
            if (extras.getBoolean("edit_profile")) {
                switchToEditMode();
                mResulting = true;
            } else if (extras.getBoolean("edit_profile_for_validation")) {
                switchToEditMode();
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        mPhoneEdit.requestFocus();
                    }
                };
                h.postDelayed(r, 200);
                mForValidation = true;
            } else {
                switchToViewMode();
            }
        } else
            switchToViewMode();

        // Loads the list for the edit-mode spinner. It falls back to three built-in levels when
        // the request or the parsing fails.
        AsyncTaskExecutor.execute(new GetServiceLevelsTask(), new Void[]{});

        //Check Phone Number has been validated, if not send out the SMS
        if (!(Customer.isPhoneNumberVerified()))
            AsyncTaskExecutor.execute(mValidation.new DoSendValidationCodeTask(), new String[]{""});
    }

    /**
     * Runs each time the screen comes to the foreground, including after the login screen or the
     * Facebook login closes, so the shown details follow the server.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Update the details of the user, if connectivity is there
        AsyncTaskExecutor.execute(new UpdateCustomerDetailsTask(), new Void[]{});

        // send analytics data
        UbiAnalytics.getInstance().trackScreen("Customer Profile");
    }

    /**
     * RESULT_OK from the login screen reloads the profile, and cancelling it closes this screen.
     * Any other request code is taken as the Facebook login result. For a successful Facebook
     * login a progress dialog is shown, and it stays up until DoLinkWithFacebookTask finishes or
     * an error dialog from the two-argument showMessage dismisses it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_LOGIN_REGISTER && resultCode == Activity.RESULT_OK) {
            // Logged in, so update the profile and rebuild the information
            AsyncTaskExecutor.execute(new UpdateCustomerDetailsTask(), new Void[]{});

        } else if (requestCode == ACTIVITY_LOGIN_REGISTER && resultCode == Activity.RESULT_CANCELED) {
            // The login screen is opened only because no customer was logged in, so cancelling it
            // closes this screen as well.
            finish();
        } else {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    myProgressDialog = new MyProgressDialog(this);
                    myProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
                    myProgressDialog.showMessage(PlaceHolderString.getString(getResources(), R.string.pdg_facebook_link_format));
                } catch (Exception e) {
                    Logger.LOG("UbiC/CustomerProfile", "linkFacebookAccount(): " + e.toString());
                }
            }

            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
            }

            // The SDK's own result handler stores the access token the Facebook login returned
            CallbackManager.Factory.create().onActivityResult(requestCode, resultCode, data);
            // Called whatever the result code was. A null user object in the Graph callback shows
            // the Facebook error dialog.
            saveFacebookUserDetails();
        }
    }

    /**
     * Restores the read-only layout: it reloads the text views from Customer, redraws the
     * verification state, and hides every edit and password field. The edit fields are hidden but
     * keep their text, which DoEditProfileTask and DoEditPasswordTask read after this has run.
     * mEdit becoming visible is what onBackPressed uses to detect view mode.
     */
    private void switchToViewMode() {
        refreshData();
        refreshVerify();

        mEditingPassword = false;

        mEditSave.setVisibility(View.GONE);
        mCancel.setVisibility(View.GONE);
        mEdit.setVisibility(View.VISIBLE);
        mEditPass.setVisibility(View.GONE);
        mEmailEdit.setVisibility(View.GONE);
        mFirstEdit.setVisibility(View.GONE);
        mLastEdit.setVisibility(View.GONE);
        mPhoneEdit.setVisibility(View.GONE);
        mPassword.setVisibility(View.GONE);
        mCurrentPass.setVisibility(View.GONE);
        mNewPass.setVisibility(View.GONE);
        mEmail.setVisibility(View.VISIBLE);
        mFirst.setVisibility(View.VISIBLE);
        mLast.setVisibility(View.VISIBLE);
        mPhone.setVisibility(View.VISIBLE);
        mVerifyLL.setVisibility(View.VISIBLE);

        // With Facebook connect enabled, a linked or Facebook-logged-in customer sees the Facebook
        // row and separator, and others see the link prompt. With it disabled, the prompt and the
        // separator are hidden.
        if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isFacebookConnectEnabled()) {


            //Is the user linked or are they logged in with Facebook
            if (OAuthUtils.isFacebookLoggedIn() || OAuthUtils.isFacebookLinked()) {
                mFacebookRow.setVisibility(View.VISIBLE);
                mFacebookSeparator.setVisibility(View.VISIBLE);
            } else {
                mFacebookLink.setVisibility(View.VISIBLE);
                mFacebookSeparator.setVisibility(View.GONE);
            }

        } else {
            mFacebookLink.setVisibility(View.GONE);
            mFacebookSeparator.setVisibility(View.GONE);
        }

        mServiceLevel.setVisibility(View.VISIBLE);
        mServiceSpinner.setVisibility(View.GONE);
    }

    /**
     * Swaps the text views for edit fields pre-filled from Customer, hides the verification and
     * Facebook sections, empties both password fields and shows the service level spinner.
     * mEditingPassword is reset, so the save button sends a profile edit.
     */
    public void switchToEditMode() {
        mEditingPassword = false;

        mEditSave.setVisibility(View.VISIBLE);
        mCancel.setVisibility(View.VISIBLE);
        mEdit.setVisibility(View.GONE);
        mEditPass.setVisibility(View.VISIBLE);
        mEmailEdit.setVisibility(View.VISIBLE);
        mEmailEdit.setText(Customer.getEmail());
        mFirstEdit.setVisibility(View.VISIBLE);
        mFirstEdit.setText(Customer.getFirstName());
        mLastEdit.setVisibility(View.VISIBLE);
        mLastEdit.setText(Customer.getLastName());
        mPhoneEdit.setVisibility(View.VISIBLE);
        mPhoneEdit.setText(Customer.getFormattedPhoneNumber());
        mPassword.setVisibility(View.GONE);
        mCurrentPass.setVisibility(View.GONE);
        mNewPass.setVisibility(View.GONE);
        mCurrentPass.setText("");
        mNewPass.setText("");
        mEmail.setVisibility(View.GONE);
        mFirst.setVisibility(View.GONE);
        mLast.setVisibility(View.GONE);
        mPhone.setVisibility(View.GONE);
        mVerified.setVisibility(View.GONE);
        mVerify.setVisibility(View.GONE);
        mVerifyLL.setVisibility(View.GONE);
        mFacebookLink.setVisibility(View.GONE);
        mFacebookRow.setVisibility(View.GONE);

        // A customer logged in through Facebook, with Facebook connect enabled, keeps the email
        // read-only and gets no password change button. The save handler matches this by skipping
        // the email checks when OAuthUtils reports a Facebook login.
        if (OAuthUtils.isFacebookLoggedIn() && DynamicApplicationConfiguration.getInstance().getAppConfigParams().isFacebookConnectEnabled()) {
            mEditPass.setVisibility(View.GONE);
            mEmailEdit.setVisibility(View.GONE);
            mEmail.setVisibility(View.VISIBLE);
            mFacebookSeparator.setVisibility(View.VISIBLE);
        } else
            mFacebookSeparator.setVisibility(View.GONE);

        mServiceLevel.setVisibility(View.GONE);
        mServiceSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the read-only details visible and adds the two password fields, which are emptied each
     * time. mEditingPassword makes the save button send DoEditPasswordTask. The verify button
     * stays hidden while mVerified is shown, so phone verification cannot start from this state.
     */
    public void switchToPasswordEditMode() {
        mEditingPassword = true;

        mEditSave.setVisibility(View.VISIBLE);
        mCancel.setVisibility(View.VISIBLE);
        mEdit.setVisibility(View.GONE);
        mEditPass.setVisibility(View.GONE);
        mEmailEdit.setVisibility(View.GONE);
        mFirstEdit.setVisibility(View.GONE);
        mLastEdit.setVisibility(View.GONE);
        mPhoneEdit.setVisibility(View.GONE);
        mPassword.setVisibility(View.VISIBLE);
        mCurrentPass.setVisibility(View.VISIBLE);
        mNewPass.setVisibility(View.VISIBLE);
        mCurrentPass.setText("");
        mNewPass.setText("");
        mEmail.setVisibility(View.VISIBLE);
        mFirst.setVisibility(View.VISIBLE);
        mLast.setVisibility(View.VISIBLE);
        mPhone.setVisibility(View.VISIBLE);
        mVerified.setVisibility(View.VISIBLE);
        mVerify.setVisibility(View.GONE);
        mVerifyLL.setVisibility(View.VISIBLE);
        mFacebookLink.setVisibility(View.GONE);
        mFacebookRow.setVisibility(View.GONE);
        mFacebookSeparator.setVisibility(View.GONE);
        mServiceLevel.setVisibility(View.VISIBLE);
        mServiceSpinner.setVisibility(View.GONE);
    }

    /**
     * Binds every view reference and installs the button listeners, so it must run before any mode
     * switch or refresh method. It ends with refreshFacebook, which also wires the link and unlink
     * click handlers.
     */
    private void initUI() {
        // TextViews
        mEmail = (UbiColouredTextView) findViewById(R.id.txtEmail);
        mPhone = (UbiColouredTextView) findViewById(R.id.txtPhone);
        mFirst = (UbiColouredTextView) findViewById(R.id.txtFname);
        mLast = (UbiColouredTextView) findViewById(R.id.txtLname);
        mServiceLevel = (UbiColouredTextView) findViewById(R.id.serviceLevelName);

        // Buttons
        mVerify = (UbiActionButton) findViewById(R.id.verify);
        mEdit = (UbiActionButton) findViewById(R.id.editButton);
        mEditSave = (UbiActionButton) findViewById(R.id.saveEdit);
        mEditPass = (UbiActionButton) findViewById(R.id.editPassword);
        mCancel = (UbiStandardButton) findViewById(R.id.cancelEdit);

        mVerified = (UbiTextView) findViewById(R.id.phoneVerified);
        mPassword = (UbiTextView) findViewById(R.id.password);
        mFacebookSeparator = (UbiTextView) findViewById(R.id.facebookSeparator);
        mServiceSpinner = (Spinner) findViewById(R.id.serviceLevelOptions);

        // EditTexts
        mEmailEdit = (UbiEditText) findViewById(R.id.emailEdit);
        mFirstEdit = (UbiEditText) findViewById(R.id.firstEdit);
        mLastEdit = (UbiEditText) findViewById(R.id.lastEdit);
        mPhoneEdit = (UbiEditText) findViewById(R.id.phoneEdit);
        mCurrentPass = (UbiEditText) findViewById(R.id.currentPass);
        mNewPass = (UbiEditText) findViewById(R.id.newPass);

        mVerifyLL = (LinearLayout) findViewById(R.id.verifyLL);
        mFacebookLink = (LinearLayout) findViewById(R.id.facebookLinkLL);
        mFacebookRow = (RelativeLayout) findViewById(R.id.facebookRL);

        // Both password fields mask their input with a PasswordTransformationMethod and keep the
        // default typeface.
        mCurrentPass.setTypeface(Typeface.DEFAULT);
        mCurrentPass.setTransformationMethod(new PasswordTransformationMethod());
        mNewPass.setTypeface(Typeface.DEFAULT);
        mNewPass.setTransformationMethod(new PasswordTransformationMethod());

        // function to switch to changing the users password
        mEditPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToPasswordEditMode();
            }
        });

        // function to cancel editing
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToViewMode();
            }
        });

        // Verify the users phone number
        mVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request the validation code
                AsyncTaskExecutor.execute(mValidation.new DoSendValidationCodeTask(), new String[]{""});
            }
        });

        // Save email, password and phone number edits
        // EDITING
        mEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In password mode only the new password's length is checked here. Empty fields
                // are caught in editPasswordASync, which returns a 403 response so the screen
                // stays in password mode.
                if (mEditingPassword) {
                    hideKeyboard();

                    // change the password over the web
                    if (CommonUtils.isPasswordLengthAlrightFor(mNewPass.getText().toString().trim())) {
                        AsyncTaskExecutor.execute(new DoEditPasswordTask(), (Void[]) null);
                    } else {
                        showMessage(getString(R.string.error), PlaceHolderString.getString(getResources(), R.string.err_password_too_short_format));
                    }
                } else {
                    // Checks run in this order: all required fields filled, then the email format
                    // unless the customer logged in through Facebook, then the phone format. The
                    // first failure shows a message and returns before any request is sent.
                    if (OAuthUtils.isFacebookLoggedIn()) {
                        // check that all fields are entered
                        if (mFirstEdit.getText().toString().trim().equals("") || mLastEdit.getText().toString().trim().equals("") || mPhoneEdit.getText().toString().trim().equals("")) {
                            showMessage(getString(R.string.error), getString(R.string.errAllFieldsReq));
                            return;
                        }

                    } else {
                        // check that all fields are entered
                        if (mEmailEdit.getText().toString().trim().equals("") || mFirstEdit.getText().toString().trim().equals("") || mLastEdit.getText().toString().trim().equals("") || mPhoneEdit.getText().toString().trim().equals("")) {
                            showMessage(getString(R.string.error), getString(R.string.errAllFieldsReq));
                            return;
                        }

                        // email verification
                        if (!(Customer.checkEmail(mEmailEdit.getText().toString().trim()))) {
                            showMessage(getString(R.string.error), getString(R.string.errInvalidEmail));
                            return;
                        }
                    }

                    // phone verification
                    if (!(Customer.checkPhoneNumber(mPhoneEdit.getText().toString().trim()))) {
                        showMessage(getString(R.string.error), getString(R.string.errInvalidPhone));
                        return;
                    }

                    // hide the keyboard
                    hideKeyboard();

                    // save changes
                    AsyncTaskExecutor.execute(new DoEditProfileTask(), (Void[]) null);

                    // View mode comes back at once, before the save finishes. The hidden edit
                    // fields keep their text for DoEditProfileTask.onPostExecute, which later
                    // finishes the screen or shows the error.
                    switchToViewMode();
                }
            }
        });

        // function to switch to the customer editing view
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToEditMode();
            }
        });

        // Draws the Facebook section once at start, so its click handlers exist before the first
        // refreshUI.
        refreshFacebook();

        final LinearLayout mServiceLevelCard = (LinearLayout) findViewById(R.id.cu_preferred_service_ll);

        // The preferred service card is always hidden
        mServiceLevelCard.setVisibility(View.GONE);
    }

    /**
     * This dialog and the others below that go through the two-argument showMessage first dismiss
     * myProgressDialog, so they also end a Facebook link or unlink progress dialog.
     */
    private void showFacebookErrorDialog() {
        showMessage(getResources().getString(R.string.lr_facebook_error_title), getResources().getString(R.string.lr_facebook_error_message));
    }

    /**
     * Uses the three-argument showMessage with toLoginRegister true, so confirming logs the
     * customer out and opens the login screen. It does not dismiss myProgressDialog.
     */
    private void showAuthenticationErrorDialog() {
        showMessage(getResources().getString(R.string.err_authentication_title), getResources().getString(R.string.err_authentication), true);
    }

    private void showubiCabsErrorDialog() {
        showMessage(getResources().getString(R.string.lr_oauthserver_error_title), getResources().getString(R.string.lr_oauthserver_error_message));
    }

    /**
     * Shown when the link request is answered with 403.
     */
    private void showubiCabsEmailErrorDialog() {
        showMessage(getResources().getString(R.string.pr_oauthserver_error_email_title), getResources().getString(R.string.pr_oauthserver_error_email_message));
    }

    private void showInternetErrorDialog() {
        showMessage(getResources().getString(R.string.err_no_connection_title), getResources().getString(R.string.err_no_connection));
    }

    /**
     * Posts the email taken from the Graph response, with Facebook as the provider, using the
     * stored token. It runs on a background thread from DoLinkWithFacebookTask. On 200 or 201 the
     * customer details are reloaded before returning, so refreshUI in onPostExecute shows the new
     * link. Other status codes are returned unchanged for the caller to choose the dialog, and
     * exceptions propagate to the task.
     */
    private MyHttpResponse linkWithFacebookASync() throws Exception {
        JSONObject jObj = new JSONObject();
        jObj.put("email", mFacebookEmail);
        jObj.put("authProviderName", "Facebook");

        String content = jObj.toString();

        MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithToken("https://api.ridebooking.example/userauth/link", content);
        // As for unlinking, the details are downloaded again, so the linked email shown comes from
        // the server.
        if (result.getStatusCode() == 200 || result.getStatusCode() == 201)
            Customer.downloadCustomerDetailsFromServer();

        return result;
    }

    /**
     * Asks for confirmation first. Only the confirm button starts DoUnLinkWithFacebookTask;
     * cancelling does nothing.
     */
    private void unlinkFacebook() {
        DialogUtils.showTwoButtonDialog(this, getResources().getString(R.string.pr_unlink_title), PlaceHolderString.getString(getResources(), R.string.pr_unlink_message_format), new DialogResponseHandlerInterface() {
            @Override
            public void onConfirmationSelection(Object arg) {
                AsyncTaskExecutor.execute(new DoUnLinkWithFacebookTask(), new Void[]{});
            }

            @Override
            public void onCancellationSelection() {

            }
        });
    }

    /**
     * Sends the Facebook email currently stored in OAuthUtils twice: URL-encoded as UTF-8 in the
     * query string, and in the JSON body. String.valueOf turns a null email into the text null
     * rather than throwing. On 200 or 201 the details are downloaded again, as in
     * linkWithFacebookASync.
     */
    private MyHttpResponse unlinkWithFacebookASync() throws Exception {
        JSONObject jObj = new JSONObject();
        jObj.put("email", OAuthUtils.getFacebookEmail());
        jObj.put("authProviderName", "Facebook");

        String content = jObj.toString();

        MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithToken("https://api.ridebooking.example/userauth/unlink?email=" + URLEncoder.encode(String.valueOf(OAuthUtils.getFacebookEmail()), "UTF-8") + "&providerName=Facebook", content);
        if (result.getStatusCode() == 200 || result.getStatusCode() == 201)
            Customer.downloadCustomerDetailsFromServer();
        return result;
    }

    /**
     * The window token of mEmailEdit identifies this activity's window, and the soft keyboard is
     * hidden from that window.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEmailEdit.getWindowToken(), 0);
    }

    /**
     * Refresh the UI after performing an operation
     *
     * @param status 0 = success, 401 = authentication error
     */
    private void refreshUI(int status) {
        // A customer who is not logged in is sent to the login screen for a result, whatever the
        // status. onActivityResult then reloads the profile on success or closes this screen on
        // cancel.
        if (!Customer.isLoggedIn()) {
            // User has not completed the signup process, kick them back over
            Intent intent = new Intent(this, LoginRegisterV2Activity.class);
            startActivityForResult(intent, ACTIVITY_LOGIN_REGISTER);
        } else {
            // Statuses other than 401 fill the text views from Customer, so a failed download
            // still shows the details already stored.
            if (status == 401) {
                showAuthenticationErrorDialog();
            } else {
                // Put in their name
                mFirst.setText(Customer.getFirstName());
                mLast.setText(Customer.getLastName());
                mPhone.setText(Customer.getFormattedPhoneNumber());
                mEmail.setText(Customer.getEmail());
                mServiceLevel.setText(Customer.getServiceLevelName());

                refreshFacebook();
            }
        }
    }

    /**
     * Draws the Facebook section from OAuthUtils and the app configuration. A linked account shows
     * its Facebook email with an unlink button, but a customer logged in through Facebook gets no
     * unlink button. An unlinked account shows the link prompt, whose click starts the SDK login.
     * With Facebook connect disabled, only the link prompt is hidden here.
     */
    private void refreshFacebook() {
        if (!DynamicApplicationConfiguration.getInstance().getAppConfigParams().isFacebookConnectEnabled()) {
            mFacebookLink.setVisibility(View.GONE);
        } else {
            if (OAuthUtils.isFacebookLoggedIn() || OAuthUtils.isFacebookLinked()) {
                mFacebookLink.setVisibility(View.GONE);
                mFacebookRow.setVisibility(View.VISIBLE);
                mFacebookSeparator.setVisibility(View.VISIBLE);

                UbiTextView facebookId = (UbiTextView) findViewById(R.id.txtFacebook);
                // The email shown comes from OAuthUtils, not from mFacebookEmail.
                facebookId.setText(OAuthUtils.getFacebookEmail());
                UbiStandardButton unlink = (UbiStandardButton) findViewById(R.id.unlinkFacebook);
                if (!OAuthUtils.isFacebookLoggedIn()) {
                    unlink.setVisibility(View.VISIBLE);
                    // setOnClickListener replaces any earlier listener, so repeated refreshes do
                    // not stack handlers.
                    unlink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unlinkFacebook();
                        }
                    });
                } else {
                    unlink.setVisibility(View.GONE);
                }
            } else {
                mFacebookLink.setVisibility(View.VISIBLE);
                mFacebookLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        initFacebookSDK();
                    }
                });
                mFacebookRow.setVisibility(View.GONE);
                mFacebookSeparator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * mVerified is always made visible here. The verify button appears only while the phone number
     * is unverified. switchToEditMode hides the label again after onCreate has called this.
     */
    public void refreshVerify() {
        mVerified.setVisibility(View.VISIBLE);

        if (Customer.isPhoneNumberVerified()) {
            mVerified.setText(getResources().getString(R.string.pr_verified));
            mVerified.setTextColor(getResources().getColor(R.color.green));
            mVerify.setVisibility(View.GONE);
        } else {
            mVerified.setText(getResources().getString(R.string.pr_notverified));
            mVerified.setTextColor(getResources().getColor(R.color.red));
            mVerify.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refresh the contact details
     */
    public void refreshData() {
        // Reads only the values already stored in Customer; nothing is downloaded here.
        mEmail.setText(Customer.getEmail());
        mPhone.setText(Customer.getFormattedPhoneNumber());
        mFirst.setText(Customer.getFirstName());
        mLast.setText(Customer.getLastName());
        mServiceLevel.setText(Customer.getServiceLevelName());
    }

    /**
     * Function to show an error message, dismissing any progress dialog first
     *
     * @param title   - the dialog title
     * @param message - the dialog message
     */
    private void showMessage(final String title, final String message) {
        if (myProgressDialog != null)
            myProgressDialog.dismiss();

        showMessage(title, message, false);
    }

    /**
     * Function to show an error message. Allows to take user to log in if needed
     *
     * @param title           - the dialog title
     * @param message         - the dialog message
     * @param toLoginRegister - true if you want to log the user out and take them to the log in page
     */
    private void showMessage(final String title, final String message, final boolean toLoginRegister) {

        DialogUtils.showMessageDialog(CustomerProfile.this, title, message, new DialogResponseHandlerInterface() {
            @Override
            public void onConfirmationSelection(Object arg) {
                // The login screen is opened with ACTIVITY_LOGIN_REGISTER, so onActivityResult
                // reloads the profile or closes this screen depending on how it ends.
                if (toLoginRegister) {
                    Customer.logout();


                    Intent intent = new Intent(CustomerProfile.this, LoginRegisterV2Activity.class);
                    startActivityForResult(intent, ACTIVITY_LOGIN_REGISTER);
                }
            }

            @Override
            public void onCancellationSelection() {

            }
        });
    }

    /**
     * Sends the edited fields for the current customer id, with the spinner position plus one as
     * defaultServiceLevel: position 0 gives 1 and position 2 gives 3. Success is marked only for
     * HTTP 200. With an empty user name or no login, no request is sent and a failed response
     * carrying the general error message is returned.
     */
    private MyHttpResponse editProfileASync() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, IOException, JSONException {

        MyHttpResponse response;

        if (!Customer.getUserName().equals("") && Customer.isLoggedIn()) {
            JSONObject jObj = new JSONObject();
            jObj.put("customerId", Customer.getCustomerId());
            jObj.put("email", mEmailEdit.getText().toString().trim());
            jObj.put("firstName", mFirstEdit.getText().toString().trim());
            jObj.put("lastName", mLastEdit.getText().toString().trim());
            jObj.put("phoneNumber", mPhoneEdit.getText().toString().trim());
            jObj.put("defaultServiceLevel", mServiceSpinner.getSelectedItemPosition() + 1);

            String content = jObj.toString();

            response = HTTPUtils.doHTTPPutRequest("https://api.ridebooking.example/customers/" + Customer.getCustomerId(), content);
            response.setSuccess(response.getStatusCode() == HttpURLConnection.HTTP_OK);
        } else
            response = new MyHttpResponse(false, getResources().getString(R.string.pr_error_profile_change_general));

        return response;
    }

    /**
     * Empty current or new passwords give a 403 response with the password data message and no
     * request, which keeps the screen in password mode. Otherwise the user name and both passwords
     * are posted with the stored token. The response content is replaced by its text field when
     * present, or by the generic password error. Content that is not JSON throws a JSONException,
     * which DoEditPasswordTask turns into a null result.
     */
    private MyHttpResponse editPasswordASync() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, IOException, JSONException {

        MyHttpResponse result;

        if (mCurrentPass.getText().toString().trim().equals("") || mNewPass.getText().toString().trim().equals(""))
            return new MyHttpResponse(HttpURLConnection.HTTP_FORBIDDEN, getResources().getString(R.string.pr_error_password_data));

        JSONObject jObj = new JSONObject();
        jObj.put("userName", Customer.getUserName());
        jObj.put("oldPassword", mCurrentPass.getText().toString().trim());
        jObj.put("newPassword", mNewPass.getText().toString().trim());

        String content = jObj.toString();

        result = HTTPUtils.doHTTPPostRequestWithToken("https://api.ridebooking.example/auth/changePassword/", content);

        if (result != null && !result.getContent().trim().equals("")) {
            JSONObject jsonData = new JSONObject(result.getContent());
            if (jsonData.has("text"))
                result.setContent(jsonData.getString("text").trim());
            else
                result.setContent(getResources().getString(R.string.pr_error_password_change));
        } else
            result.setContent(getResources().getString(R.string.pr_error_password_change));

        return result;
    }

    /**
     * Initialises the SDK before each link attempt and starts a login that asks only for
     * public_profile. The login result comes back through onActivityResult.
     */
    private void initFacebookSDK() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    /**
     * Reads the Facebook user's email with the access token the login returned, then links that
     * email to the account.
     */
    private void saveFacebookUserDetails() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object == null) {
                    showFacebookErrorDialog();
                    return;
                }
                // The email is stored in the field before the task starts, because
                // DoLinkWithFacebookTask takes no parameter and linkWithFacebookASync reads
                // mFacebookEmail.
                mFacebookEmail = object.optString("email");
                AsyncTaskExecutor.execute(new DoLinkWithFacebookTask(), new Void[]{});
            }
        });
        // Only the email field is requested from the Graph me endpoint.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * mEdit is visible only in view mode. Back from edit or password mode therefore returns to
     * view mode, and only Back in view mode leaves the screen. The next edit mode refills the
     * fields from Customer.
     */
    @Override
    public void onBackPressed() {
        if (mEdit.getVisibility() != View.VISIBLE)
            switchToViewMode();
        else
            super.onBackPressed();
    }

    /**
     * Function to perform the server operation of changing the users profile
     * <p/>
     * Shows progress dialog, and then will perform the change. If successful
     * it will run downloadCustomerDetailsFromServer() again to ensure that
     * the user details are updated. Also will fill the data back in which
     * will reset the UI back to main viewing
     */
    private class DoEditProfileTask extends AsyncTask<Void, Void, MyHttpResponse> {

        MyProgressDialog dialogAsync = null;

        @Override
        protected void onPreExecute() {
            dialogAsync = new MyProgressDialog(CustomerProfile.this);
            dialogAsync.showTitle(getResources().getString(R.string.waitWhileProcessing));
            dialogAsync.showMessage(getResources().getString(R.string.pdg_edit_profile));
        }

        @Override
        protected MyHttpResponse doInBackground(Void... params) {
            // Starts as a failure carrying the general error message, so any exception caught
            // below yields a failed result.
            MyHttpResponse success = new MyHttpResponse(false, getResources().getString(R.string.pr_error_profile_change_general));
            try {
                // do the process of editing the users profile
                success = editProfileASync();
            }
            // Submitting details
            catch (InvalidKeyException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
                Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
            } catch (NoSuchAlgorithmException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
                Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
            } catch (NoSuchPaddingException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
                Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
            } catch (InvalidAlgorithmParameterException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
                Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
            } catch (IllegalBlockSizeException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
                Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
            } catch (BadPaddingException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
                Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
            }
            // Receiving a request
            catch (IOException e) {
                Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
            } catch (JSONException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
                Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
            } catch (Exception e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
                Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
            }

            // Reloads the customer details while still in the background, so switchToViewMode in
            // onPostExecute shows the saved values.
            if (success.isSuccess()) { //change was successful
                Customer.downloadCustomerDetailsFromServer();
            }

            return success;
        }

        @Override
        protected void onPostExecute(MyHttpResponse result) {
            // The user name becomes the new email, or the phone number when the email field is
            // empty.
            if (result.isSuccess()) {
                // And then need to assign back to the local number
                Customer.setUserName(mEmailEdit.getText().toString().trim());
                if (Customer.getUserName().equals(""))
                    Customer.setUserName(mPhoneEdit.getText().toString().trim());

                // Started with edit_profile or edit_profile_for_validation: report RESULT_OK to
                // the caller and close.
                if (mResulting || mForValidation) { //Was started for a result
                    setResult(Activity.RESULT_OK);
                    finish();
                } else // Otherwise just flip back over to view mode
                    switchToViewMode();

                dialogAsync.dismiss();
            } else {
                dialogAsync.dismiss();
                String reason = getResources().getString(R.string.pr_error_profile_change_general);

                // When the failure content is JSON with a text field, that text replaces the
                // general reason; otherwise the general reason stays. For example, content
                // {"text":"Email in use"} shows the profile change error followed by Email in use.
                try {
                    JSONObject jO = new JSONObject(result.getContent());
                    if (jO.has("text"))
                        reason = jO.getString("text");
                } catch (Exception e) {
                    Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask: server response not in expected format");
                }

                showMessage(getResources().getString(R.string.error), getResources().getString(R.string.pr_error_profile_change) + " " + reason);
            }
        }

    }

    /*
     * Function to perform the server operation of changing the users password
     */
    private class DoEditPasswordTask extends AsyncTask<Void, Void, MyHttpResponse> {
        MyProgressDialog dialogAsync = null;

        @Override
        protected void onPreExecute() {
            dialogAsync = new MyProgressDialog(CustomerProfile.this);
            dialogAsync.showTitle(getResources().getString(R.string.waitWhileProcessing));
            dialogAsync.showMessage(getResources().getString(R.string.pdg_edit_password));
        }

        @Override
        protected MyHttpResponse doInBackground(Void... params) {
            // Stays null when any exception is caught.
            MyHttpResponse success = null;
            try {
                success = editPasswordASync();
            }
            // Submitting details
            catch (InvalidKeyException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
                Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
            } catch (NoSuchAlgorithmException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
                Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
            } catch (NoSuchPaddingException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
                Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
            } catch (InvalidAlgorithmParameterException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
                Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
            } catch (IllegalBlockSizeException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
                Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
            } catch (BadPaddingException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
                Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
            }
            // Receiving a request
            catch (IOException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
                Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
            } catch (JSONException e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
                Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
            } catch (Exception e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
                Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
            }

            return success;
        }

        @Override
        protected void onPostExecute(MyHttpResponse result) {
            // The request failed with an exception, so there is no response to read
            if (result == null) {
                dialogAsync.dismiss();
                showMessage(getResources().getString(R.string.error), getResources().getString(R.string.pr_error_password_change));
                return;
            }

            // Only 201 counts as success. A 403, which editPasswordASync also uses for empty
            // fields, keeps password mode open so the customer can retry, and any other status
            // returns to view mode. Both failure paths show the content that editPasswordASync put
            // into the response.
            if (result.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
                // Returned to the view mode
                switchToViewMode();

                //set this so that we can auto login next time with the new password
                Customer.setPassword(mNewPass.getText().toString().trim());

                dialogAsync.dismiss();
                //Tell the user new password is in place
                Context context = getApplicationContext();
                CharSequence text = getResources().getString(R.string.pr_password_changed);
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            } else {
                if (result.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    dialogAsync.dismiss();
                    showMessage(getResources().getString(R.string.error), result.getContent());
                } else {
                    switchToViewMode();
                    dialogAsync.dismiss();
                    showMessage(getResources().getString(R.string.error), result.getContent());
                }
            }
        }

    }

    /**
     * Downloads the customer details in the background and hands the returned status to refreshUI.
     * There, 401 shows the authentication dialog and a missing login opens the login screen.
     * Started from onResume and after a successful login.
     */
    private class UpdateCustomerDetailsTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            return Customer.downloadCustomerDetailsFromServer();
        }

        @Override
        protected void onPostExecute(Integer result) {
            refreshUI(result);
        }
    }

    /**
     * Second half of the Facebook link flow, started by the Graph callback once mFacebookEmail is
     * set. A null response, from an exception in linkWithFacebookASync, shows the connection
     * error. A status other than 200 or 201 clears the linked flag and shows the email error for
     * 403 or the server error otherwise. A 200 or 201 sets the flag and redraws.
     */
    private class DoLinkWithFacebookTask extends AsyncTask<Void, Integer, MyHttpResponse> {

        @Override
        protected MyHttpResponse doInBackground(Void... afterRegistration) {
            MyHttpResponse response = null;
            try {
                response = linkWithFacebookASync();
            } catch (IOException e) {
                Logger.LOG("UbiC/CustomerProfile", "DoLinkWithFacebookTask(): " + e.toString());
            } catch (Exception e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
                Logger.LOG("UbiC/CustomerProfile", "DoLinkWithFacebookTask(): " + e.toString());
            }
            return response;
        }

        @Override
        protected void onPostExecute(MyHttpResponse response) {

            // myProgressDialog may be null if building it failed in onActivityResult, so errors
            // while dismissing it are only logged.
            try {
                myProgressDialog.dismiss();
            } catch (Exception e) {
                Logger.LOG("UbiC/CustomerProfile", "DoLinkWithFacebookTask(): " + e.toString());
            }

            if (response == null) {
                showInternetErrorDialog();
            } else if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
                OAuthUtils.setFacebookLinked(false);
                if (response.getStatusCode() == 403)
                    showubiCabsEmailErrorDialog();
                else
                    showubiCabsErrorDialog();
            } else {
                // refreshUI(0) redraws from Customer, which linkWithFacebookASync has already
                // reloaded for this status.
                OAuthUtils.setFacebookLinked(true);
                refreshUI(0);
            }
        }
    }

    /**
     * Fetches the service levels and fills the spinner. Only a 200 response is parsed. A null
     * response, any other status or a JSON error leaves retrievedServices false, and the three
     * built-in levels are added instead.
     */
    private class GetServiceLevelsTask extends AsyncTask<Void, Void, MyHttpResponse> {

        @Override
        protected MyHttpResponse doInBackground(Void... params) {

            try {

                // Uses the plain GET helper, without the stored token that the link, unlink and
                // password requests send.
                MyHttpResponse serviceLevelsResponse = HTTPUtils.doHTTPGetRequest("https://api.ridebooking.example/serviceLevels/");
                return serviceLevelsResponse;
            } catch (IOException e) {

                Logger.LOG("UbiC/CustomerProfile", "GetServiceLevelsTask(): " + e.toString());
            } catch (Exception e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
                Logger.LOG("UbiC/CustomerProfile", "GetServiceLevelsTask(): " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(MyHttpResponse result) {

            boolean retrievedServices = false;
            if (result != null && result.getStatusCode() == 200) {
                try {
                    //Parse the JSON info
                    JSONObject content = new JSONObject(result.getContent());

                    if (content.has("serviceLevel")) {
                        // The serviceLevel value is read as a string and then parsed again as a
                        // JSON array.
                        String serviceLevelsStr = content.getString("serviceLevel");

                        JSONArray serviceLevels = new JSONArray(serviceLevelsStr);

                        for (int k = 0; k < serviceLevels.length(); k++) {
                            JSONObject serviceLevel = serviceLevels.getJSONObject(k);
                            // An entry without an id counts as id 1. Its display name comes from
                            // ServiceLevelData rather than from the response, and the description
                            // defaults to empty.
                            int serviceLevelId = 1;

                            if (serviceLevel.has("id")) {
                                serviceLevelId = serviceLevel.getInt("id");
                            }
                            String serviceLevelName = ServiceLevelData.getServiceLevelNameFromId(serviceLevelId, getBaseContext());
                            String serviceLevelDescription = "";
                            if (serviceLevel.has("description")) {
                                serviceLevelDescription = serviceLevel.getString("description");
                            }

                            mServiceLevelsInfo.add(new String[]{Integer.toString(serviceLevelId), serviceLevelName, serviceLevelDescription});
                            // Set once any entry is added, so an empty array also falls through to
                            // the built-in levels.
                            retrievedServices = true;
                        }
                    }
                } catch (JSONException je) {
                    new SystemReport(CustomerProfile.this, je, "CustomerProfile", SystemReport.SEVERE);
                    Logger.LOG("UbiC/CustomerProfile", "GetServiceLevelsTask(): " + je.toString());
                }
            }
            if (!retrievedServices) {
                // The fallback ids 1 to 3 keep position + 1 equal to the id sent by
                // editProfileASync.
                mServiceLevelsInfo.add(new String[]{"1", getString(R.string.pr_standard), ""});
                mServiceLevelsInfo.add(new String[]{"2", getString(R.string.pr_premium), ""});
                mServiceLevelsInfo.add(new String[]{"3", getString(R.string.pr_executive), ""});
            }

            try {
                String[] data = new String[mServiceLevelsInfo.size()];
                for (int i = 0; i < data.length; i++)
                    data[i] = mServiceLevelsInfo.get(i)[1];


                SimpleSpinnerAdapter adapter = SimpleSpinnerAdapter.createSimpleSpinnerAdapter(CustomerProfile.this, data);
                mServiceSpinner.setAdapter(adapter);

                // The customer's id maps to spinner position id - 1, the inverse of
                // editProfileASync. For example, id 3 with three entries selects position 2. Id 0,
                // or id 4 with three entries, leaves the adapter's default selection.
                if (((Customer.getServiceLevelId()) - 1 > -1) && ((Customer.getServiceLevelId()) - 1 < data.length)) {
                    mServiceSpinner.setSelection(Customer.getServiceLevelId() - 1);
                }


            } catch (Exception e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
                Logger.LOG("UbiC/CustomerProfile", "GetServiceLevelsTask(): " + e.toString());
            }
        }
    }

    // The task to do the unlinking of Facebook
    private class DoUnLinkWithFacebookTask extends AsyncTask<Void, Integer, MyHttpResponse> {

        /**
         * Creates the shared progress dialog before the request. Failures while showing it are
         * only logged.
         */
        @Override
        protected void onPreExecute() {
            try {
                myProgressDialog = new MyProgressDialog(CustomerProfile.this);
                myProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
                myProgressDialog.showMessage(PlaceHolderString.getString(getResources(), R.string.pdg_facebook_unlink_format));
            } catch (Exception e) {
                Logger.LOG("UbiC/CustomerProfile", "unlinkFacebookAccount(): " + e.toString());
            }
        }

        @Override
        protected MyHttpResponse doInBackground(Void... afterRegistration) {
            MyHttpResponse response = null;
            try {
                response = unlinkWithFacebookASync();
            } catch (IOException e) {
                Logger.LOG("UbiC/CustomerProfile", "DoUnLinkWithFacebookTask(): " + e.toString());
            } catch (Exception e) {
                new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
                Logger.LOG("UbiC/CustomerProfile", "DoUnLinkWithFacebookTask(): " + e.toString());
            }
            return response;
        }

        @Override
        protected void onPostExecute(MyHttpResponse response) {

            try {
                myProgressDialog.dismiss();
            } catch (Exception e) {
                Logger.LOG("UbiC/CustomerProfile", "DoUnLinkWithFacebookTask(): " + e.toString());
            }

            // A null response means the request threw, and the connection error is shown. Both
            // server outcomes clear the linked flag. Only 200 or 201 redraws through refreshUI;
            // any other status shows the server error dialog.
            if (response == null) {
                showInternetErrorDialog();
            } else if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
                OAuthUtils.setFacebookLinked(false);
                showubiCabsErrorDialog();
            } else {
                OAuthUtils.setFacebookLinked(false);
                refreshUI(0);
            }
        }
    }
}
