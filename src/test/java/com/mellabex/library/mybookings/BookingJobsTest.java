/*
 * Drives the customer's booking screens end to end under Robolectric: each test logs in through
 * Host, places a booking on the StubServer backend, opens it from the drawer list or by launching
 * an activity with the BookingData extra, and then checks list rows, the details pages,
 * cancelling, return bookings, in-ride options and rating. Host keeps the activity stack, runs the
 * main looper for a given number of milliseconds and polls conditions with runUntil, so every wait
 * has a limit. setUp slows the server's booking clock so that a new booking stays allocating, and
 * tests that need a later state jump ahead with BookingSetup.advance. tearDown finishes the
 * activities and then restores the clock, so one test's screens and server time do not carry into
 * the next.
 */
package com.mellabex.library.mybookings;

import static com.mellabex.library.Host.text;
import static com.mellabex.library.mybookings.BookingSetup.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.SplashScreenActivity;
import com.mellabex.library.booking.BeforeThanksForBookingActivity;
import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.booking.BookingUtils;
import com.mellabex.library.booking.BookingsList;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.booking.RateBooking;
import com.mellabex.library.booking.ThanksForBooking;
import com.mellabex.library.booking.options.BookingOptionRadioStationSelectorActivity;
import com.mellabex.library.booking.options.BookingOptionTemperatureSelectorActivity;
import com.mellabex.library.booking.views.NewBookingAddressBar;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.booking.fragments.BookingInfoV3;
import com.mellabex.library.booking.fragments.DriverInfov2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs on the customer's bookings, from the start of the app, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

    /**
     * Created fresh in setUp; it holds the launched activities and the intents sent outside the
     * app.
     */
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Must run before any booking is placed, so that the new booking's status moves slowly
        // enough for the allocating and new-status assertions.
        BookingSetup.slowClock();
    }

    /** The screens close as when the app ends (their progress loops stop), and the server's clock is put back. */
    @After
    public void tearDown() {
        for (Activity a : host.stack) a.finish();
        // Looper time lets the finish callbacks run before the server clock changes underneath the
        // screens.
        host.run(100);
        // Undoes everything advance() added, so the next test starts from the clock it would
        // otherwise have.
        BookingSetup.restoreClock();
    }

    /** Job 12: drawer "My bookings" lists the booking, nags about the unverified phone, and a tap opens it. */
    @Test
    public void myBookingsListsTheBookingAndOpensIt() throws Exception {
        // loggedIn must come before book, which returns the new booking's id on the server.
        Host.loggedIn();
        int id = Host.book();
        BookingsList list = BookingSetup.openMyBookings(host, host.home());

        // row() yields status, date, from and to; under the slowed clock a fresh booking still
        // reads allocating.
        String[] row = BookingSetup.row(list, 0);
        assertEquals(string(R.string.rmbl_allocating), row[0]);
        // Passing the text as the message shows the actual date cell on failure; only the presence
        // of a digit is checked.
        assertTrue(row[1], row[1].matches(".*\\d.*"));
        assertTrue(row[2], row[2].contains("Trafalgar Square"));
        assertTrue(row[3], row[3].contains("Praed Street"));
        // The prompt is recognised by its description view, because another dialog may be the
        // latest one first; the poll gives up after 10000 ms.
        host.runUntil("the phone verification prompt", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.description) != null, 10000);
        Dialog nag = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) nag.findViewById(R.id.description)).getText().toString().startsWith("Please verify"));
        nag.findViewById(R.id.no).performClick();

        // A null view at position 0 still fires the list's item click listener for the first row.
        BookingSetup.list(list).performItemClick(null, 0, 0);
        BookingDetailsv2 details = host.waitFor(BookingDetailsv2.class, 10000);
        // mData is the BookingData the details page opened with, so its id must equal the one
        // book() returned.
        assertEquals(id, details.mData.getId());
    }

    /** Job 13: details follow the booking as the stand-in moves it on; the driver page shows and tracks the driver. */
    @Test
    public void detailsTrackTheDriver() throws Exception {
        BookingDetailsv2 d = details();
        View driverTab = d.findViewById(R.id.b_bdt_booking_details_pseudo_ab_driver_details_b);
        assertTrue(fragment(d, BookingInfoV3.class) != null);
        assertEquals(string(R.string.bd_status_new), text(d, R.id.b_bookinginfo_v3_status_tv));
        // While the status is new the driver tab stays hidden.
        assertEquals(View.GONE, driverTab.getVisibility());
        BookingInfoV3 info = fragment(d, BookingInfoV3.class);
        host.run(5100); // the first refresh, while the waiting bar runs
        // The fetch task field is read by reflection; its return to null marks the refresh as
        // finished, and the status is still new because the slowed clock has not moved the booking
        // on.
        host.runUntil("the first refresh", () -> ReflectionHelpers.getField(info, "mBookingDetailsFetcherAsyncTask") == null, 10000);
        assertEquals(string(R.string.bd_status_new), text(d, R.id.b_bookinginfo_v3_status_tv));

        // advance divides by the 0.05 clock factor, so these 25000 ms of booking time move the
        // server clock by 500000 ms.
        BookingSetup.advance(25000);
        // The tab appears only after a refresh reads the new status, and the location-sharing
        // button is shown at the same time.
        host.runUntil("the driver tab", () -> driverTab.getVisibility() == View.VISIBLE, 15000);
        assertEquals(string(R.string.bd_status_booked), text(d, R.id.b_bookinginfo_v3_status_tv));
        assertEquals(View.VISIBLE, d.findViewById(R.id.b_bdt_booking_details_pseudo_ab_location_sharing_b).getVisibility());
        driverTab.performClick();
        host.runUntil("the driver's ETA", () -> d.findViewById(R.id.etaRL).getVisibility() == View.VISIBLE, 15000);
        assertEquals("Sam Okafor", text(d, R.id.driverName));
        assertEquals("Silver TOYOTA Prius (LX19 CAB)", text(d, R.id.vehicleMake));
        // The ETA text starts with the tmd_eta_1 string followed by a space.
        assertTrue(text(d, R.id.eta), text(d, R.id.eta).startsWith(string(R.string.tmd_eta_1) + " "));
        assertTrue(text(d, R.id.eta), text(d, R.id.eta).contains("\n(")); // the minutes from the distance matrix
        assertTrue(text(d, R.id.infoLocation).startsWith(string(R.string.tmd_info_location)));
        ImageView photo = (ImageView) d.findViewById(R.id.driverImage);
        host.runUntil("the driver's photo", () -> photo.getDrawable() instanceof BitmapDrawable, 10000);
        // The photo loads asynchronously, so the check waits for a BitmapDrawable and then
        // confirms it is 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // the map frames the pickup and the driver, who is on the way from the north
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment(d, DriverInfov2.class).getChildFragmentManager()
                .findFragmentById(R.id.b_driverinfo_map_container)).getMapAsync(m -> map[0] = m);
        // getMapAsync calls back through the looper, so the one-element array is filled only while
        // runUntil runs it.
        host.runUntil("the map", () -> map[0] != null, 1000);
        assertTrue(map[0].getCameraPosition().target.latitude > 51.5085);

        d.findViewById(R.id.driverPhone).performClick();
        host.run(100);
        // The phone button's call intent is the latest one the app sent outside itself.
        Intent call = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel: URI must carry the driver's phone exactly as the booking data gives it.
        assertEquals("tel:+447700900201", call.getDataString());

        // paused while a refresh's fetch runs, resumed once it ended: one refresh stays scheduled, not two
        DriverInfov2 driver = fragment(d, DriverInfov2.class);
        // mRepeatTrackingAgain is the runnable the driver page posts on the main looper; running
        // it by hand starts a fetch.
        Runnable refresh = ReflectionHelpers.getField(driver, "mRepeatTrackingAgain");
        refresh.run();
        host.controller(d).pause();
        host.run(1000);
        // Pausing while that fetch runs must leave no copy of the runnable queued, even after 1000
        // ms.
        assertEquals(0, pending(refresh));
        host.controller(d).resume();
        // Resuming schedules the refresh again; the extra second afterwards gives a duplicate time
        // to appear, and the count must still be 1.
        host.runUntil("the resumed fetch", () -> pending(refresh) > 0, 10000);
        host.run(1000);
        assertEquals(1, pending(refresh));
    }

    /** How often the main looper holds this runnable. */
    private static int pending(Runnable r) {
        // Walks the MessageQueue's internal linked list through its mMessages and next fields by
        // reflection, counting messages whose callback is this very runnable; identity, not
        // equals, is compared.
        int n = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() == r) n++;
        }
        return n;
    }

    /** Job 14: cancel from the info page, confirmed; the list then shows the booking cancelled. */
    @Test
    public void cancelFromTheInfoPage() throws Exception {
        BookingDetailsv2 d = details();
        d.findViewById(R.id.b_bookinginfo_v3_cancel_booking_b).performClick();
        // The confirmation is the latest dialog; yes sends the cancellation.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // The toast text is compared as a literal, not through a string resource.
        host.runUntil("the cancellation", () -> "Your booking is cancelled.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        host.runUntil("the refreshed status", () -> text(d, R.id.b_bookinginfo_v3_status_tv)
                .equals(string(R.string.bd_status_cancelled_by_user)), 15000);
        // Once the booking is cancelled, its cancel button is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.b_bookinginfo_v3_cancel_booking_b).getVisibility());

        // Back returns to the list, which reloads; runUntil waits until the first row reads
        // cancelled.
        d.onBackPressed();
        BookingsList again = host.waitFor(BookingsList.class, 10000);
        host.runUntil("the cancelled row", () -> BookingSetup.list(again).getAdapter().getCount() > 0
                && BookingSetup.row(again, 0)[0].equals(string(R.string.rmbl_cancelled)), 15000);
    }

    /** Job 14, from the confirming screen: its menu's cancel, confirmed, cancels and opens the details. */
    @Test
    public void cancelFromTheConfirmingScreenMenu() throws Exception {
        Host.loggedIn();
        int id = Host.book();
        // Launched directly with the BookingData fetched from the server, bypassing the
        // new-booking screens.
        BeforeThanksForBookingActivity confirming = host.launch(BeforeThanksForBookingActivity.class, new Intent()
                .putExtra("com.mellabex.library.model.BookingData", MellabexServerCommunications.getBookingDetails("" + id)));
        // The menu item action_action is the confirming screen's cancel.
        shadowOf(confirming).clickMenuItem(R.id.action_action);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        BookingDetailsv2 d = host.waitFor(BookingDetailsv2.class, 10000);
        // After the cancel, status id 4 must be on both the page's data and the server's booking.
        assertEquals(4, d.mData.getStatusId().intValue());
        assertEquals(4, MellabexServerCommunications.getBookingDetails("" + id).getStatusId().intValue());
    }

    /** Job 14, from the driver page of a booking whose driver is on the way. */
    @Test
    public void cancelFromTheDriverPage() throws Exception {
        Host.loggedIn();
        int id = Host.book();
        // Moved on before the details are fetched, so the BookingData passed in already has a
        // driver on the way.
        BookingSetup.advance(25000);
        BookingDetailsv2 d = host.launch(BookingDetailsv2.class, new Intent()
                .putExtra("com.mellabex.library.model.BookingData", MellabexServerCommunications.getBookingDetails("" + id)));
        d.findViewById(R.id.b_bdt_booking_details_pseudo_ab_driver_details_b).performClick();
        // Gives the driver page 500 ms to attach before its cancel button is looked up.
        host.run(500);
        d.findViewById(R.id.b_bookinginfo_v3_driver_cancel_booking_b).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        host.runUntil("the cancellation", () -> "Your booking is cancelled.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(4, d.mData.getStatusId().intValue());
        assertEquals(4, MellabexServerCommunications.getBookingDetails("" + id).getStatusId().intValue());
    }

    /** Job 15: "book return" on the info page opens a new booking with the addresses swapped. */
    @Test
    public void bookTheReturnJourney() throws Exception {
        Host.loggedIn();
        Host.book();
        // Kept so the later check can prove the same home screen instance is reused.
        NewBookingV2 home = host.home();
        BookingSetup.list(BookingSetup.openMyBookings(host, home)).performItemClick(null, 0, 0);
        BookingDetailsv2 d = host.waitFor(BookingDetailsv2.class, 10000);
        d.findViewById(R.id.b_bookinginfo_v3_book_return_b).performClick();
        NewBookingV2 ret = host.waitFor(NewBookingV2.class, 20000);
        assertTrue(ret == home); // the home screen takes the journey (CLEAR_TOP, SINGLE_TOP)
        // The screen is ready once the progress bar with this id stops showing.
        host.runUntil("the coverage of the new pickup", () -> ret.findViewById(R.id.b_bookinginfo_v3_status_progress_pb)
                .getVisibility() != View.VISIBLE, 20000);
        String from = ((NewBookingAddressBar) ret.findViewById(R.id.bookingFromAddressV)).getAddressBarButton().getText().toString();
        String to = ((NewBookingAddressBar) ret.findViewById(R.id.bookingToAddressV)).getAddressBarButton().getText().toString();
        // The addresses are swapped: the original destination is now the pickup and the original
        // pickup is the destination.
        assertTrue(from, from.contains("Praed Street"));
        assertTrue(to, to.startsWith("Trafalgar Square"));
    }

    /** Jobs 14 and 15 on the older info page (BookingInfo, when the configuration leaves new booking details off). */
    @Test
    public void theOlderInfoPageCancelsAndBooksAgain() throws Exception {
        Host.loggedIn();
        int id = Host.book();
        // Which info page appears depends on the configuration; this test relies on the older
        // page's view ids.
        BookingDetailsv2 d = host.launch(BookingDetailsv2.class, new Intent()
                .putExtra("com.mellabex.library.model.BookingData", MellabexServerCommunications.getBookingDetails("" + id)));
        host.run(500);
        d.findViewById(R.id.b_bookinginfo_cancel_b).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        host.runUntil("the cancellation", () -> "Your booking is cancelled.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The older page shows the status in txtBookingStatus rather than in the v3 status view.
        assertEquals(string(R.string.bd_status_cancelled_by_user), text(d, R.id.txtBookingStatus));
        assertEquals(4, MellabexServerCommunications.getBookingDetails("" + id).getStatusId().intValue());

        // Book again keeps the original direction, so the destination still reads Praed Street.
        d.findViewById(R.id.b_bookinginfo_bookagain_b).performClick();
        NewBookingV2 again = host.waitFor(NewBookingV2.class, 20000);
        host.run(1000);
        String to = ((NewBookingAddressBar) again.findViewById(R.id.bookingToAddressV)).getAddressBarButton().getText().toString();
        assertTrue(to, to.startsWith("Praed Street"));
    }

    /** Job 16: radio station and temperature chosen on the info page are stored on the booking and shown. */
    @Test
    public void setInRideOptions() throws Exception {
        BookingDetailsv2 d = details();
        int id = d.mData.getId();
        assertEquals(View.VISIBLE, d.findViewById(R.id.b_bookinginfo_v3_preferences_ll).getVisibility());

        d.findViewById(R.id.b_bookinginfo_v3_radio_option_b).performClick();
        BookingOptionRadioStationSelectorActivity radio = host.waitFor(BookingOptionRadioStationSelectorActivity.class, 5000);
        ((ListView) radio.findViewById(R.id.b_bookingoption_radio_selector_listview)).performItemClick(null, 4, 4);
        radio.findViewById(R.id.b_bookingoption_radio_selector_apply_b).performClick();
        host.waitFor(BookingDetailsv2.class, 5000);
        d.findViewById(R.id.b_bookinginfo_v3_temperature_option_b).performClick();
        BookingOptionTemperatureSelectorActivity temp = host.waitFor(BookingOptionTemperatureSelectorActivity.class, 5000);
        ((SeekBar) temp.findViewById(R.id.b_bookingoption_temp_selector_sb)).setProgress(3);
        temp.findViewById(R.id.b_bookingoption_temp_selector_apply_b).performClick();
        host.waitFor(BookingDetailsv2.class, 5000);

        // The options reach the server in the background, so the booking is polled until both are
        // present.
        host.runUntil("both options on the server", () -> {
            BookingData b = MellabexServerCommunications.getBookingDetails(String.valueOf(id));
            return b.getBookingOptions().size() == 2;
        }, 10000);
        BookingData stored = MellabexServerCommunications.getBookingDetails(String.valueOf(id));
        // The stored list puts the radio option first and the temperature second.
        assertEquals("Capital FM", stored.getBookingOptions().get(0).getValue());
        assertEquals("21", stored.getBookingOptions().get(1).getValue());
        host.run(6000); // the page refreshes from the server
        // After the refresh each button ends with its stored value; the temperature also shows the
        // degree sign and C.
        assertTrue(text(d, R.id.b_bookinginfo_v3_radio_option_b).endsWith(" Capital FM"));
        assertTrue(text(d, R.id.b_bookinginfo_v3_temperature_option_b).endsWith(" 21\u00B0C"));
    }

    /** Job 17: a completed booking opens the rating screen from its details; a push (event 150) reopens it. */
    @Test
    public void rateACompletedBooking() throws Exception {
        Host.loggedIn();
        int id = Host.book();
        // One hour of booking time completes the booking; with the 0.05 factor the server clock
        // moves by 72000000 ms.
        BookingSetup.advance(3600000);
        BookingsList list = BookingSetup.openMyBookings(host, host.home());
        assertEquals(string(R.string.rmbl_completed), BookingSetup.row(list, 0)[0]);
        BookingSetup.list(list).performItemClick(null, 0, 0);
        // Tapping a completed booking opens the rating screen rather than the details.
        RateBooking rate = host.waitFor(RateBooking.class, 10000);
        host.run(500);
        ((RatingBar) rate.findViewById(R.id.ratingOne)).setRating(5);
        ((RatingBar) rate.findViewById(R.id.ratingTwo)).setRating(4);
        ((RatingBar) rate.findViewById(R.id.ratingThree)).setRating(1);
        // With these three ratings the complaint section is visible, so its tick and comment can
        // be filled in.
        assertEquals(View.VISIBLE, rate.findViewById(R.id.complaintLL).getVisibility());
        ((CheckBox) rate.findViewById(R.id.complaintTick)).setChecked(true);
        ((EditText) rate.findViewById(R.id.comments)).setText("Late by ten minutes");
        rate.findViewById(R.id.submit).performClick();
        host.runUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null, 10000);
        Dialog done = ShadowDialog.getLatestDialog();
        // The confirmation text must be rb_confirm_neg for these ratings with a complaint.
        assertEquals(string(R.string.rb_confirm_neg), ((TextView) done.findViewById(R.id.message)).getText().toString());
        done.findViewById(R.id.ok).performClick();
        host.waitFor(BookingDetailsv2.class, 5000);
        // the refreshed list (BookingListDownloaderService) holds the rating
        host.runUntil("the refreshed list", () -> BookingUtils.getBookingDataForThisBookingFromList(BookingUtils
                .parseBookingListResponse(rate, CommonUtils.getBookingListJSON()), id).hasRating(), 10000);

        // The splash screen launched with event_id 150 and the booking id takes the same path as
        // the push, and may need up to 60000 ms to reach RateBooking.
        host.launch(SplashScreenActivity.class, new Intent().putExtra("event_id", "150").putExtra("booking_id", "" + id));
        RateBooking again = host.waitFor(RateBooking.class, 60000);
        // The stored rating fills the bars asynchronously, so the third bar is polled before the
        // other fields are checked.
        host.runUntil("the stored rating", () -> ((RatingBar) again.findViewById(R.id.ratingThree)).getRating() == 1, 10000);
        assertEquals(5, ((RatingBar) again.findViewById(R.id.ratingOne)).getRating(), 0);
        assertEquals(4, ((RatingBar) again.findViewById(R.id.ratingTwo)).getRating(), 0);
        assertTrue(((CheckBox) again.findViewById(R.id.complaintTick)).isChecked());
        assertEquals("Late by ten minutes", text(again, R.id.comments));
        // An already rated booking hides the submit button.
        assertEquals(View.GONE, again.findViewById(R.id.submit).getVisibility());
    }

    /** ThanksForBooking (nothing in the code starts it): its page, and "continue" opens the bookings list. */
    @Test
    public void thanksForBookingContinuesToTheList() throws Exception {
        Host.loggedIn();
        // The referrals flag is written to the config preferences before launch, so the page shows
        // its fragment container.
        BookingSetup.config("referrals", true);
        ThanksForBooking thanks = host.launch(ThanksForBooking.class, null);
        assertEquals(View.VISIBLE, thanks.findViewById(R.id.b_tfb_fragment_container).getVisibility());
        thanks.findViewById(R.id.continueB).performClick();
        host.waitFor(BookingsList.class, 10000);
        // Besides opening the list, continue finishes the thanks screen.
        assertTrue(thanks.isFinishing());
    }

    /** A logged-in customer with one booking, opened from "My bookings". */
    private BookingDetailsv2 details() throws Exception {
        Host.loggedIn();
        Host.book();
        BookingsList list = BookingSetup.openMyBookings(host, host.home());
        BookingSetup.list(list).performItemClick(null, 0, 0);
        return host.waitFor(BookingDetailsv2.class, 10000);
    }

    /**
     * Returns the first fragment of the given class among the activity's support fragment
     * manager's fragments, or null; child fragments are not searched.
     */
    private static <T extends Fragment> T fragment(BookingDetailsv2 d, Class<T> cls) {
        for (Fragment f : d.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }
}
