/*
 * Runs whole booking flows under Robolectric. Each test creates an account on StubServer, launches
 * the app, and acts on the home screen (NewBookingV2), Search, Summary and the screens after
 * confirmation as a person would, then reads back what the server holds through HTTPUtils. The
 * static helpers at the end are shared with the other booking tests. account sets the static id
 * and phone that the login calls and callers read afterwards, so it must run before them. Tests
 * that book speed up the server's clock with a system property, and the After method clears it.
 */
package com.mellabex.library.booking;

import static com.mellabex.library.Host.dialog;
import static com.mellabex.library.Host.find;
import static com.mellabex.library.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.booking.search.SearchCategoryAdapter;
import com.mellabex.library.booking.views.OptionsRow;
import com.mellabex.library.SplashScreenActivity;
import com.mellabex.library.customer.StartupRegisterActivity;
import com.mellabex.library.model.Coverage;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.viewsutils.UbiDatePicker;
import com.mellabex.library.viewsutils.UbiTimePicker;
import com.mellabex.library.viewsutils.iconviews.UbiIconTextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

/** Booking a cab from the home screen against the stand-in server: job 8 of jobs.md. */
@RunWith(RobolectricTestRunner.class)
public class NewBookingJobTest {

    /**
     * The upper limit in milliseconds for each runUntil and waitFor; one wait for the driver uses
     * 60000 instead.
     */
    static final long WAIT = 30000;

    /** The stand-in's bookings move on 60 times faster in the tests that book; back to real time after. */
    @After
    public void realTime() {
        // Runs after every test, pass or fail, so a later test never inherits the sped-up clock.
        System.clearProperty("stubserver.clockFactor");
    }

