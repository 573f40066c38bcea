/*
 * Robolectric tests that check how each status id in STATUSES is shown in the bookings list and on
 * the booking details screen, which buttons and tabs each status shows, when a rating screen
 * opens, and how server refusals are reported. Most tests build bookings with booking(), which
 * runs JSON through the app's own BookingData parser. details() logs in a customer if none is
 * logged in and launches BookingDetailsv2 with the booking as an extra. close() finishes that
 * screen so the next loop pass can launch a new one on the same Host. The last two tests use a
 * booking really made on the server through Host.book(), and the cancellation test restores the
 * moved clock in a finally block.
 */
package com.mellabex.library.mybookings;

import static com.mellabex.library.Host.text;
import static com.mellabex.library.mybookings.BookingSetup.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.R;
import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.booking.BookingsList;
import com.mellabex.library.booking.RateBooking;
import com.mellabex.library.data.Cache;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.MellabexServerCommunications;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The status rules of the bookings list and the booking details (status ids to text, which pages appear) and refusals. */
@RunWith(RobolectricTestRunner.class)
public class BookingStatusRulesTest {

    /** Status ids, each with the list's text and the details' text. */
    private static final Object[][] STATUSES = {
            {0, R.string.rmbl_allocating, R.string.bd_status_new},
            {1, R.string.rmbl_confirmed, R.string.bd_status_booked},
            {2, R.string.rmbl_confirmed, R.string.bd_status_booked},
            {3, R.string.rmbl_completed, R.string.bd_status_executed},
            {6, R.string.rmbl_completed, R.string.bd_status_billed},
            {74, R.string.rmbl_completed, R.string.bd_status_billed},
            {4, R.string.rmbl_cancelled, R.string.bd_status_cancelled_by_user},
            {31, R.string.rmbl_cancelled, R.string.bd_status_no_show},
            {45, R.string.rmbl_cancelled, R.string.bd_status_cancelled_by_company},
            {46, R.string.rmbl_cancelled, R.string.bd_status_cancelled_by_admin},
            {5, R.string.rmbl_expired, R.string.bd_status_expired},
            {71, R.string.rmbl_refunded, R.string.bd_status_refunded_by_company},
            {72, R.string.rmbl_refunded, R.string.bd_status_refunded_by_admin},
    };

    /**
     * Builds one booking per STATUSES row and caches them in table order, so adapter row i must
     * carry the list text of STATUSES[i].
     */
    @Test
    public void theListNamesEachStatus() throws Exception {
        Host host = new Host();
        Customer.login("rider@example.com", "secret1", "1");
        Customer.setPhoneNumberVerified(true);
        MellabexLib.getSharedPrefs().edit().putLong("timeLoggedIn", 0).commit(); // the stored list is used
        ArrayList<BookingData> list = new ArrayList<>();
        for (Object[] s : STATUSES) list.add(booking((Integer) s[0], false));
        // The parsed list is cached and an empty JSON object is saved as the list JSON before the
        // screen is launched, so both are in place when it starts.
        Cache.saveBookingListData(list);
        com.mellabex.library.utils.CommonUtils.saveBookingListJSON("{}");
        BookingsList screen = host.launch(BookingsList.class, new Intent().putExtra("menu_on", true));
        // Waits up to 5 s until the adapter holds all 13 rows, so the loop never reads a list that
        // is still filling.
        host.runUntil("the rows", () -> BookingSetup.list(screen).getAdapter().getCount() == STATUSES.length, 5000);
        for (int i = 0; i < STATUSES.length; i++) {
            // Column 0 of a row is its status text; for example ids 6 and 74 must both read
            // rmbl_completed, while on the details page they share bd_status_billed.
            assertEquals("status " + STATUSES[i][0], string((Integer) STATUSES[i][1]), BookingSetup.row(screen, i)[0]);
        }
    }

