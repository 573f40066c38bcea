/*
 * Shows the email and password login screen, rejects an empty email or password with an error
 * dialog, and otherwise sends both values through LoginNetworkCommand. Both the submit button
 * (onClick) and the keyboard's Done action (onEditorAction) lead to loginButtonClickAction. The
 * command's result comes back to mOnLoginNetworkCommandCompletion. The SIGN_IN flag read in
 * onCreate decides whether a successful login opens CustomerSummary before the screen closes with
 * RESULT_OK. A successful login also starts InitializationIntentService.
 */
package com.mellabex.library.customer.login.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.login.view.LoginView;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.LoginNetworkCommand;
import com.mellabex.library.services.InitializationIntentService;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

/**
 * Activity Class Containing the logic of  Login Screen
 */

public class LoginActivity extends UbiActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Intent extra key. When it is true, a successful login opens CustomerSummary before this
     * screen closes; LoginRegisterV2Activity forwards its own value under this key.
     */
    public static final String SIGN_IN = "sign_in";

    private boolean mSigningIn = false;

    private boolean mIsMenuDisabled = true;

    //The View of the Screen
    private LoginView mView = null;

    /**
     * Lifecycle of the Activity
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing 0 clears the window animation style, so the screen appears without a transition.
        getWindow().setWindowAnimations(0);
        setContentView(R.layout.cu_login);

        setActionBarTitle(
                getString(R.string.login));

        // Runs after setContentView because initView looks up a view in the inflated layout;
        // before inflation findViewById would find nothing.
        initView();
        mView = new LoginView(this);

        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            // If the key is absent, mSigningIn keeps its default of false, so success only closes
            // the screen.
            if (arguments.containsKey(SIGN_IN))
                mSigningIn = arguments.getBoolean(SIGN_IN);
        }

    }

    /**
     * to initialize the views
     */
    private void initView() {
        final ScrollView scrollView = (ScrollView) findViewById(R.id.sv_outer);
        scrollView.setBackgroundColor(DynamicColors.getScreenBackgroundColor());
    }

    @Override
    protected void onResume() {
        super.onResume();
        UbiAnalytics.getInstance().trackScreen("Login");
    }

    /**
     * Click Listeners
     */

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lr_login_submit_b) {
            loginButtonClickAction();
        } else if (id == R.id.lr_login_lost_password_b) {
            // The lost password screen is started without a request code, so nothing comes back to
            // this activity from it.
            Intent intent = new Intent(LoginActivity.this, LostPasswordActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Action to perform on Login Button Click
     */

    private void loginButtonClickAction() {
        //Hide the Keyboard
        CommonUtils.hideKeyboard(this, mView.getLoginButton().getWindowToken());

        //Get Email and Password
        String email = mView.getUserNameEntered();
        // Only an exactly empty string is rejected below. The email is checked first, so at most
        // one error dialog is shown per click.
        String password = mView.getPasswordEntered();

        //Validate Email and Password
        if (email.equals("")) {
            DialogUtils.showMessageDialog(
                    this,
                    getResources().getString(R.string.error),
                    getString(R.string.enterEmail)
            );
        } else if (password.equals("")) {
            DialogUtils.showMessageDialog(
                    this,
                    getResources().getString(R.string.error),
                    getString(R.string.enterPassword)
            );
        } else {
            //If valid Credentials are entered login with this user
            final LoginNetworkCommand command = new LoginNetworkCommand();
            // The activity is passed as the context, and the handler below receives the outcome as
            // a status code plus parameters.
            command.execute(
                    this,
                    mOnLoginNetworkCommandCompletion,
                    email,
                    password);
        }

    }

    /**
     * Response Handler for Login Network Command
     */

    NetworkCommandResponseInterface mOnLoginNetworkCommandCompletion = new NetworkCommandResponseInterface() {
        @Override
        public void onNetworkCommandCompletedExecution(
                int status,
                Object... params) {
            //If the login failed, show the error message
            if (status == 0) {
                // Status 0 means failure, and params[0] is expected to be the error message
                // string. If it matches the no-connection text, the dialog gets the connection
                // title; otherwise it gets the generic error title.
                String message = (String) params[0];
                if (message.equals(getResources().getString(R.string.err_no_connection))) {
                    DialogUtils.showMessageDialog(
                            LoginActivity.this,
                            getResources().getString(R.string.err_no_connection_title),
                            message);
                } else {
                    DialogUtils.showMessageDialog(
                            LoginActivity.this,
                            getResources().getString(R.string.error),
                            message);
                }
            }
            //Valid Credentials are entered by the user
            else if (status == 1) {
                // Status 1 means the credentials were accepted. The handler ignores any other
                // status.
                UbiAnalytics.getInstance().trackUserLogin();

                //If the User was newly signing in
                if (mSigningIn) {
                    //Display the Summary Page as it is the Home Page
                    Intent intent = new Intent(LoginActivity.this, CustomerSummary.class);
                    // Tells CustomerSummary to start with the menu enabled.
                    intent.putExtra("menu_on", true);
                    startActivity(intent);

                    //Exit this Screen
                    setResult(RESULT_OK);
                    // Both success branches return RESULT_OK. LoginRegisterV2Activity treats that
                    // result as its own signal to close.
                    finish();
                }
                //If this user had come clicking the Login Button
                else {
                    //Simply Exit this Screen
                    setResult(RESULT_OK);
                    finish();
                }

                //Initialize The App For this User
                startService(new Intent(LoginActivity.this, InitializationIntentService.class));
            }
        }
    };

    @Override
    public boolean onEditorAction(
            TextView v,
            int actionId,
            KeyEvent event) {
        // Done on the keyboard acts like the submit button. The method returns false, so the event
        // is not consumed and the default editor handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            loginButtonClickAction();
        }

        return false;
    }
}