    /** Later in the day by an hour, pickup from the map centre, destination found in Search, cash. */
    @Test
    public void bookACabForLaterFromTheHomeScreen() throws Exception {
        // The factor of 60 holds only until realTime clears it after this test.
        System.setProperty("stubserver.clockFactor", "60");
        Host host = new Host();
        String phone = account();
        // The customer is logged in with the id stored by account before the app starts, so no
        // registration screen has to be skipped.
        Customer.login(phone, "secret1", String.valueOf(id));
        host.launch(SplashScreenActivity.class, null);
        NewBookingV2 home = host.waitFor(NewBookingV2.class, WAIT);

        // the pickup follows the map's centre, reverse geocoded; dragging the map moves it
        host.runUntil("the pickup", () -> !home.mBooking.getFrom().getFullAddress().isEmpty(), WAIT);
        // The first address is kept so the next wait can tell that the drag changed it.
        String first = home.mBooking.getFrom().getFullAddress();
        // A drag of 120 pixels upward.
        drag(home, 0, -120);
        host.runUntil("the moved pickup", () -> !home.mBooking.getFrom().getFullAddress().equals(first)
                && !home.mBooking.getFrom().getFullAddress().isEmpty(), WAIT);

        // house number and building of the pickup through the place editor
        home.findViewById(R.id.bookingFromAddressV).findViewById(R.id.b_nb_addbar_editB).performClick();
        type(home, R.id.b_nb_pe_house_number_et, "12");
        type(home, R.id.b_nb_pe_bulding_details_et, "Lobby");
        // the pickup's editor offers a note for the driver, and the booking carries it
        assertEquals(View.VISIBLE, home.findViewById(R.id.b_nb_pe_extra_instructions_et).getVisibility());
        type(home, R.id.b_nb_pe_extra_instructions_et, "Ring twice");
        home.findViewById(R.id.b_nb_pe_done_b).performClick();
        // Lets the work from the done click finish before the booking is read.
        host.run(500);
        assertEquals("Ring twice", home.mBooking.getJourneyOptionalData().getPickupNotes());

        // the destination through Search: typed, a Google result (its details fetched), starred as a favourite
        home.findViewById(R.id.bookingToAddressV).findViewById(R.id.b_nb_addbar_addressB).performClick();
        Search search = host.waitFor(Search.class, WAIT);
        // google true picks the first result with the google flag, and star true first stars the
        // first backend result.
        pick(host, search, "Baker Street", true, true);
        host.waitFor(NewBookingV2.class, WAIT);
        assertEquals("221B", home.mBooking.getTo().getStreetNumber());
        assertEquals("Baker Street", home.mBooking.getTo().getStreet());

        // later: the book-later tab, then a time an hour on in the picker
        home.findViewById(R.id.b_new_booking_pseudo_ab_book_later_b).performClick();
        home.findViewById(R.id.b_nb_time_change_b).performClick();
        Dialog picker = dialog(R.id.b_timerpicker_timerpicker);
        // An hour ahead sets both pickers. The check below only asks for more than 50 minutes
        // ahead, which leaves room for rounding in the pickers.
        Date later = new Date(System.currentTimeMillis() + 3600000L);
        ((UbiDatePicker) picker.findViewById(R.id.b_timerpicker_datepicker)).setDate(later);
        ((UbiTimePicker) picker.findViewById(R.id.b_timerpicker_timerpicker)).setTime(later);
        picker.findViewById(R.id.yes).performClick();
        // An hour ahead is past the 10-minute ASAP limit, so the booking is not ASAP.
        assertFalse(home.mBooking.isAsap());
        Date when = home.mBooking.getDate();
        assertTrue(when.getTime() > System.currentTimeMillis() + 50 * 60000L);

        // three passengers for the journey
        ((OptionsRow) home.findViewById(R.id.passengerRow)).setOptionValue(3);
        // setOptionValue only sets the row, and Done applies it to the booking.
        home.findViewById(R.id.optionsDoneB).performClick();

        // the vehicle category: the second of the grid
        GridView grid = (GridView) home.findViewById(R.id.b_newbooking_vehicleSelector_twv);
        host.runUntil("the vehicles", () -> grid.getAdapter().getCount() > 1, WAIT);
        // Position 1 is the second category. Its id is kept to compare with the category the
        // server holds.
        grid.performItemClick(null, 1, 1);
        int category = home.mSelectedVehicleCategory.getId();

        // get a quote: the summary shows the server's price
        host.runUntil("the quote button", () -> home.findViewById(R.id.newbooking_getaquoteB).isEnabled(), WAIT);
        home.findViewById(R.id.newbooking_getaquoteB).performClick();
        Summary summary = host.waitFor(Summary.class, WAIT);
        TextView price = (TextView) summary.findViewById(R.id.quote);
        // submit shows once the quote's price has come back, so it is the signal that the price
        // can be read.
        host.runUntil("the price", () -> summary.findViewById(R.id.submit).getVisibility() == View.VISIBLE, WAIT);
        // The price text is passed as the assertion message, so a failure shows what was there
        // instead of the pound sign.
        assertTrue(price.getText().toString(), price.getText().toString().startsWith("£"));

        // the passengers and luggage panel, closed with Done, keeps the three passengers
        summary.findViewById(R.id.ll_vehicle_type_update).performClick();
        summary.findViewById(R.id.optionsDoneB).performClick();
        // trim drops the padding around the count in the icon text view.
        assertEquals("3", ((UbiIconTextView) summary.findViewById(R.id.b_bookinginfo_v3_passenger_count_itv)).getText().trim());

        // confirm: the booking goes to the server, the driver accepts, the details open
        summary.findViewById(R.id.submit).performClick();
        host.runUntil("the confirmation", () -> dialog(R.id.yes) != null, WAIT);
        dialog(R.id.yes).findViewById(R.id.yes).performClick();
        BeforeThanksForBookingActivity waiting = host.waitFor(BeforeThanksForBookingActivity.class, WAIT);
        TextView header = (TextView) waiting.findViewById(R.id.b_btfb_headerTV);
        // This waits longer than WAIT because the change depends on the server moving the booking
        // on to confirmed.
        host.runUntil("the driver", () -> waiting.getString(R.string.b_btfb_taxi_confirmed).equals(header.getText().toString()), 60000);
        waiting.findViewById(R.id.b_btfb_booking_detailsB).performClick();
        host.waitFor(BookingDetailsv2.class, WAIT);

        // what the server holds
        JSONObject held = new JSONObject(HTTPUtils.doHTTPGetRequest("https://api.ridehail.example/bookings/"
                + waiting.mCurrentBooking.getId() + "/details/", "application/json", false, true).getContent());
        assertEquals("Baker Street", held.getString("destinationAddress"));
        assertEquals(home.mBooking.getFrom().getStreet(), held.getString("originAddress"));
        assertEquals("12", held.getString("originStreetNumber"));
        assertEquals("Lobby", held.getString("originAddressDetails"));
        assertEquals(category, held.getJSONObject("vehicleCategory").getInt("id"));
        assertEquals("cash", held.getJSONObject("paymentType").getString("id"));
        assertEquals(3, held.getInt("numPassengers"));
        // The customer's saved locations. The loop looks for the destination's street flagged
        // isFavourite.
        JSONArray places = new JSONObject(HTTPUtils.doHTTPGetRequest("https://api.taxiservice.example/locations",
                "application/json", false, true).getContent()).getJSONArray("location");
        boolean starred = false;
        for (int i = 0; i < places.length(); i++) {
            // |= keeps starred true once any matching favourite has been seen.
            starred |= places.getJSONObject(i).getString("street").equals("Baker Street") && places.getJSONObject(i).getBoolean("isFavourite");
        }
        assertTrue(places.toString(), starred);
    }

