/*
 * Drives Facebook sign-in and Facebook linking through the app's own screens under Robolectric,
 * with Host opening screens and waiting for activities, dialogs and conditions. Steps.facebookPage
 * takes the place of Facebook's web page by handing the SDK's web dialog a redirect with a token
 * and a user id. After each screen step, the tests check static state on Customer and OAuthUtils,
 * so the steps must run in the order written. The hook that runs before and after each test logs
 * out of Facebook, so a token left by one test cannot reach the next.
 */
package com.mellabex.library.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.customer.CustomerProfile;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.menu.MenuRows;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.OAuthUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {

    /** The Facebook SDK's session outlives the app between tests (its statics stay): none before or after. */
    @Before
    @After
    public void noFacebookSession() {
        // LoginManager is only touched once the SDK is initialised, so the hook does nothing
        // before any test has started Facebook.
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut();
        }
    }

    /** Job 6: a new customer signs in with Facebook, confirms name and phone; logging out also ends Facebook's session. */
    @Test
    public void logInWithFacebook() {
        Host host = new Host();
        Host.menu(host.home(), MenuRows.PROFILE);
        // With no customer logged in, the Profile menu row leads to the login and register screen;
        // the Facebook block must be visible for the button tap to count.
        LoginRegisterV2Activity login = host.waitFor(LoginRegisterV2Activity.class, Steps.WAIT);
        assertEquals(View.VISIBLE, login.findViewById(R.id.lr_facebook_register_ll).getVisibility());
        login.findViewById(R.id.login_button).performClick();
        // The same token and user id are passed again for the second sign-in below, so both
        // sign-ins name the same Facebook user.
        Steps.facebookPage(host, "fb-test-token-dana", "100000000000101");

        // Graph /me gave the name; the phone is asked for (required)
        Dialog confirm = host.waitDialog(R.id.firstName);
        assertEquals("Dana", ((TextView) confirm.findViewById(R.id.firstName)).getText().toString());
        assertEquals("Whitfield", ((TextView) confirm.findViewById(R.id.lastName)).getText().toString());
        EditText phoneField = confirm.findViewById(R.id.phone);
        // The phone field is emptied first to check the required-field rule: yes must set an error
        // on the field and leave the dialog open.
        phoneField.setText("");
        confirm.findViewById(R.id.yes).performClick();
        assertNotNull(phoneField.getError());
        assertTrue(confirm.isShowing());
        String phone = Host.phone();
        // The number is typed with +44 in front but compared bare below, so the customer is
        // expected to keep the number without the country code.
        phoneField.setText("+44" + phone);
        confirm.findViewById(R.id.yes).performClick();

        CustomerSummary summary = host.waitFor(CustomerSummary.class, Steps.WAIT);
        assertEquals("Dana Whitfield", Host.text(summary, R.id.userTxt));
        assertEquals("dana.whitfield@fbtest.example", Customer.getEmail());
        assertEquals(phone, Customer.getPhoneNumber());
        assertTrue(OAuthUtils.isFacebookLoggedIn());

        // Kept so the second sign-in can be shown to reach this customer id rather than a new
        // account.
        String id = Customer.getCustomerId();
        summary.findViewById(R.id.butLogout).performClick();
        // The logout confirmation is found by its no button and then accepted with yes.
        host.waitDialog(R.id.no).findViewById(R.id.yes).performClick();
        login = host.waitFor(LoginRegisterV2Activity.class, Steps.WAIT);
        assertFalse(Customer.isLoggedIn());
        // Logging out of the app must also clear the SDK's current access token.
        assertNull(AccessToken.getCurrentAccessToken());

        // signing in again reaches the same account (the server knows it: 201), after the same confirmation
        login.findViewById(R.id.login_button).performClick();
        Steps.facebookPage(host, "fb-test-token-dana", "100000000000101");
        confirm = host.waitDialog(R.id.firstName);
        ((EditText) confirm.findViewById(R.id.phone)).setText("+44" + phone);
        confirm.findViewById(R.id.yes).performClick();
        host.waitFor(CustomerSummary.class, Steps.WAIT);
        // The same id after a second sign-in and confirmation shows that the server matched the
        // Facebook user to the existing account.
        assertEquals(id, Customer.getCustomerId());
        assertTrue(Customer.isLoggedIn());
    }

    /** Job 21 (Facebook part): a customer links Facebook on the profile, then unlinks it. */
    @Test
    public void linkAndUnlinkFacebook() {
        Host host = new Host();
        // signUp returns the summary screen; tapping its name row opens the profile.
        host.signUp("Pat Profile", Host.phone()).findViewById(R.id.userRL).performClick();
        CustomerProfile profile = host.waitFor(CustomerProfile.class, Steps.WAIT);
        // link is the row shown while no Facebook account is linked, and linked is the row shown
        // while one is; the test expects them to swap visibility.
        View link = profile.findViewById(R.id.facebookLinkLL);
        View linked = profile.findViewById(R.id.facebookRL);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        Steps.facebookPage(host, "fb-test-token-lee", "100000000000102");

        // Both conditions are polled together, so the wait ends only when the linked row shows the
        // e-mail of the user behind this token.
        host.runUntil("the linked account", () -> linked.getVisibility() == View.VISIBLE
                && "lee.harmon@fbtest.example".equals(Host.text(profile, R.id.txtFacebook)), Steps.WAIT);
        assertEquals(View.GONE, link.getVisibility());

        profile.findViewById(R.id.unlinkFacebook).performClick();
        host.waitDialog(R.id.no).findViewById(R.id.yes).performClick();
        host.runUntil("the link row again", () -> link.getVisibility() == View.VISIBLE, Steps.WAIT);
        assertEquals(View.GONE, linked.getVisibility());
        // Fresh details are downloaded (200 expected) so that isFacebookLinked reflects what the
        // server holds, not only what the screen shows.
        assertEquals(200, Customer.downloadCustomerDetailsFromServer());
        assertFalse(OAuthUtils.isFacebookLinked());
    }
}