    /** The new info page (BookingInfoV3): text per status; cancel and preferences only while 0 to 2. */
    @Test
    public void theNewInfoPageNamesEachStatus() throws Exception {
        // Switched on before any details page is launched, so the pages use the v3 layout ids read
        // below.
        BookingSetup.config("new_booking_details_enabled", true);
        Host host = new Host();
        for (Object[] s : STATUSES) {
            int status = (Integer) s[0];
            BookingDetailsv2 d = details(host, booking(status, true));
            assertEquals("status " + status, string((Integer) s[2]), text(d, R.id.b_bookinginfo_v3_status_tv));
            // Only ids 0, 1 and 2 pass status <= 2, so only they expect a visible cancel button; 3
            // and every higher id in the table expect it hidden.
            assertEquals("status " + status, status <= 2,
                    d.findViewById(R.id.b_bookinginfo_v3_cancel_booking_b).getVisibility() == View.VISIBLE);
            // The preferences (radio option) button follows the same rule, but as enabled or
            // disabled rather than shown or hidden.
            assertEquals(status <= 2, d.findViewById(R.id.b_bookinginfo_v3_radio_option_b).isEnabled());
            close(host, d);
        }
    }

    /** The older info page (BookingInfo, when the configuration leaves new booking details off). */
    @Test
    public void theOlderInfoPageNamesEachStatus() throws Exception {
        // No configuration is set here, so the pages are expected to use the older layout ids
        // txtBookingStatus and b_bookinginfo_cancel_b.
        Host host = new Host();
        for (Object[] s : STATUSES) {
            int status = (Integer) s[0];
            BookingDetailsv2 d = details(host, booking(status, true));
            assertEquals("status " + status, string((Integer) s[2]), text(d, R.id.txtBookingStatus));
            assertEquals("status " + status, status <= 2,
                    d.findViewById(R.id.b_bookinginfo_cancel_b).getVisibility() == View.VISIBLE);
            close(host, d);
        }
    }

    /** Only a booking whose driver is on the way (2) has the driver page; the share page follows the configuration. */
    @Test
    public void thePagesFollowTheStatus() throws Exception {
        Host host = new Host();
        // Every status is checked once with location sharing on and once with it off.
        for (boolean share : new boolean[] {true, false}) {
            BookingSetup.config("share_my_location", share);
            for (int status : new int[] {0, 1, 2, 3, 4}) {
                BookingDetailsv2 d = details(host, booking(status, true));
                // The pseudo action bar and the driver tab show only for 2; for example 3
                // (completed) and 4 (cancelled) both expect them hidden.
                assertEquals("status " + status, status == 2, d.findViewById(R.id.pseudo_actionbar_ll).getVisibility() == View.VISIBLE);
                assertEquals(status == 2, d.findViewById(R.id.b_bdt_booking_details_pseudo_ab_driver_details_b).getVisibility() == View.VISIBLE);
                // The sharing tab needs both conditions: status 2 with sharing off expects it
                // hidden.
                assertEquals(status == 2 && share,
                        d.findViewById(R.id.b_bdt_booking_details_pseudo_ab_location_sharing_b).getVisibility() == View.VISIBLE);
                close(host, d);
            }
        }
    }

    /** Opening a completed, unrated booking asks for a rating; a rated or unfinished one does not. */
    @Test
    public void onlyACompletedUnratedBookingAsksForARating() throws Exception {
        Host host = new Host();
        // Status 3 with ratingFromCustomerId -1 is completed and unrated, so RateBooking must come
        // up within 5 s.
        details(host, booking(3, false));
        host.waitFor(RateBooking.class, 5000);
        // The negative cases are a rated completed booking and an unrated one that is still in
        // progress (2); each runs on its own new Host.
        for (BookingData b : new BookingData[] {booking(3, true), booking(2, false)}) {
            Host other = new Host();
            details(other, b);
            // Gives a rating screen 500 ms to appear before asserting that it did not.
            other.run(500);
            assertFalse(other.top() instanceof RateBooking);
        }
    }