    /** Summary changes the pickup through the home screen, which hands the booking back. */
    @Test
    public void summaryChangesThePickupThroughTheHomeScreen() throws Exception {
        Host host = new Host();
        // Logged in, on the plain domain, booking now.
        Summary summary = toSummary(host, true);
        summary.findViewById(R.id.fromRL).performClick();
        NewBookingV2 change = host.waitFor(NewBookingV2.class, WAIT);
        // the journey handed over, with its route drawn: both ends marked, the map on their middle
        host.runUntil("the route", () -> change.mMarkerIV.getVisibility() == View.INVISIBLE, WAIT);
        assertEquals("Baker Street", change.mBooking.getTo().getStreet());
        // The map must sit on the average of the pickup's latitude and the destination's 51.5238,
        // to within 1e-6.
        assertEquals((change.mBooking.getFrom().getLatitude() + 51.5238) / 2, change.mMapController.getPosition().latitude, 1e-6);
        change.findViewById(R.id.bookingFromAddressV).findViewById(R.id.b_nb_addbar_addressB).performClick();
        // The new pickup is chosen by its POI name from the train category instead of by a typed
        // query.
        pickFromCategory(host, host.waitFor(Search.class, WAIT), Search.TRAIN_CATEGORY_INDEX, "Waterloo Station");
        host.waitFor(NewBookingV2.class, WAIT);
        host.runUntil("the quote button", () -> change.findViewById(R.id.newbooking_getaquoteB).isEnabled(), WAIT);
        change.findViewById(R.id.newbooking_getaquoteB).performClick();
        // The same Summary instance must come back, so the changed pickup reaches the booking
        // already in progress.
        assertTrue(host.waitFor(Summary.class, WAIT) == summary);
        host.runUntil("the new price", () -> summary.findViewById(R.id.submit).getVisibility() == View.VISIBLE, WAIT);
        // The pickup title joins the POI name with the rest of its address.
        assertEquals("Waterloo Station, Waterloo Road, London, SE1 8SW",
                ((TextView) summary.findViewById(R.id.titleFrom)).getText().toString());
        assertTrue(((TextView) summary.findViewById(R.id.titleTo)).getText().toString().contains("Baker Street"));
    }

