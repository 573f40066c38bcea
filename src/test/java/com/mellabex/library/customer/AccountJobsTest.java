/*
 * Drives the customer account screens under Robolectric against a test server: registering from
 * the drawer, quick sign-up prefilled from the device, logging in by phone, resetting a password
 * by SMS and logging out. Further tests cover the refusals each form gives for bad input. Each
 * test instance gets its own mobile number and e-mail, so accounts made on the server do not clash
 * between tests. When a test needs an account, account() creates one on the server beforehand, and
 * the reset codes are read back from StubServer.outbox(). The private helpers share one way of
 * reading dialogs: message() reads the latest showing dialog, expect() polls it, ok() confirms it
 * and refused() checks that a form gives only its own error.
 */
package com.mellabex.library.customer;

import static com.mellabex.library.Host.find;
import static com.mellabex.library.Host.text;
import static com.mellabex.library.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.SplashScreenActivity;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.customer.login.controller.LoginActivity;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.customer.login.controller.LostPasswordActivity;
import com.mellabex.library.customer.login.controller.RegisterActivity;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.menu.MenuRows;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.mybookings.Contacts;
import com.mellabex.library.otheractivities.Terms;
import com.mellabex.library.viewsutils.spinners.PhoneCountryCodeSpinnerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The account jobs through the screens against the stand-in server: register, quick sign-up, log in, reset a
 * lost password, log out; then the rules these screens check.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh Host along with
     * the per-instance mobile number and e-mail.
     */
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    /** A mobile number (without the 0) and an e-mail of this test alone. */
    private final String mobile = String.format("77%08d", System.nanoTime() % 100000000L);
    private final String email = "u" + mobile + "@example.com";

    @Test
    public void registerFromTheDrawer() {
        // The profile row leads to the login/register choice while no one is logged in.
        Host.menu(host.home(), MenuRows.PROFILE);
        host.waitFor(LoginRegisterV2Activity.class, 10000).findViewById(R.id.lr_new_customer_b).performClick();
        RegisterActivity reg = host.waitFor(RegisterActivity.class, 10000);
        // The terms screen is opened and finished, and the register screen must come back to the
        // top before the form is filled.
        reg.findViewById(R.id.lr_register_terms_tv).performClick();
        host.waitFor(Terms.class, 10000).finish();
        host.waitFor(RegisterActivity.class, 10000);
        fillRegister(reg, "secret1", "secret1");
        reg.findViewById(R.id.lr_register_submit_b).performClick();
        // The server must accept the registration and open the customer summary, leaving the
        // customer logged in under the e-mail.
        host.waitFor(CustomerSummary.class, 20000);
        assertTrue(Customer.isLoggedIn());
        assertEquals(email, Customer.getUserName());
        // The download must return 200, and the accented last name must come back from the server
        // unchanged.
        assertEquals(200, Customer.downloadCustomerDetailsFromServer());
        assertEquals("Solberg-N\u00fa\u00f1ez", Customer.getLastName());
    }

    @Test
    public void quickSignUpPrefilledFromTheDevice() {
        // The device account, line number and owner profile set up here are the sources that quick
        // sign-up prefills its e-mail, phone and name from.
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+44" + mobile);
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Me());
        // The broadcast counter is registered before the splash starts, so the splash's own
        // initialisation is counted as well.
        int[] inits = initialisations();
        host.launch(SplashScreenActivity.class, null);
        StartupRegisterActivity s = host.waitFor(StartupRegisterActivity.class, 60000);
        // both initialisations (the splash's and the welcome screen's) are done: the screen is restyled by then
        host.runUntil("prefill", () -> inits[0] == 2 && text(s, R.id.startup_register_email_et).equals(email), 20000);
        assertTrue(text(s, R.id.startup_register_phone_et).endsWith(mobile));
        // The provider returns a full name, but the name field must hold only its first word.
        assertEquals("Kim", text(s, R.id.startup_register_name_et));
        host.run(500);
        // The country code is picked explicitly so the submitted number carries +44.
        country(s, R.id.startup_register_phoneCountryCodeS_sp);
        type(s, R.id.startup_register_password_et, "secret1");
        s.findViewById(R.id.startup_register_register_b).performClick();
        CustomerSummary summary = host.waitFor(CustomerSummary.class, 20000);
        assertTrue(Customer.isLoggedIn());
        // Quick sign-up registers under the phone number, so the user name starts with the country
        // code.
        assertTrue(Customer.getUserName().startsWith("+44"));
        // the drawer marks the profile row, which shows the customer's name
        MenuListView menu = find(summary.getWindow().getDecorView(), MenuListView.class);
        // Builds row 0 of the drawer straight from its adapter, so its text and its selected
        // background colour can be checked.
        View profile = menu.getAdapter().getView(0, null, menu);
        assertEquals(Customer.getDisplayName(), ((TextView) profile.findViewById(R.id.menuTV)).getText().toString());
        assertEquals(DynamicColors.getHomeMenuBackgroundSelected(),
                ((ColorDrawable) profile.findViewById(R.id.menuRL).getBackground()).getColor());
    }

    @Test
    public void logInWithThePhone() {
        account();
        int[] inits = initialisations();
        Host.menu(host.home(), MenuRows.PROFILE);
        LoginActivity login = openLogin();
        // Two initialisations are done before login, and the wait after login requires a third.
        host.runUntil("start's initialisations", () -> inits[0] == 2, 20000);
        logIn(login, "secret1");
        host.waitFor(CustomerSummary.class, 20000);
        host.runUntil("initialisation", () -> inits[0] == 3, 20000);
        assertTrue(Customer.isLoggedIn());
        // Once logged in, the drawer of the screen on top lists the bookings row.
        assertTrue(rows(host.top()).contains(app.getString(R.string.mv_bookings)));
    }

    @Test
    public void resetALostPasswordBySms() {
        account();
        Host.menu(host.home(), MenuRows.PROFILE);
        openLogin().findViewById(R.id.lr_login_lost_password_b).performClick();
        LostPasswordActivity lost = host.waitFor(LostPasswordActivity.class, 10000);
        // Asking by phone number makes the server send the code on the sms channel; the expected
        // message joins three strings with single spaces.
        country(lost, R.id.cu_lost_passwd_phoneCountryCodeS_sp);
        type(lost, R.id.cu_lost_passwd_phone_et, mobile);
        lost.findViewById(R.id.cu_lost_passwrd_retrieve_b).performClick();
        expect(app.getString(R.string.retreivePasswordScreenMessage1) + " " + app.getString(R.string.sms) + " "
                + PlaceHolderString.getString(app.getResources(), R.string.retreivePasswordScreenMessage2_format));
        ok();
        ResetPassword reset = host.waitFor(ResetPassword.class, 10000);
        // The reset code is the one the server last sent by SMS to +44 and the mobile number.
        type(reset, R.id.resetCode, code("sms", "+44" + mobile));
        type(reset, R.id.password1, "newpass1");
        type(reset, R.id.password2, "newpass1");
        reset.findViewById(R.id.submit).performClick();
        // Only the start of the success message is compared.
        host.runUntil("success", () -> message().startsWith(app.getString(R.string.cu_rp_success_message1)), 20000);
        ok();
        LoginActivity login = openLogin();
        // After the reset the old password must be refused and the new one accepted.
        logIn(login, "secret1");
        expect(app.getString(R.string.invalidUsernamePassword));
        ok();
        logIn(login, "newpass1");
        host.waitFor(CustomerSummary.class, 20000);
        assertTrue(Customer.isLoggedIn());
    }

    @Test
    public void logOutFromTheProfile() throws Exception {
        // Creates the account on the server and logs the customer in before the app starts.
        loggedIn();
        int[] inits = initialisations();
        host.launch(SplashScreenActivity.class, null);
        NewBookingV2 home = host.waitFor(NewBookingV2.class, 60000);
        // The profile row is used only after both initialisations are counted.
        host.runUntil("initialisations", () -> inits[0] == 2, 20000);
        Host.menu(home, MenuRows.PROFILE); // the profile row, titled with the name when logged in
        CustomerSummary summary = host.waitFor(CustomerSummary.class, 10000);
        // A logged-in start shows the phone verification dialog with the full number, and its
        // "not" control dismisses it.
        Dialog code = codeDialog();
        assertEquals("+44" + mobile, ((TextView) code.findViewById(R.id.number)).getText().toString());
        code.findViewById(R.id.not).performClick();
        summary.findViewById(R.id.butLogout).performClick();
        // Logging out asks for confirmation; confirming it opens the login/register screen.
        expect(app.getString(R.string.pr_logout));
        ok();
        LoginRegisterV2Activity lr = host.waitFor(LoginRegisterV2Activity.class, 10000);
        assertFalse(Customer.isLoggedIn());
        assertFalse(rows(lr).contains(app.getString(R.string.mv_bookings)));
        // In the logged-out drawer the login row comes first and the bookings row is gone.
        assertEquals(app.getString(R.string.mv_login), rows(lr).get(0));
    }

    // ---- the rules the screens check ----

    @Test
    public void registerRules() {
        // The account is created first, so the final valid submit below is refused as a duplicate.
        account();
        RegisterActivity reg = host.launch(RegisterActivity.class, null);
        // Each case pairs a field with the message expected when that field holds the value at the
        // same index in values.
        int[][] cases = {{R.id.lr_register_lastname_et, R.string.errAllFieldsReq},
                {R.id.lr_register_phonenumber_et, R.string.errAllFieldsReq},
                {R.id.lr_register_phonenumber_et, R.string.errInvalidPhone},
                {R.id.lr_register_email_et, R.string.errInvalidEmail}};
        // The values in order: an empty last name, an empty phone, a phone with a letter in it,
        // and an e-mail with a space in it.
        String[] values = {"", "", "77a1", "ann@ex ample.com"};
        for (int k = 0; k < cases.length; k++) {
            // Refilling the whole form with valid data each time means only one field is wrong per
            // case.
            fillRegister(reg, "secret1", "secret1");
            type(reg, cases[k][0], values[k]);
            refused(reg, R.id.lr_register_submit_b, app.getString(cases[k][1]));
        }
        fillRegister(reg, "secret1", "secret2");
        refused(reg, R.id.lr_register_submit_b, app.getString(R.string.errPassNotMatch));
        // A four-letter password is refused as too short.
        fillRegister(reg, "abcd", "abcd");
        refused(reg, R.id.lr_register_submit_b, PlaceHolderString.getString(app.getResources(),
                R.string.err_password_too_short_format));
        fillRegister(reg, "secret1", "secret1");
        reg.findViewById(R.id.lr_register_submit_b).performClick();
        // The submit reaches the server, which refuses the e-mail registered by account(), and
        // nobody is logged in.
        expect(PlaceHolderString.getString(app.getResources(), R.string.errRagistrationDuplicate_format));
        assertFalse(Customer.isLoggedIn());
    }

    @Test
    public void quickSignUpNeedsEveryField() {
        StartupRegisterActivity s = host.launch(StartupRegisterActivity.class, null);
        host.run(500);
        type(s, R.id.startup_register_name_et, "Kim");
        type(s, R.id.startup_register_email_et, email);
        type(s, R.id.startup_register_password_et, "secret1");
        // Only the phone is left empty.
        type(s, R.id.startup_register_phone_et, "");
        int shown = ShadowDialog.getShownDialogs().size();
        s.findViewById(R.id.startup_register_register_b).performClick();
        host.run(500);
        assertEquals(app.getString(R.string.errAllFieldsReq), ShadowToast.getTextOfLatestToast());
        // The refusal comes as a toast, and the unchanged count shows no dialog was opened.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void loginAndLostPasswordRules() {
        account();
        LoginActivity login = host.launch(LoginActivity.class, null);
        country(login, R.id.lr_login_phoneCountryCodeS_sp);
        type(login, R.id.lr_login_username_et, mobile);
        // With a phone number but no password, login is refused before any request.
        refused(login, R.id.lr_login_submit_b, app.getString(R.string.enterPassword));
        LostPasswordActivity lost = host.launch(LostPasswordActivity.class, null);
        host.run(500);
        // With nothing filled in, the lost-password screen asks for the missing details.
        refused(lost, R.id.cu_lost_passwrd_retrieve_b, PlaceHolderString.getString(app.getResources(),
                R.string.login_error_missing_info_message_format));
        type(lost, R.id.cu_lost_passwd_email_et, email);
        lost.findViewById(R.id.cu_lost_passwrd_retrieve_b).performClick();
        expect(app.getString(R.string.retreivePasswordScreenMessage1) + " " + app.getString(R.string.email) + " "
                + PlaceHolderString.getString(app.getResources(), R.string.retreivePasswordScreenMessage2_format));
        // Asking by e-mail must leave a code in the outbox for that address on the email channel;
        // code() fails the test otherwise.
        code("email", email);
    }

    @Test
    public void resetPasswordRules() {
        account();
        // The reset screen takes the account's user name from the "username" extra.
        ResetPassword reset = host.launch(ResetPassword.class, new Intent().putExtra("username", email));
        // Missing fields are checked in order: the code first, then the passwords, then whether
        // they match, then their length.
        refused(reset, R.id.submit, app.getString(R.string.cu_rp_missing_message1));
        type(reset, R.id.resetCode, "1234567");
        refused(reset, R.id.submit, app.getString(R.string.cu_rp_missing_message2));
        type(reset, R.id.password1, "newpass1");
        type(reset, R.id.password2, "newpass2");
        refused(reset, R.id.submit, app.getString(R.string.cu_rp_match_message));
        // A mismatch clears the first password field.
        assertEquals("", text(reset, R.id.password1));
        type(reset, R.id.password1, "abcd");
        type(reset, R.id.password2, "abcd");
        refused(reset, R.id.submit, PlaceHolderString.getString(app.getResources(),
                R.string.err_password_too_short_format));
        type(reset, R.id.password1, "newpass1");
        type(reset, R.id.password2, "newpass1");
        reset.findViewById(R.id.submit).performClick();
        // The server did not issue this code, so the reset fails and the reset screen stays on
        // top.
        expect(app.getString(R.string.cu_rp_retreivePasswordError));
        ok();
        assertTrue(host.top() instanceof ResetPassword);
    }

    /** The default account's answer may come before the country list is built: the lookup waits for the list. */
    @Test
    public void countryCodeLookupWaitsForItsList() {
        // A plain activity is enough to host the spinner helper.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PhoneCountryCodeSpinnerUtil codes = new PhoneCountryCodeSpinnerUtil(a, new Spinner(a));
        // Looking up "+44" and reading the value at the returned index must give "+44" back.
        assertEquals("+44", codes.getSelectedSpinnerValue(codes.getIndexOfCountryCode("+44")));
    }

    // ---- steps ----

    private LoginActivity openLogin() {
        // Chooses login on the login/register screen and returns the login screen once it is open.
        host.waitFor(LoginRegisterV2Activity.class, 10000).findViewById(R.id.lr_login_b).performClick();
        return host.waitFor(LoginActivity.class, 10000);
    }

    /**
     * Logs in with +44 and the test's mobile number as the user name.
     */
    private void logIn(LoginActivity login, String password) {
        country(login, R.id.lr_login_phoneCountryCodeS_sp);
        type(login, R.id.lr_login_username_et, mobile);
        type(login, R.id.lr_login_password_et, password);
        login.findViewById(R.id.lr_login_submit_b).performClick();
    }

    /**
     * Fills every field with valid data apart from the two passwords passed in.
     */
    private void fillRegister(RegisterActivity reg, String password, String again) {
        country(reg, R.id.lr_register_phoneCountryCodeS_sp);
        type(reg, R.id.lr_register_firstname_et, "Ann");
        type(reg, R.id.lr_register_lastname_et, "Solberg-N\u00fa\u00f1ez");
        type(reg, R.id.lr_register_email_et, email);
        type(reg, R.id.lr_register_phonenumber_et, mobile);
        type(reg, R.id.lr_register_password_et, password);
        type(reg, R.id.lr_register_confirm_password_et, again);
    }

    /** The button gets only the screen's own message (one dialog, no progress of a request). */
    private void refused(Activity a, int button, String expected) {
        // The dialog count is taken before the click, so exactly one new dialog is allowed.
        int shown = ShadowDialog.getShownDialogs().size();
        a.findViewById(button).performClick();
        host.run(300);
        assertEquals(expected, message());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // The screen must stay on top, so no other activity was started.
        assertTrue(host.top() == a);
        // Confirming the dialog leaves the screen ready for the next case.
        ok();
    }

    /** Registers this test's customer on the server (password secret1), as another device would have. */
    private String account() {
        try {
            // The value Host.customer returns is passed on to Customer.login by loggedIn(); a
            // failure here stops the test.
            return Host.customer(email, "+44" + mobile);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void loggedIn() {
        // Logs in with the account's e-mail and password, using the value account() returns as the
        // third argument.
        Customer.login(email, "secret1", account());
    }

    /** The code the stand-in's gateway last sent on this channel to this address. */
    private static String code(String channel, String to) {
        String code = null;
        for (Map<String, String> m : StubServer.outbox()) {
            // A later matching entry overwrites an earlier one, so the code returned is the last
            // match in the outbox's order.
            if (m.get("channel").equals(channel) && m.get("to").equals(to)) code = m.get("code");
        }
        assertTrue("no " + channel + " to " + to, code != null);
        return code;
    }

    /** Counts the initialisations completed from now on. */
    private int[] initialisations() {
        // A one-element array lets the receiver increment a counter that the test's lambdas can
        // read.
        int[] inits = {0};
        // The receiver stays registered on the application and counts each
        // INITIALIZATION_COMPLETED broadcast it gets from now on.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                inits[0]++;
            }
        }, new IntentFilter(StartupRegisterActivity.INITIALIZATION_COMPLETED));
        return inits;
    }

    /** Waits for the phone verification dialog. */
    private Dialog codeDialog() {
        // The verification dialog is known by its code view, since other dialogs can be on top
        // first.
        host.runUntil("code dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.code) != null, 20000);
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> rows(Activity a) {
        MenuListView menu = find(a.getWindow().getDecorView(), MenuListView.class);
        List<String> rows = new ArrayList<>();
        // Each drawer row's adapter item is its title string.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) rows.add((String) menu.getAdapter().getItem(i));
        return rows;
    }

    /** Picks United Kingdom (+44) in a country code spinner once its list is there. */
    private void country(Activity a, int id) {
        Spinner s = a.findViewById(id);
        // The spinner's adapter is filled later, so the test waits for it first.
        host.runUntil("country codes", () -> s.getAdapter() != null, 10000);
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            // Every entry naming the country is selected in turn, so the last match stays
            // selected.
            if (s.getAdapter().getItem(i).toString().contains("United Kingdom")) s.setSelection(i);
        }
    }

    /** The message of the dialog on top, or "". */
    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.message);
        // Returns "" instead of null, so the equals and startsWith calls in expect() and the tests
        // are safe to make.
        return t == null ? "" : t.getText().toString();
    }

    private void expect(String text) {
        // Polls for up to 20000 until the top dialog shows exactly this text.
        host.runUntil(text, () -> message().equals(text), 20000);
    }

    /** Confirms the dialog on top. */
    private static void ok() {
        // The yes control of the dialog on top confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
    }

    /** The device owner's profile in the contacts provider. */
    public static class Me extends Contacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query with one row holding a single full name, in a cursor built on
            // the requested projection.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {"Kim Park"});
            return c;
        }
    }
}
