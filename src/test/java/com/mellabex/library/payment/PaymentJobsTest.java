/*
 * Six Robolectric tests walk the payment screens with Pay's helpers: adding a card through
 * card.io's entry and 3-D Secure, a refused check, top-ups by voucher and by card, a top-up after
 * logging in, and paying a booking from the summary by card or by a prepaid balance. Every test
 * makes its own Host. All but the login test sign up a new customer, so each card list starts with
 * only its "add" row, and a list with one saved card is waited for as two rows. Every wait uses
 * Pay.WAIT.
 */
package com.mellabex.library.payment;

import static com.mellabex.library.payment.Pay.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.booking.BeforeThanksForBookingActivity;
import com.mellabex.library.booking.Summary;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.login.controller.LoginActivity;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PaymentData;

import io.card.payment.DataEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Jobs 19 (payment cards) and 20 (top up), and paying a booking, through the screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /** Profile → cards → new card (card.io's entry, as no camera is here) → registration → 3-D Secure → listed. */
    @Test
    public void addCardWithSecurityCheck() throws Exception {
        Host host = new Host();
        // signUp returns the customer summary screen, whose cardRL opens the payments profile.
        Pay.click(host.signUp("Ada", Host.phone()), R.id.cardRL);
        PaymentsProfile profile = host.waitFor(PaymentsProfile.class, WAIT);
        ListView list = (ListView) profile.findViewById(R.id.listCards);
        Pay.rows(host, list, 1);
        NewPaymentCard card = Pay.newCard(host, list);
        // The scan button opens card.io's DataEntryActivity, whose number and expiry are typed
        // below instead of scanned.
        Pay.click(card, R.id.scanCardB);
        DataEntryActivity entry = host.waitFor(DataEntryActivity.class, WAIT);
        ((EditText) entry.findViewById(100)).setText("4111111111111111"); // card.io's number and expiry fields
        ((EditText) entry.findViewById(101)).setText("07/31");
        ((ViewGroup) entry.findViewById(2)).getChildAt(0).performClick(); // its "Done"
        // The same new-card screen comes back with card.io's number already filled in; the CVV is
        // still typed by hand.
        host.waitFor(NewPaymentCard.class, WAIT);
        assertEquals("4111111111111111", Host.text(card, R.id.creditCardNumber));
        Host.type(card, R.id.lastName, "Payer");
        Host.type(card, R.id.cvv, "123");
        Pay.click(card, R.id.submit);
        Pay.passSecurityCheck(host);
        Pay.answer(host, R.string.p_csc_message_success);
        host.waitFor(PaymentsProfile.class, WAIT);
        // Two rows now: the new card at position 0 and the "add" row last.
        TextView info = (TextView) Pay.rows(host, list, 2).getView(0, null, list).findViewById(R.id.cardInfo);
        assertEquals("7/31  xxxx xxxx xxxx 1111", info.getText().toString()); // expiry and the masked number
    }

    /** 3-D Secure refused: its message, closed with back, reports the check failed to the card screen. */
    @Test
    public void refusedSecurityCheckReportsFailure() throws Exception {
        Host host = new Host();
        Pay.click(host.signUp("Ada", Host.phone()), R.id.cardRL);
        ListView list = (ListView) host.waitFor(PaymentsProfile.class, WAIT).findViewById(R.id.listCards);
        Pay.rows(host, list, 1);
        Pay.enterCard(host, Pay.newCard(host, list), "4111111111111111", "123");
        // With false, the page's callback gets an altered answer, so the check is refused.
        CardSecurityCheck check = Pay.securityCheck(host, false);
        // Cancelling the refusal message acts as closing it with back; the check screen must then
        // finish with RESULT_CANCELED.
        host.waitDialog(R.id.yes).cancel();
        host.runUntil("the check closed", check::isFinishing, WAIT);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());
    }

    /** Vouchers in the profile and on the top-up screen count once; a saved card tops the balance up. */
    @Test
    public void topUpByVoucherAndCard() throws Exception {
        Host host = new Host();
        CustomerSummary summary = host.signUp("Ada", Host.phone());
        Host.type(summary, R.id.voucherTxt, "WELCOME10");
        Pay.click(summary, R.id.topupVoucher);
        Pay.answer(host, "topped up with £10.00");
        assertEquals(10, Customer.getCustomerBalance(), 0.001);
        // The same code in lower case is refused and the balance stays at 10, so a voucher counts
        // only once whatever its case.
        Host.type(summary, R.id.voucherTxt, "welcome10");
        Pay.click(summary, R.id.topupVoucher);
        Pay.answer(host, "This voucher code is not valid or has been used already.");
        assertEquals(10, Customer.getCustomerBalance(), 0.001);

        Pay.click(summary, R.id.cardRL);
        PaymentsProfile profile = host.waitFor(PaymentsProfile.class, WAIT);
        Pay.click(profile, R.id.topup);
        TopUpAccount topUp = host.waitFor(TopUpAccount.class, WAIT);
        ListView list = (ListView) topUp.findViewById(R.id.listCards);
        Pay.rows(host, list, 1);
        Pay.addCard(host, list, "4111111111111111", "123");
        host.waitFor(TopUpAccount.class, WAIT);
        Pay.rows(host, list, 2);
        // The amount preset puts 15 in the amount field before a card is picked.
        Pay.click(topUp, R.id.amountP);
        assertEquals("15", Host.text(topUp, R.id.topupTxt));
        // Tapping the saved card asks for its CVV before the payment goes ahead.
        Host.tapRow(list, 0);
        Pay.cvv(host, "123");
        Pay.answer(host, "topped up with £15.00");
        host.waitFor(PaymentsProfile.class, WAIT);
        // 10 from the voucher plus 15 from the card gives 25.
        host.runUntil("the balance of 25", () -> Host.text(profile, R.id.balanceTxt).contains("25"), WAIT);

        // The same voucher is entered twice on the top-up screen: the first time it is accepted,
        // the second time it is refused.
        for (String result : new String[] {"topped up with £5.00", "has been used already"}) {
            Pay.click(profile, R.id.topup);
            TopUpAccount again = host.waitFor(TopUpAccount.class, WAIT);
            Host.type(again, R.id.voucherTxt, "SPRING5");
            Pay.click(again, R.id.topupVoucher);
            Pay.answer(host, result);
            // After a success the screen leaves by itself; after a refusal it stays on top and has
            // to be left with back.
            if (host.top() == again) {
                again.onBackPressed(); // refused: the person leaves the screen
            }
            host.waitFor(PaymentsProfile.class, WAIT);
        }
        // 10 + 15 + 5 = 30; the refused second entry added nothing.
        assertEquals(30, Customer.getCustomerBalance(), 0.001);
    }

    /** Logged out, the top-up screen asks for a login first, then comes back with its cards to top up from. */
    @Test
    public void topUpAfterLoggingIn() throws Exception {
        Host host = new Host();
        // "7" plus up to nine digits of nanoTime, e.g. 7123456789, gives each run a new phone
        // number; the customer made from it logs in with it below.
        String phone = "7" + String.valueOf(System.nanoTime() % 1000000000L);
        Host.customer("r" + phone + "@example.com", "+44" + phone);
        // Opened while logged out, the top-up screen first shows the login or register screen.
        host.launch(TopUpAccount.class, null);
        Pay.click(host.waitFor(LoginRegisterV2Activity.class, WAIT), R.id.lr_login_b);
        LoginActivity login = host.waitFor(LoginActivity.class, WAIT);
        Host.type(login, R.id.lr_login_username_et, phone);
        Host.type(login, R.id.lr_login_password_et, "secret1");
        Pay.click(login, R.id.lr_login_submit_b);
        TopUpAccount topUp = host.waitFor(TopUpAccount.class, WAIT);
        // After login the top-up screen comes back with its "add" row, so its card list works.
        Pay.rows(host, (ListView) topUp.findViewById(R.id.listCards), 1);
    }

    /** Summary, card payment: a saved card picked with its CVV (kept on the device), 3-D Secure, then the booking. */
    @Test
    public void payBookingByCard() throws Exception {
        Host host = new Host();
        Pay.click(host.signUp("Ada", Host.phone()), R.id.cardRL);
        ListView saved = (ListView) host.waitFor(PaymentsProfile.class, WAIT).findViewById(R.id.listCards);
        Pay.rows(host, saved, 1);
        // The card is saved from the profile first, so at payment time the cards list already
        // holds it with its CVV.
        Pay.addCard(host, saved, "5555555555554444", "321");
        Pay.rows(host, saved, 2);

        Summary summary = host.launch(Summary.class, Pay.summary());
        host.runUntil("the quote", () -> Pay.shown(summary.findViewById(R.id.card)), WAIT);
        Pay.click(summary, R.id.card);
        Pay.click(summary, R.id.submit);
        ListView list = (ListView) host.waitFor(PaymentCardsList.class, WAIT).findViewById(R.id.listCards);
        // Item 0 is the saved card; it is kept so that its stored CVV can be looked up at the end.
        PaymentData card = (PaymentData) Pay.rows(host, list, 2).getItem(0);
        Host.tapRow(list, 0);
        Pay.cvv(host, "321");
        host.waitFor(Summary.class, WAIT);
        // The booking confirmation, which names the destination, is answered before 3-D Secure and
        // again after it.
        Pay.answer(host, "Baker Street");
        Pay.passSecurityCheck(host);
        Pay.answer(host, R.string.p_csc_message_success);
        Pay.answer(host, "Baker Street");
        BeforeThanksForBookingActivity booked = host.waitFor(BeforeThanksForBookingActivity.class, WAIT);
        assertEquals(321, DBHelper.getInstance(booked).getCVV(booked, card).getCVV());
    }

    /**
     * Summary, prepaid with no balance: a booking top-up by a card added on the way (with the billing address that
     * this configuration asks for) goes with the booking.
     */
    @Test
    public void payBookingByBalanceToppedUp() throws Exception {
        Host host = new Host();
        // The value setParameter returns is put back in finally, so the forced billing address
        // applies only to this sign-up.
        Object forceAddress = StubServer.setParameter("credit_card_payments_force_address", true);
        try {
            host.signUp("Ada", Host.phone());
        } finally {
            StubServer.setParameter("credit_card_payments_force_address", forceAddress);
        }
        Summary summary = host.launch(Summary.class, Pay.summary());
        host.runUntil("the quote", () -> Pay.shown(summary.findViewById(R.id.prepaid)), WAIT);
        Pay.click(summary, R.id.prepaid);
        Pay.click(summary, R.id.submit);
        TopUpAccount topUp = host.waitFor(TopUpAccount.class, WAIT);
        // The top-up screen opens with a message about topping up for the booking, which must be
        // answered before any card is added.
        Pay.answer(host, R.string.p_tu_booking_topup_message);
        ListView list = (ListView) topUp.findViewById(R.id.listCards);
        Pay.rows(host, list, 1);
        Pay.addCard(host, list, "4111111111111111", "123");
        host.waitFor(TopUpAccount.class, WAIT);
        Pay.rows(host, list, 2);
        Host.tapRow(list, 0);
        Pay.cvv(host, "123");
        host.waitFor(Summary.class, WAIT);
        Pay.answer(host, "Baker Street");
        BookingData b = host.waitFor(BeforeThanksForBookingActivity.class, WAIT).getIntent()
                .getParcelableExtra("com.mellabex.library.model.BookingData");
        // the top-up covered the most the fare may be; the fare came off it
        double topped = Double.parseDouble(Host.text(topUp, R.id.topupTxt));
        // The top-up must cover the fare's maximum but stay under it by less than 0.05: with a
        // maximum of 12.34, only 12.34 to 12.38 pass.
        assertTrue(topped + " / " + b.getMaxPrice() + " / " + b.getPrice(), topped >= b.getMaxPrice() && topped < b.getMaxPrice() + 0.05);
        assertEquals(200, Customer.downloadCustomerDetailsFromServer());
        // The new balance equals the amount topped up less the fare actually charged, read back
        // after a fresh customer download.
        assertEquals(topped - b.getPrice(), Customer.getCustomerBalance(), 0.001);
    }
}