    /**
     * What Summary takes: passengers and luggage, the lead passenger, flight number and comments, a voucher (its
     * fare shown), the terms, and payment on the business account chosen on the home screen.
     */
    @Test
    public void summaryTakesTheJourneysDetailsAndPaysOnTheBusinessAccount() throws Exception {
        System.setProperty("stubserver.clockFactor", "60");
        Host host = new Host();
        // Any domain other than example.com makes toSummary pick the business option, and later
        // gives a fixed fare.
        Summary summary = toSummary(host, true, "acme.example", true);

        // Opens the passengers and luggage panel, sets the rows directly, and lets Done apply
        // them.
        summary.findViewById(R.id.ll_vehicle_type_update).performClick();
        ((OptionsRow) summary.findViewById(R.id.passengerRow)).setOptionValue(3);
        ((OptionsRow) summary.findViewById(R.id.luggageRow)).setOptionValue(1);
        summary.findViewById(R.id.optionsDoneB).performClick();

        summary.findViewById(R.id.leadPassengerRL).performClick();
        LeadPassengerDetails lead = host.waitFor(LeadPassengerDetails.class, WAIT);
        type(lead, R.id.firstName, "Sam");
        type(lead, R.id.lastName, "Guest");
        type(lead, R.id.phoneCode, "44");
        type(lead, R.id.phoneNumber, "7700900123");
        lead.findViewById(R.id.submit).performClick();
        host.waitFor(Summary.class, WAIT);

        summary.findViewById(R.id.commentsRL).performClick();
        Comments comments = host.waitFor(Comments.class, WAIT);
        type(comments, R.id.flight, "BA123");
        type(comments, R.id.comments, "Two large bags");
        // Comments is left with Back, with no submit button, and the flight number and comments
        // still reach the booking as checked below.
        comments.onBackPressed();
        host.waitFor(Summary.class, WAIT);

        summary.findViewById(R.id.voucherRL).performClick();
        Dialog voucher = dialog(R.id.code2);
        type(voucher, R.id.code2, "RIDE3");
        voucher.findViewById(R.id.ok).performClick();
        TextView fare = (TextView) summary.findViewById(R.id.quoteDiscount);
        host.runUntil("the voucher's fare", () -> fare.getVisibility() == View.VISIBLE
                && summary.findViewById(R.id.submit).getVisibility() == View.VISIBLE, WAIT);
        String saving = ((TextView) summary.findViewById(R.id.discount)).getText().toString();
        // The saving text must start with the b_su_discount string, and the whole text is the
        // message if it does not.
        assertTrue(saving, saving.startsWith(summary.getString(R.string.b_su_discount)));
        assertTrue(fare.getText().toString().startsWith("£"));
        // Tapping the discounted fare opens Terms, which is closed to return to Summary.
        fare.performClick();
        host.waitFor(com.mellabex.library.otheractivities.Terms.class, WAIT).finish();
        host.waitFor(Summary.class, WAIT);

        // Waits for btn_account to be visible, then chooses it before submit.
        host.runUntil("the account payment", () -> summary.findViewById(R.id.btn_account).getVisibility() == View.VISIBLE, WAIT);
        summary.findViewById(R.id.btn_account).performClick();
        summary.findViewById(R.id.submit).performClick();
        host.runUntil("the confirmation", () -> dialog(R.id.yes) != null, WAIT);
        String confirmation = ((TextView) dialog(R.id.yes).findViewById(R.id.message)).getText().toString();
        // The confirmation message must mention the passenger count of 3.
        assertTrue(confirmation, confirmation.contains("3"));
        dialog(R.id.yes).findViewById(R.id.yes).performClick();
        BeforeThanksForBookingActivity waiting = host.waitFor(BeforeThanksForBookingActivity.class, WAIT);

        // Rebuilds the request JSON from the booking the waiting screen received, to check the
        // fields Summary set on it.
        JSONObject sent = waiting.mCurrentBooking.toJsonForBooking();
        assertEquals("BA123", sent.getString("flightNumber"));
        assertEquals("RIDE3", sent.getString("voucherCode"));
        assertEquals("Sam", sent.getJSONObject("customer").getString("firstName"));
        JSONObject held = new JSONObject(HTTPUtils.doHTTPGetRequest("https://api.ridehail.example/bookings/"
                + waiting.mCurrentBooking.getId() + "/details/", "application/json", false, true).getContent());
        assertEquals(3, held.getInt("numPassengers"));
        assertEquals(1, held.getInt("numLargeItems"));
        assertEquals("Two large bags", held.getString("comments"));
        assertEquals("on_account", held.getJSONObject("paymentType").getString("id"));
        // The server's totalCustomerPrice, formatted by the booking, must equal the fare text
        // Summary showed with the voucher.
        assertEquals(fare.getText().toString(), waiting.mCurrentBooking.getFormattedPrice(held.getDouble("totalCustomerPrice")));
    }