    /** The server refuses to rate a booking that is not completed: the screen says so and stays open. */
    @Test
    public void aRefusedRatingIsReported() throws Exception {
        Host host = new Host();
        Host.loggedIn();
        int id = Host.book();
        // The server's own details for the new booking go in under the same extra key that
        // details() uses.
        RateBooking rate = host.launch(RateBooking.class, new Intent().putExtra("com.mellabex.library.model.BookingData",
                MellabexServerCommunications.getBookingDetails("" + id)));
        host.run(500);
        // All three bars get a rating of 4 before submitting.
        for (int bar : new int[] {R.id.ratingOne, R.id.ratingTwo, R.id.ratingThree}) ((RatingBar) rate.findViewById(bar)).setRating(4);
        rate.findViewById(R.id.submit).performClick();
        // Waits up to 10 s until the latest dialog is one that has an ok button, meaning the
        // server's answer has arrived.
        host.runUntil("the answer", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null, 10000);
        Dialog answer = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.rb_confirm_fail_booking), ((TextView) answer.findViewById(R.id.message)).getText().toString());
        answer.findViewById(R.id.ok).performClick();
        // After ok, the screen must not be finishing; the refusal leaves it open.
        assertFalse(rate.isFinishing());
    }

    /** Cancelling a booking the server has already completed (the page was out of date) fails with a message. */
    @Test
    public void aRefusedCancellationIsReported() throws Exception {
        Host host = new Host();
        Host.loggedIn();
        int id = Host.book();
        // Fetched before the clock moves, so this copy goes out of date once the server completes
        // the booking.
        BookingData shown = MellabexServerCommunications.getBookingDetails("" + id);
        // Moves the clock forward one hour, after which the server is expected to hold the booking
        // as completed (3).
        BookingSetup.advance(3600000);
        try {
            // Marking the old copy as 2 makes the page show the driver tab, which holds the cancel
            // button used below.
            shown.setStatusId(2);
            BookingDetailsv2 d = details(host, shown);
            d.findViewById(R.id.b_bdt_booking_details_pseudo_ab_driver_details_b).performClick();
            // Gives the driver tab 200 ms to lay out before its cancel button is clicked.
            host.run(200);
            d.findViewById(R.id.b_bookinginfo_v3_driver_cancel_booking_b).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
            host.runUntil("the answer", () -> string(R.string.b_bdt_cancel_error).equals(ShadowToast.getTextOfLatestToast()), 10000);
            // The server still holds status 3, so the refused cancellation changed nothing.
            assertEquals(3, MellabexServerCommunications.getBookingDetails("" + id).getStatusId().intValue());
        } finally {
            // Runs even when an assertion fails, so the clock is put back whatever happens in the
            // test.
            BookingSetup.restoreClock();
        }
    }

    private static BookingDetailsv2 details(Host host, BookingData b) {
        // Logs in the fixed customer only when nobody is logged in, so tests that logged in
        // through Host.loggedIn() keep their own account.
        if (!Customer.isLoggedIn()) Customer.login("rider@example.com", "secret1", "1");
        BookingDetailsv2 d = host.launch(BookingDetailsv2.class, new Intent().putExtra("com.mellabex.library.model.BookingData", b));
        // Runs the looper for 200 ms so the page can lay out before callers read its views.
        host.run(200);
        return d;
    }

    private static void close(Host host, BookingDetailsv2 d) {
        // Runs the looper for 100 ms after finish so the close is processed before the next
        // launch.
        d.finish();
        host.run(100);
    }

    /** A booking as the server lists it, read by the app's own parser; its journey is tomorrow. */
    static BookingData booking(int status, boolean rated) throws Exception {
        // The journey time is now plus 86400000 ms (one day), formatted as yyyy-MM-dd HH:mm:ss.
        String tomorrow = com.mellabex.library.utils.CommonUtils.getDateString(
                new java.util.Date(System.currentTimeMillis() + 86400000L), "yyyy-MM-dd HH:mm:ss");
        // The id is 4000 plus the status, so every status gets its own id (3 gives 4003); a rated
        // booking has ratingFromCustomerId 77 and an unrated one has -1.
        JSONObject j = new JSONObject().put("id", 4000 + status).put("statusId", status).put("date", tomorrow)
                .put("created", tomorrow).put("ratingFromCustomerId", rated ? 77 : -1).put("fareType", "standard")
                .put("originAddress", "Trafalgar Square").put("originCity", "London").put("originLatitude", 51.508)
                .put("originLongitude", -0.1281).put("destinationAddress", "Praed Street").put("destinationCity", "London")
                .put("destinationLatitude", 51.5154).put("destinationLongitude", -0.1755).put("totalCustomerPrice", 12.5)
                .put("vehicleCategory", new JSONObject().put("id", 1).put("name", "Saloon").put("capacityPassengers", 4))
                .put("options", new JSONObject().put("bookingOption", new org.json.JSONArray()));
        BookingData b = new BookingData();
        b.fromJson(j);
        return b;
    }
}
