/*
 * Drives the Summary screen under Robolectric through the checks it runs when submit is pressed.
 * It reaches Summary with the shared helpers from NewBookingJobTest, and uses StubServer to change
 * server parameters and read the texts the server sent. Each test builds its own Host, which steps
 * the app in runUntil and waitFor until a condition holds or WAIT runs out. Dialogs are found
 * through Host.dialog by a view id they contain. The private title helper reads a dialog's title
 * through its Robolectric shadow, which tells apart dialogs that share button ids.
 */
package com.mellabex.library.booking;

import static com.mellabex.library.booking.NewBookingJobTest.WAIT;
import static com.mellabex.library.Host.dialog;
import static com.mellabex.library.Host.type;
import static com.mellabex.library.booking.NewBookingJobTest.toSummary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.customer.login.controller.LoginActivity;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.model.Customer;
import com.mellabex.library.payment.PaymentCardsList;
import com.mellabex.library.payment.TopUpAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The checks Summary makes before it books. */
@RunWith(RobolectricTestRunner.class)
public class BookingChecksTest {

    /** Logged out: log in first, then (as the configuration requires) the phone's code, then the confirmation. */
    @Test
    public void loggedOutLogsInThenVerifiesThePhoneBeforeConfirming() throws Exception {
        Host host = new Host();
        // setParameter returns the previous value, which the finally block puts back so the server
        // is left as it was, even when an assertion fails.
        Object required = StubServer.setParameter("verification_required_before_booking", true);
        try {
            // false means the registration screen is skipped, so Summary is reached logged out and
            // submit has to go through login.
            Summary summary = toSummary(host, false);
            // This is the phone number of the account toSummary just created, and it also serves
            // as the login name.
            String phone = NewBookingJobTest.phone;
            summary.findViewById(R.id.submit).performClick();
            host.waitFor(LoginRegisterV2Activity.class, WAIT).findViewById(R.id.lr_login_b).performClick();
            LoginActivity login = host.waitFor(LoginActivity.class, WAIT);
            type(login, R.id.lr_login_username_et, phone);
            type(login, R.id.lr_login_password_et, "secret1");
            login.findViewById(R.id.lr_login_submit_b).performClick();
            // Identity, not equality, is checked: login must return to the same Summary instance,
            // which holds the booking in progress.
            assertTrue(host.waitFor(Summary.class, WAIT) == summary);
            assertTrue(Customer.isLoggedIn());

            // back on the summary the booking goes on: the phone is not verified, so its code comes first
            host.runUntil("the code", () -> dialog(R.id.verify) != null, WAIT);
            // The code is taken from the last text in the server's outbox, which is the one just
            // sent for this phone.
            List<Map<String, String>> sms = StubServer.outbox();
            String code = sms.get(sms.size() - 1).get("code");
            type(dialog(R.id.verify), R.id.code, code);
            dialog(R.id.verify).findViewById(R.id.verify).performClick();
            // R.id.yes belongs to more than one dialog, so the title separates the verified notice
            // from the booking confirmation that follows it.
            host.runUntil("verified", () -> dialog(R.id.yes) != null
                    && summary.getString(R.string.vali_verified).equals(title(dialog(R.id.yes))), WAIT);
            dialog(R.id.yes).findViewById(R.id.yes).performClick();
            host.runUntil("the confirmation", () -> dialog(R.id.no) != null
                    && summary.getString(R.string.b_su_confirm_booking).equals(title(dialog(R.id.no))), WAIT);
            assertTrue(Customer.isPhoneNumberVerified());
        } finally {
            StubServer.setParameter("verification_required_before_booking", required);
        }
    }

    /** A voucher the server refuses is dropped; one not valid for cards asks first; prepaid short of funds tops up. */
    @Test
    public void voucherAndPaymentChecks() throws Exception {
        Host host = new Host();
        // The customer is logged in, on a plain domain, and books for later, so Summary holds a
        // fixed fare with its price for the voucher and prepaid steps.
        Summary summary = toSummary(host, true, "example.com", true);

        voucher(host, summary, "NOPE1");
        TextView error = (TextView) summary.findViewById(R.id.quoteError);
        host.runUntil("the refusal", () -> error.getVisibility() == View.VISIBLE, WAIT);
        // The refusal names the code, and the voucher row returns to the b_su_taptoset text, which
        // shows the code was dropped.
        assertEquals("The voucher code NOPE1 is not valid.", error.getText().toString());
        assertEquals(summary.getString(R.string.b_su_taptoset), ((TextView) summary.findViewById(R.id.voucher)).getText().toString());

        voucher(host, summary, "RIDE3");
        host.runUntil("the voucher's fare", () -> summary.findViewById(R.id.quoteDiscount).getVisibility() == View.VISIBLE, WAIT);
        // With this voucher, choosing card payment swaps the discount line for the
        // b_su_discount_no_card text, and submit then asks before booking.
        summary.findViewById(R.id.card).performClick();
        assertEquals(summary.getString(R.string.b_su_discount_no_card), ((TextView) summary.findViewById(R.id.discount)).getText().toString());
        summary.findViewById(R.id.submit).performClick();
        host.runUntil("the voucher prompt", () -> dialog(R.id.no) != null
                && summary.getString(R.string.b_su_discount_warning_title).equals(title(dialog(R.id.no))), WAIT);
        // book without the voucher: the card list, as nothing is on the account
        dialog(R.id.no).findViewById(R.id.no).performClick();
        // The card list is closed without adding a card, which brings the test back to Summary.
        Activity cards = host.waitFor(PaymentCardsList.class, WAIT);
        cards.finish();
        host.waitFor(Summary.class, WAIT);

        // The prepaid option is only pressed once it is visible.
        host.runUntil("the prices", () -> summary.findViewById(R.id.prepaid).getVisibility() == View.VISIBLE, WAIT);
        summary.findViewById(R.id.prepaid).performClick();
        summary.findViewById(R.id.submit).performClick();
        // The top-up screen gets the shortfall in the booking_topup extra. The default of 0 makes
        // a missing extra fail the check.
        assertTrue(host.waitFor(TopUpAccount.class, WAIT).getIntent().getDoubleExtra("booking_topup", 0) > 0);
    }

    /**
     * Opens the voucher dialog, types code and applies it, then waits until submit is visible
     * again, which marks the end of the quote for that code.
     */
    private static void voucher(Host host, Summary summary, String code) {
        summary.findViewById(R.id.voucherRL).performClick();
        Dialog d = dialog(R.id.code2);
        type(d, R.id.code2, code);
        d.findViewById(R.id.ok).performClick();
        host.runUntil("the new price", () -> summary.findViewById(R.id.submit).getVisibility() == View.VISIBLE, WAIT);
    }

    /**
     * Turns the CharSequence title into a String for comparison with resource strings. A null
     * title becomes "null", which matches none of them.
     */
    private static String title(Dialog d) {
        return String.valueOf(Shadows.shadowOf(d).getTitle());
    }
}