    /** A covered area without vehicles: the quote offers a call to the area's booking centre. */
    @Test
    public void anAreaWithoutVehiclesOffersItsBookingCentre() {
        Host host = new Host();
        host.giveFix(51.4460, 0.2170); // Dartford, in a covered area without vehicles
        NewBookingV2 home = host.home();
        host.runUntil("the pickup", () -> !home.mBooking.getFrom().getFullAddress().isEmpty(), WAIT);
        host.runUntil("the area's coverage", () -> {
            // mCurrentCoverage is read by reflection. The wait ends once the area's booking centre
            // has this phone number.
            Coverage c = ReflectionHelpers.getField(home, "mCurrentCoverage");
            return c != null && "+441632960100".equals(c.getBookingCentre().getPhoneNumber());
        }, WAIT);
        home.findViewById(R.id.newbooking_getaquoteB).performClick();
        // waitDialog waits for the dialog holding callB, which is the offer to call.
        host.waitDialog(R.id.callB).findViewById(R.id.callB).performClick();
        host.run(200);
        // externalIntents collects the intents sent outside the app, and the first must be a tel:
        // URI for the booking centre's number.
        assertEquals("tel:+441632960100", host.externalIntents.get(0).getDataString());
    }

    // ---- what a person does, shared with the other booking tests ----

    /** From the start to Summary: pickup where the device is, destination Baker Street, a new customer. */
    static Summary toSummary(Host host, boolean loggedIn) throws Exception {
        // Uses the plain domain and books now.
        return toSummary(host, loggedIn, "example.com", false);
    }

    /**
     * The same for a customer with an e-mail at this domain (a business account's customer books on it), now or
     * for later (the fixed fare, with its price).
     */
    static Summary toSummary(Host host, boolean loggedIn, String domain, boolean later) throws Exception {
        // This also sets the static id and phone, which the login below and the callers read.
        String phone = account(domain);
        if (loggedIn) {
            // If not logged in first, the startup registration screen appears and is skipped
            // below.
            Customer.login(phone, "secret1", String.valueOf(id));
        }
        host.launch(SplashScreenActivity.class, null);
        if (!loggedIn) {
            host.waitFor(StartupRegisterActivity.class, WAIT).findViewById(R.id.startup_register_skip_b).performClick();
        }
        NewBookingV2 home = host.waitFor(NewBookingV2.class, WAIT);
        // Waits until the pickup has an address before choosing the destination.
        host.runUntil("the pickup", () -> !home.mBooking.getFrom().getFullAddress().isEmpty(), WAIT);
        home.findViewById(R.id.bookingToAddressV).findViewById(R.id.b_nb_addbar_addressB).performClick();
        // Picks the first backend result, with no star.
        pick(host, host.waitFor(Search.class, WAIT), "Baker Street", false, false);
        host.waitFor(NewBookingV2.class, WAIT);
        // Only a domain other than example.com counts as a business account. The passengers panel
        // must then show the business option, which is chosen.
        if (!domain.equals("example.com")) {
            home.findViewById(R.id.newbooking_addPassengersRL).performClick();
            assertEquals(View.VISIBLE, home.findViewById(R.id.pickerOptionsBussiness).getVisibility());
            home.findViewById(R.id.pickerOptionsBussiness).performClick();
        }
        if (later) {
            home.findViewById(R.id.b_new_booking_pseudo_ab_book_later_b).performClick();
        }
        host.runUntil("the quote button", () -> home.findViewById(R.id.newbooking_getaquoteB).isEnabled(), WAIT);
        home.findViewById(R.id.newbooking_getaquoteB).performClick();
        Summary summary = host.waitFor(Summary.class, WAIT);
        // Summary is returned only once submit is visible, that is, once it has a price.
        host.runUntil("the price", () -> summary.findViewById(R.id.submit).getVisibility() == View.VISIBLE, WAIT);
        return summary;
    }

    /**
     * Set by account. Each call overwrites them, so they describe only the latest account.
     */
    static int id;
    static String phone;

    /** A new account on the server (not logged in); returns its phone number. */
    static String account() throws Exception {
        return account("example.com");
    }

