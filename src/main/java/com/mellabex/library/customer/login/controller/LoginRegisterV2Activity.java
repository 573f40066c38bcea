/*
 * Runs the account entry screen, which offers email login, registration, or Facebook sign-in.
 * Login and registration run as child activities started for a result, and this screen closes with
 * RESULT_OK when either one does. The Facebook path goes from the LoginManager callback, through a
 * Graph "me" request, to FacebookLoginNetworkCommand. Depending on the status that comes back, the
 * app downloads customer details, asks the user to confirm phone and name, or restarts Facebook
 * login with mIsFacebookLoginAndNotConnect cleared. The handlers share the name and phone fields,
 * that flag and a retry counter. callbackManager must be registered in onCreate before Facebook
 * results arrive through onActivityResult.
 */
package com.mellabex.library.customer.login.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.login.others.FacebookLogin;
import com.mellabex.library.customer.login.view.LoginRegisterV2View;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.model.Customer;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.AmendUserProfileNetworkCommand;
import com.mellabex.library.networkutils.commands.DownloadCustomerDetailsNetworkCommand;
import com.mellabex.library.networkutils.commands.FacebookLoginNetworkCommand;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.OAuthUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *         "Login" Screen. Asks user to either Login or Register
 *         or Sign In through Facebook
 */
public class LoginRegisterV2Activity extends UbiActivity implements View.OnClickListener {

    /**
     * ***********************************************************************************************
     * Instance Variables
     * ***********************************************************************************************
     */

    //views holder
    private LoginRegisterV2View mView = null;

    /**
     * Request codes for the two child screens. onActivityResult uses them to tell child results
     * apart from results meant for Facebook's callbackManager.
     */
    private static final int LOGIN_CODE = 100;

    private static final int REGISTER_CODE = 200;

    //boolean checks if the user is newly logging in with facebook orNot
    private boolean mIsFacebookLoginAndNotConnect = true;

    //user details for oauth
    private String mPhone = "";

    /**
     * The first and last names are filled from the Graph response, may be replaced by the confirm
     * dialog's fields, and are sent to the network commands.
     */
    private String mFirstName = "";

    private String mLastName = "";

    /**
     * Same key as LoginActivity.SIGN_IN. Its value is read in onCreate and forwarded to the child
     * screens.
     */
    public static final String SIGN_IN = "sign_in";

    private boolean mSigningIn = false;

    /**
     * ***********************************************************************************************
     * Activity Life Cycle
     * ***********************************************************************************************
     */

    //no. of times to download the user details
    private static final int MAX_TIMES = 3;

    /**
     * Counts repeat downloads of customer details while the phone number is empty. It is compared
     * with MAX_TIMES using ">". Starting from 0, four repeat downloads are issued (at counts 0 to
     * 3) before the count of 4 sends the flow to the dialog. It is never reset here.
     */
    private int mNoOfRetriesForCustomerDetails = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setWindowAnimations(0);

        // The Facebook SDK is initialized before CallbackManager and LoginManager are used on the
        // next lines.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        // Facebook login results reach mFacebookCallBack only after onActivityResult passes them
        // to this callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, mFacebookCallBack);

        setContentView(R.layout.cu_login_register_v2);

        setActionBarTitle(
                getString(R.string.my_account));

        initView();
        enableMenuDrawerButtonOnActionBar();

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(SIGN_IN))
                mSigningIn = getIntent().getExtras().getBoolean(SIGN_IN);
            // The "menu_on" extra marks the profile row in the menu and enables the drawer button.
            if (getIntent().getBooleanExtra("menu_on", false)) {
                MenuListView.selectProfileRow(this);
                super.enableMenuDrawerButtonOnActionBar();
            }
            // The "menu_hide_back_show" extra retitles the screen as login and disables the
            // drawer. onOptionsItemSelected then makes any action bar item close this screen.
            if (getIntent().getBooleanExtra("menu_hide_back_show", false)) {
                setActionBarTitle(getString(R.string.login));
                super.disableMenuDrawerButtonOnActionBar();
            }
        }

        // The view holder is created last; onPause and the Facebook handlers use it to show and
        // hide progress.
        mView = new LoginRegisterV2View(this);
    }

    @Override
    protected void onResume() {

        super.onResume();
        UbiAnalytics.getInstance().trackScreen("Login Register");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides any progress shown by the Facebook flow when the screen leaves the foreground.
        mView.hideProgress();
    }

    /**
     * to idenitfy and set on click listeners only and different UI components and set values
     */
    private void initView() {
        final RelativeLayout scrollView = (RelativeLayout) findViewById(R.id.rl_outer);
        scrollView.setBackgroundColor(DynamicColors.getScreenBackgroundColor());
    }

    /**
     * ***********************************************************************************************
     * Click Listeners
     * ***********************************************************************************************
     */

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lr_login_b) {
            showLogin();
        } else if (id == R.id.lr_new_customer_b) {
            showRegister();
        } else if (id == R.id.lr_facebook_register_ll) {
            // The Facebook login request is issued only when a current access token already
            // exists; otherwise the click has no effect here.
            if (AccessToken.getCurrentAccessToken() != null)
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList
                        ("public_profile"));
        }
    }

    private void showRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        // Forwards this screen's own SIGN_IN value (false if absent), so the child decides whether
        // to open CustomerSummary.
        intent.putExtra(SIGN_IN, getIntent().getBooleanExtra(SIGN_IN, false));
        startActivityForResult(intent, REGISTER_CODE);
    }

    private void showLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(SIGN_IN, getIntent().getBooleanExtra(SIGN_IN, false));
        startActivityForResult(intent, LOGIN_CODE);
    }

    /**
     * ***********************************************************************************************
     * Activity Life Cycle
     * ***********************************************************************************************
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The login and register screens close this screen only on RESULT_OK, which is handed on
        // to this screen's caller. A cancelled child returns here instead.
        if(requestCode == LOGIN_CODE || requestCode == REGISTER_CODE) {
            if(resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }else {
            // Any other request code is handed to the Facebook callbackManager, which dispatches
            // to mFacebookCallBack.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * ***********************************************************************************************
     * Facebook integration
     * ***********************************************************************************************
     */

    private CallbackManager callbackManager;

    private FacebookCallback<LoginResult> mFacebookCallBack = new FacebookCallback<LoginResult>() {
        @Override
        public void
        onSuccess(LoginResult loginResult) {
            // Uses the SDK's current token rather than the one in loginResult, and records both
            // the logged-in flag and the token string in OAuthUtils.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            OAuthUtils.setFacebookLoggedIn(true);
            OAuthUtils.setFacebookAccessToken(accessToken.getToken());

            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken, mGraphUserCallBack);
            Bundle parameters = new Bundle();
            // Limits the Graph response to these fields. A field the response lacks reads as ""
            // through optString in mGraphUserCallBack.
            parameters.putString("fields", "id, name, first_name, last_name, email");

            request.setParameters(parameters);
            // Runs asynchronously; the result arrives in mGraphUserCallBack.onCompleted.
            request.executeAsync();
        }


        // Progress is first shown in the Graph callback, so a cancel here leaves nothing on screen
        // to undo.
        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException e) {
            FacebookLogin.showFacebookErrorDialog(LoginRegisterV2Activity.this);
        }
    };

    private GraphRequest.GraphJSONObjectCallback mGraphUserCallBack = new GraphRequest
            .GraphJSONObjectCallback() {
        @Override
        public void onCompleted(
                JSONObject object,
                GraphResponse response) {

            //if the response is not null
            if (object != null) {
                // The progress shown here is hidden by the failure handlers, the dialog's cancel
                // listener or onPause.
                mView.showProgress();
                //get first name, last name, email from callback response object
                mFirstName = object.optString("first_name");
                mLastName = object.optString("last_name");
                String email = object.optString("email");

                // The Facebook email becomes the stored user name that Customer.login later uses.
                Customer.setUserName(email);
                Customer.setFirstName(mFirstName);
                Customer.setLastName(mLastName);

                //ask the user to confirm phone and name before creating the account
                if (!mIsFacebookLoginAndNotConnect) {
                    Customer.setFirstName(mFirstName + "");
                    Customer.setLastName(mLastName + "");
                    // After a failed first attempt the flag is false, so the dialog opens in
                    // create mode: its confirm button sends FacebookLoginNetworkCommand with the
                    // entered phone.
                    showOAuthDetailsConfirmDialog(false);
                }
                //otherwise log in with facebook directly
                else
                    new FacebookLoginNetworkCommand().execute(
                            LoginRegisterV2Activity.this,
                            mFacebookLoginCommandResponseHandler,
                            mFirstName,
                            mLastName,
                            mPhone);
            } else {
                //if there is any error
                FacebookLogin.showFacebookErrorDialog(LoginRegisterV2Activity.this);
            }
        }
    };

    /**
     * ***********************************************************************************************
     * Response Of Same activity for FacebookLoginNetworkCommand and DownloadCustomerDetailsNetworkCommand
     * ***********************************************************************************************
     */

    private NetworkCommandResponseInterface mAmendUserProfileCommandResponseHandler = new
            NetworkCommandResponseInterface() {
                @Override
                public void onNetworkCommandCompletedExecution(
                        int status,
                        Object... params) {
                    //if the response is successful the fetch the user details from the server
                    if (status == 1) {
                        // After a successful profile change, the customer details are downloaded
                        // again; mCustomerDetailsResponseHandler then checks the phone number.
                        new DownloadCustomerDetailsNetworkCommand()
                                .execute(
                                        LoginRegisterV2Activity.this,
                                        mCustomerDetailsResponseHandler);
                    }// if there is any error show it to user and logout the user
                    else {
                        // A failed profile change undoes the sign-in: progress is hidden, both
                        // OAuth flags are cleared and the customer is logged out.
                        mView.hideProgress();
                        OAuthUtils.setFacebookLoggedIn(false);
                        OAuthUtils.setGoogleLoggedIn(false);
                        Customer.logout();
                        Toast.makeText(
                                LoginRegisterV2Activity.this,
                                getString(R.string.pr_error_profile_change_general),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };

    //response handler for FacebookLoginNetworkCommand
    private NetworkCommandResponseInterface mFacebookLoginCommandResponseHandler = new
            NetworkCommandResponseInterface() {
                @Override
                public void onNetworkCommandCompletedExecution(int status, Object... params) {

                    //get the details from the MellaBex Server
                    MyHttpResponse response = (MyHttpResponse) params[0];
                    //a new user is sinning up
                    if (status == 1) {
                        // Status 1 is handled as a new account. The customer id is parsed from the
                        // response body and used to log in with an empty password.
                        try {
                            //parse the response and get the UBIId
                            JSONObject responseObject = new JSONObject(response.getContent());
                            String custId = Customer.getCustomerIdFromMellaBexJSON(responseObject);

                            OAuthUtils.setFacebookLoggedIn(true);
                            OAuthUtils.setGoogleLoggedIn(false);
                            //and login to the account
                            Customer.login(
                                    Customer.getUserName(),
                                    "",
                                    custId);

                            // The details download ends this path: mCustomerDetailsResponseHandler
                            // either finishes the screen or retries.
                            new DownloadCustomerDetailsNetworkCommand()
                                    .execute(LoginRegisterV2Activity.this, mCustomerDetailsResponseHandler);
                        } catch (JSONException e) {
                            new SystemReport(LoginRegisterV2Activity.this, e, "LoginRegister", SystemReport.SEVERE);
                            Logger.LOG("UbiC/LoginRegister", "DoLoginWithFacebookTask(): " + e.toString());
                        }
                    } else if (status == 2) {
                        //a already registered user is login
                        OAuthUtils.setFacebookLoggedIn(true);
                        // Status 2 is handled as an already registered Facebook user.
                        OAuthUtils.setGoogleLoggedIn(false);
                        try {
                            //parse the response and get the UBIId
                            JSONObject responseObject = new JSONObject(response.getContent());
                            // The response is parsed to get the customer id, and the customer is
                            // logged in with an empty password, as for status 1.
                            String custId = Customer.getCustomerIdFromMellaBexJSON(responseObject);

                            //and do the login
                            Customer.login(
                                    Customer.getUserName(),
                                    "",
                                    custId);
                            //fetch user details from server
                            new DownloadCustomerDetailsNetworkCommand().
                                    execute(LoginRegisterV2Activity.this, null);
                        } catch (Exception e) {
                            // An exception while parsing or logging in is only reported and
                            // logged; the check below still runs.
                            new SystemReport(LoginRegisterV2Activity.this, e, "LoginRegister", SystemReport.SEVERE);
                            Logger.LOG("UbiC/LoginRegister", "DoLoginWithFacebookTask(): " + e.toString());
                        }

                        // On the first attempt the flag is still true, so the dialog opens in
                        // logged-in mode and its confirm button amends the profile. After a retry
                        // the flag is false and the screen closes with RESULT_OK.
                        if (mIsFacebookLoginAndNotConnect == false) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showOAuthDetailsConfirmDialog(true);
                        }
                    } else {
                        //if there is any error
                        mIsFacebookLoginAndNotConnect = false;
                        // Any other status clears the flag and restarts Facebook login if a token
                        // exists. The next Graph callback then shows the confirm dialog in create
                        // mode.
                        if (AccessToken.getCurrentAccessToken() != null)
                            LoginManager.getInstance().logInWithReadPermissions(LoginRegisterV2Activity.this, Arrays.asList
                                    ("public_profile"));
                    }
                }
            };

    //response handler for the DownloadCustomerDetailsNetworkCommand
    private NetworkCommandResponseInterface mCustomerDetailsResponseHandler = new
            NetworkCommandResponseInterface() {
                @Override
                public void onNetworkCommandCompletedExecution(int status, Object... params) {
                    //if we get response and a valid mobile number of the user , then show the summary page
                    String pNumber = Customer.getPhoneNumber();
                    // The status is not checked; only an empty or null stored phone number
                    // triggers another download.
                    if (pNumber == null || pNumber.equals("")) {
                        //if there is no number , retry downloading customer details till it reaches a max_times and exist th activity
                        if (mNoOfRetriesForCustomerDetails > MAX_TIMES) {
                            // Once the retries are used up, the user is asked for a phone number,
                            // which is then saved by AmendUserProfileNetworkCommand.
                            showOAuthDetailsConfirmDialog(true);
                            return;
                        }

                        new DownloadCustomerDetailsNetworkCommand()
                                .execute(
                                        LoginRegisterV2Activity.this,
                                        mCustomerDetailsResponseHandler);

                        mNoOfRetriesForCustomerDetails++;
                    } else {
                        // As in LoginActivity, SIGN_IN decides whether CustomerSummary opens
                        // before the screen closes with RESULT_OK.
                        if (mSigningIn) {
                            Intent intent = new Intent(LoginRegisterV2Activity.this, CustomerSummary.class);
                            intent.putExtra("menu_on", true);
                            startActivity(intent);
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            };

    /**
     * ***********************************************************************************************
     * Confirm Dialogs
     * ***********************************************************************************************
     */

    /**
     * open dialog box asking user to confirm phone number and name
     */
    public void showOAuthDetailsConfirmDialog(boolean mIsLoggedIn) {
        // The whole dialog setup is inside this try, so a failure while building it is only logged
        // and no dialog appears.
        try {
            //custom dialog box
            final Dialog dialog = new Dialog(this);

            dialog.setTitle(getResources().getString(R.string.lr_oauth_details_title));
            dialog.setContentView(R.layout.oauth_registration_confirm);

            ScrollView mainSV = (ScrollView)dialog.findViewById(R.id.mainSV);
            mainSV.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

            //reference fro the ui eleemets
            final UbiEditText phone = (UbiEditText) dialog.findViewById(R.id.phone);

            try {
                //if there is a phone number of their phone fetch it
                TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Pre-fills the phone with the device's line number when one is available;
                // getLine1Number can throw, and that case is reported as a warning while the field
                // stays empty.
                phone.setText(tMgr.getLine1Number());
            }
            catch(Exception e) {
                new SystemReport(
                        LoginRegisterV2Activity.this,
                        e,
                        "LoginRegister",
                        SystemReport.WARNING);

                Logger.LOG("UbiC/LoginRegister", "showOAuthDetailsConfirmDialog()" + e.toString());
            }

            final UbiEditText first = (UbiEditText) dialog.findViewById(R.id.firstName);
            // The name fields start with the names from the Graph response, and the user can edit
            // them.
            first.setText(mFirstName);

            final UbiEditText last = (UbiEditText) dialog.findViewById(R.id.lastName);
            last.setText(mLastName);


            //confirm button and on click listener to it
            final UbiActionButton yesButton = (UbiActionButton) dialog.findViewById(R.id.yes);
            yesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //fetch the user details and do the registration
                    mFirstName = first.getText().toString().trim();
                    mLastName = last.getText().toString().trim();
                    mPhone = phone.getText().toString().trim();

                    // An empty phone shows an error on the field and keeps the dialog open; a
                    // non-empty phone sends the command and dismisses the dialog.
                    if (mPhone != null && !mPhone.equals("")) {
                        //if user not logged in then create a new profile
                        if (mIsLoggedIn == false) {
                            //make a network command to create anewuser account
                            new FacebookLoginNetworkCommand().execute(
                                    LoginRegisterV2Activity.this,
                                    mFacebookLoginCommandResponseHandler,
                                    mFirstName,
                                    mLastName,
                                    mPhone);
                        }// if the user was already logged in, update the profile on the server
                        else {
                            // Logged-in mode saves the confirmed names and phone to the existing
                            // account; mAmendUserProfileCommandResponseHandler continues the flow.
                            new AmendUserProfileNetworkCommand().execute(
                                    LoginRegisterV2Activity.this,
                                    mAmendUserProfileCommandResponseHandler,
                                    mFirstName,
                                    mLastName,
                                    mPhone);
                        }

                        CommonUtils.hideKeyboard(LoginRegisterV2Activity.this,yesButton.getWindowToken());
                        // The dialog is dismissed only after a command has been sent.
                        dialog.dismiss();
                    } else
                        phone.setError
                                (getString(R.string.errInvalidPhone));
                }
            });


            //on cancel, close the dialog and stop the flow
            dialog.setCancelable(true);
            // Cancelling the dialog undoes the whole sign-in: both OAuth flags are cleared and
            // both the app customer and the Facebook session are logged out.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface dialogInterface) {

                    mView.hideProgress();
                    OAuthUtils.setFacebookLoggedIn(false);
                    OAuthUtils.setGoogleLoggedIn(false);
                    Customer.logout();
                    LoginManager.getInstance().logOut();

                    Toast.makeText(
                            LoginRegisterV2Activity.this,
                            getString(R.string.cancelled),
                            Toast.LENGTH_SHORT).show();
                }
            });


            //open dialog
            try {
                // A failure to show the dialog is only logged.
                dialog.show();
            }
            catch(Exception e) {
                Logger.LOG("UbiC/LoginRegister", "showOAuthDetailsConfirmDialog(): " + e.toString());
            }
        }
        catch (Exception e) {
            Logger.LOG("UbiC/LoginRegister", "showOAuthDetailsConfirmDialog(): " + e.toString());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the screen was opened with "menu_hide_back_show", any action bar item closes it
        // instead of going to the default handling.
        if(getIntent().getBooleanExtra("menu_hide_back_show",false)) {
            finish();
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }
}