    static String account(String domain) throws Exception {
        // A fresh number each run: the nanosecond clock modulo 10^9 with a 7 in front, so nanoTime
        // 12345678901234 gives 7678901234. The remainder is not padded, so a small one gives a
        // shorter number.
        phone = "7" + String.valueOf(System.nanoTime() % 1000000000L);
        // Host.customer creates the customer with an e-mail at the domain and the +44 number, and
        // its returned id is parsed as an int.
        id = Integer.parseInt(Host.customer("r" + phone + "@" + domain, "+44" + phone));
        return phone;
    }

    /** Drags the map by dx, dy pixels, in steps, as a finger does. */
    static void drag(NewBookingV2 home, float dx, float dy) {
        // Touches go to the view of the map fragment.
        View map = home.getSupportFragmentManager().findFragmentById(R.id.map_fragment).getView();
        long t = SystemClock.uptimeMillis();
        float x = 100, y = 200;
        // Starts at (100, 200). Five moves cover dx and dy in fifths, and the last move and the up
        // land one pixel further: for dy -120, y goes 176, 152, 128, 104, 80, then 81.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_MOVE, x + dx + 1, y + dy + 1, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x + dx + 1, y + dy + 1, 0));
    }

    /**
     * Types the query in Search and picks the first result from Google (google) or from the backend; with star, the
     * first result of the other kind is starred as a favourite first.
     */
    static PlaceData pick(Host host, Search search, String query, boolean google, boolean star) {
        // Waits for Search's SearchView to be in the window before typing.
        host.runUntil("the search field", () -> find(search.getWindow().getDecorView(), SearchView.class) != null, WAIT);
        // false fills in the query without submitting it.
        find(search.getWindow().getDecorView(), SearchView.class).setQuery(query, false);
        ListView list = (ListView) search.findViewById(R.id.searchList);
        // Ready when a result of the wanted kind exists, a result of the other kind too if
        // starring, and the loading bar is not shown.
        host.runUntil("the results", () -> first(list, google) >= 0 && (!star || first(list, !google) >= 0)
                && search.findViewById(R.id.loadingBar).getVisibility() != View.VISIBLE, WAIT);
        if (star) {
            // getView builds a row for that position, so its favourite icon can be clicked without
            // the row being on screen.
            list.getAdapter().getView(first(list, !google), null, list).findViewById(R.id.favIconV).performClick();
            host.run(500);
        }
        // The item is taken before the click, which returns the caller's chosen place.
        PlaceData place = (PlaceData) list.getAdapter().getItem(first(list, google));
        list.getAdapter().getView(first(list, google), null, list).performClick();
        return place;
    }

    /**
     * Returns the index of the first item whose isGoogleSearchResult equals google, or -1. It also
     * returns -1 whenever the adapter is not a SearchCategoryAdapter.
     */
    private static int first(ListView list, boolean google) {
        for (int i = 0; list.getAdapter() instanceof SearchCategoryAdapter && i < list.getAdapter().getCount(); i++) {
            if (((PlaceData) list.getAdapter().getItem(i)).isGoogleSearchResult() == google) {
                return i;
            }
        }
        return -1;
    }

    /** Picks a place by name from one of Search's categories (stations, airports, ...). */
    static void pickFromCategory(Host host, Search search, int category, String name) {
        ActionBar bar = search.getSupportActionBar();
        // Waits for the tab tagged with the category index, selects it, then clicks the first row
        // whose POI equals name. An AssertionError is thrown if no row matches.
        host.runUntil("the category", () -> tab(bar, category) != null, WAIT);
        tab(bar, category).select();
        ListView list = (ListView) search.findViewById(R.id.searchList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((PlaceData) list.getAdapter().getItem(i)).getPOI())) {
                list.getAdapter().getView(i, null, list).performClick();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Tags are compared as Integer objects, so a tab whose tag is not an Integer never matches. It
     * returns null if no tab carries the tag.
     */
    private static ActionBar.Tab tab(ActionBar bar, int tag) {
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (Integer.valueOf(tag).equals(bar.getTabAt(i).getTag())) {
                return bar.getTabAt(i);
            }
        }
        return null;
    }
}
