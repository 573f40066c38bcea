/*
 * Covers venue booking through the screens. Venue mode is set up from the profile menu, and a
 * booking is made from the venue with guest details and a later time. Further tests cover the
 * countdown screen that leads to the confirmation, how the settings screen handles malformed
 * input, the guest-details and login rules, a pickup outside coverage, and the place search. The
 * helper venue() writes the same preferences as the settings screen, so the booking tests can skip
 * it. With venue mode on, launching SplashScreenActivity leads to VenueNewBookingActivity. The
 * StubServer clock moves forward for a driver's acceptance and back in finally.
 */
package com.mellabex.library.venue;

import static com.mellabex.library.Host.dialog;
import static com.mellabex.library.Host.text;
import static com.mellabex.library.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.SplashScreenActivity;
import com.mellabex.library.booking.BeforeThanksForBookingActivity;
import com.mellabex.library.booking.search.MellabexPlacesSearchAsyncTask;
import com.mellabex.library.booking.venuebooking.CountingDownActivity;
import com.mellabex.library.booking.venuebooking.VenueNewBookingActivity;
import com.mellabex.library.booking.venuebooking.VenueNewBookingSettingsActivity;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.menu.MenuRows;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.MellabexServerCommunications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Venue booking (jobs.md 9 and 10) and the orphan CountingDownActivity, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class VenueJobsTest {

    private static final long WAIT = 30000;

    @Test
    public void setUpVenueModeFromTheProfileMenu() {
        Host host = new Host();
        CustomerSummary summary = host.signUp("Vera Venue", Host.phone());
        // RoboMenu lets the test build the options menu and select the venue setup item directly.
        Menu menu = new RoboMenu(summary);
        assertTrue(summary.onCreateOptionsMenu(menu)); // enabled_for_venue_bookings is on in the stand-in config
        summary.onOptionsItemSelected(menu.findItem(R.id.venue_setup_menu));
        VenueNewBookingSettingsActivity s = host.waitFor(VenueNewBookingSettingsActivity.class, WAIT);
        type(s, R.id.b_vnb_settings_venue_et, "Riverside Grand Hotel");
        type(s, R.id.b_vnb_settings_street_et, "Belvedere Road");
        type(s, R.id.b_vnb_settings_city_et, "London");
        s.findViewById(R.id.b_vnb_settings_locate_b).performClick();
        // The locate button geocodes the typed address; the coordinates text is empty until the
        // result arrives.
        host.runUntil("the pin", () -> text(s, R.id.b_vnb_settings_map_coordinates_tv).length() > 0, WAIT);
        assertEquals("51.504,-0.116", text(s, R.id.b_vnb_settings_map_coordinates_tv));
        assertEquals("SE1 7GQ", text(s, R.id.b_vnb_settings_postcode_et)); // filled in from the geocoder
        // The two category fields map passenger counts to vehicle categories: below, 4 passengers
        // give 2 and 6 give 3.
        type(s, R.id.b_vnb_settings_vehicle_category_type1_et, "2");
        type(s, R.id.b_vnb_settings_vehicle_category_type2_et, "3");
        type(s, R.id.b_vnb_settings_preferred_suppliers_et, "11,12");
        type(s, R.id.b_vnb_settings_account_id_et, "77");
        ((CheckBox) s.findViewById(R.id.b_vnb_settings_passenger_details_checkbox)).setChecked(true);
        ((ToggleButton) s.findViewById(R.id.b_vnb_settings_switch_tb)).setChecked(true);
        // Back saves the settings and returns to the summary with a toast.
        s.onBackPressed();
        host.waitFor(CustomerSummary.class, WAIT);
        assertEquals("Venue settings saved.", ShadowToast.getTextOfLatestToast());

        PlaceData venue = CommonUtils.getVenueOriginFromPref();
        assertEquals(51.504, venue.getLatitude(), 1e-6);
        assertEquals("Riverside Grand Hotel", venue.getPOI());
        assertEquals(2, CommonUtils.getVehicleCategoryTypeBasedOnNumberOfPassengers(4));
        assertEquals(3, CommonUtils.getVehicleCategoryTypeBasedOnNumberOfPassengers(6));
        assertEquals("11,12", CommonUtils.getVenueBookingPrefferdCompanies());
        assertEquals(77, CommonUtils.getVenueBookingAccountId());
        assertTrue(CommonUtils.isPassengerDetailsRequired());
        // host.top() is the summary, whose drawer must now hold the venue booking row.
        assertTrue(drawerRow(host.top(), MenuRows.NEW_VENUE_BOOKING) >= 0);

        // With venue mode on, a new start must land on the venue booking screen with the venue as
        // pickup.
        host.launch(SplashScreenActivity.class, null);
        VenueNewBookingActivity vb = host.waitFor(VenueNewBookingActivity.class, 60000);
        assertTrue(text(vb, R.id.b_vnb_pickup_tv).contains("Riverside Grand Hotel"));
    }

    @Test
    public void bookFromTheVenue() throws Exception {
        Host host = new Host();
        host.signUp("Vera Venue", Host.phone());
        // Guest details are required here, so the first submit below must fail.
        venue(51.5040, -0.1160, true);
        CommonUtils.saveVenueBookingPrefferdCompanies("13"); // Westway Cars, though another company is nearer
        host.launch(SplashScreenActivity.class, null);
        VenueNewBookingActivity vb = host.waitFor(VenueNewBookingActivity.class, 60000);
        pickTowerOfLondon(host, vb);
        TextView quote = (TextView) vb.findViewById(R.id.b_vnb_quote_tv);
        // The quote becomes visible once the journey is priced, in pounds.
        host.runUntil("the quote", () -> quote.getVisibility() == View.VISIBLE && quote.getText().length() > 0, WAIT);
        assertTrue(quote.getText().toString(), quote.getText().toString().startsWith("£"));
        host.runUntil("the route", () -> text(vb, R.id.b_vnb_instructions_tv).length() > 0, WAIT);
        // The map object is reached by reflection through mView and mGoogleMap, and the wait needs
        // more than two markers on it.
        Object map = ReflectionHelpers.getField(ReflectionHelpers.getField(vb, "mView"), "mGoogleMap");
        host.runUntil("nearby cars", () -> ((List<?>) ReflectionHelpers.getField(map, "markers")).size() > 2, WAIT);

        RadioGroup passengers = (RadioGroup) vb.findViewById(R.id.b_vnb_num_passenger_sg);
        passengers.getChildAt(1).performClick(); // 5-6
        vb.findViewById(R.id.b_vnb_later_rb).performClick();
        // The later button opens a dialog, and accepting it triggers a new quote.
        dialog(R.id.yes).findViewById(R.id.yes).performClick();
        host.runUntil("the new quote", () -> quote.getVisibility() == View.VISIBLE, WAIT);
        String later = text(vb, R.id.b_vnb_later_rb), quoted = quote.getText().toString();
        // The button's text holds the chosen time after an @, and the booked date is checked
        // against it below.
        assertTrue(later, later.contains("@"));

        vb.findViewById(R.id.b_vnb_submit_b).performClick(); // guest details are required but missing
        assertEquals("Please complete the booking details.", ShadowToast.getTextOfLatestToast());
        // No confirmation dialog appears while the required guest details are missing.
        assertNull(dialog(R.id.cancel));

        type(vb, R.id.b_vnp_name_et, "Gus Guest");
        type(vb, R.id.b_vnb_phone_et, "7700900123");
        type(vb, R.id.b_vnb_notes_et, "At the front desk");
        vb.findViewById(R.id.b_vnb_submit_b).performClick();
        // Cancel is pressed on the confirmation; 4 s later the venue screen must still be on top.
        dialog(R.id.cancel).findViewById(R.id.cancel).performClick();
        host.run(4000);
        assertTrue(host.top() instanceof VenueNewBookingActivity); // cancelled: nothing booked

        vb.findViewById(R.id.b_vnb_submit_b).performClick();
        BeforeThanksForBookingActivity thanks = host.waitFor(BeforeThanksForBookingActivity.class, WAIT);
        // The booking arrives in the intent under the BookingData class name as its key.
        BookingData b = thanks.getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");
        assertTrue(b.getId() > 0);
        // The 5-6 choice is booked as 6 passengers.
        assertEquals(6, (int) b.getJourneyPassengers());
        assertEquals("Gus Guest", b.getOtherCustomerFirstName());
        assertTrue(b.getTo().getFullAddress().contains("Tower of London"));
        assertTrue(later.endsWith(new java.text.SimpleDateFormat("HH:mm").format(b.getDate())));
        StubServer.advanceClock(60000); // a driver accepts
        try {
            BookingData booked = MellabexServerCommunications.getBookingDetails(String.valueOf(b.getId()));
            // The screen's quote must start with the server's formatted quote followed by a
            // newline.
            assertTrue(quoted + " / " + booked.getFormattedQuote(), quoted.startsWith(booked.getFormattedQuote() + "\n"));
            // The booking goes to company 13, the only preferred company saved.
            assertEquals(13, (int) booked.getCompanyId());
        } finally {
            // Moves the clock back by the 60 s added above.
            StubServer.advanceClock(-60000);
        }
    }

    @Test
    public void countingDownOpensTheConfirmationUnlessCancelled() {
        Host host = new Host();
        BookingData booking = new BookingData();
        booking.setId(42);
        // A 3000 ms countdown that must open the thanks screen with the booking.
        CountingDownActivity c = host.launch(CountingDownActivity.class, countdown(booking));
        host.run(100);
        // After 100 ms the count shows 3.
        assertEquals("3", text(c, R.id.counting_down_count_tv));
        BeforeThanksForBookingActivity thanks = host.waitFor(BeforeThanksForBookingActivity.class, 6000);
        assertEquals(42, ((BookingData) thanks.getIntent().getParcelableExtra("com.mellabex.library.model.BookingData")).getId());
        assertTrue(c.isFinishing());

        // Cancel stops the second countdown: 4 s later it is gone from the stack, and the only
        // thanks screen is the one from the first run.
        CountingDownActivity again = host.launch(CountingDownActivity.class, countdown(booking));
        again.findViewById(R.id.counting_down_cancel_b).performClick();
        host.run(4000);
        assertFalse(host.stack.contains(again));
        assertEquals(1, host.stack.stream().filter(a -> a instanceof BeforeThanksForBookingActivity).count());
    }

    @Test
    public void settingsKeepOnlyWellFormedInput() {
        Host host = new Host();
        // The saved company list must show up in the field when the screen opens.
        CommonUtils.saveVenueBookingPrefferdCompanies("11");
        VenueNewBookingSettingsActivity s = host.launch(VenueNewBookingSettingsActivity.class, null);
        assertEquals("11", text(s, R.id.b_vnb_settings_preferred_suppliers_et));
        type(s, R.id.b_vnb_settings_vehicle_category_type1_et, "abc");
        type(s, R.id.b_vnb_settings_vehicle_category_type2_et, "");
        type(s, R.id.b_vnb_settings_preferred_suppliers_et, "12, 40");
        type(s, R.id.b_vnb_settings_account_id_et, "x1");
        s.onBackPressed();
        host.run(100);
        // The bad and empty category inputs leave the default mapping, where 4 passengers give 1
        // and 5 give 4. "12, 40" is not kept, so 11 stays, and "x1" leaves the account id at 0.
        assertEquals(1, CommonUtils.getVehicleCategoryTypeBasedOnNumberOfPassengers(4));
        assertEquals(4, CommonUtils.getVehicleCategoryTypeBasedOnNumberOfPassengers(5));
        assertEquals("11", CommonUtils.getVenueBookingPrefferdCompanies());
        assertEquals(0, CommonUtils.getVenueBookingAccountId());
    }

    @Test
    public void optionalGuestDetailsGoTogetherAndBookingNeedsLogin() {
        Host host = new Host();
        venue(51.5040, -0.1160, false);
        // Guest details are optional and no one is logged in.
        VenueNewBookingActivity vb = host.launch(VenueNewBookingActivity.class, null);
        ((TextView) vb.findViewById(R.id.b_vnb_dropoff_act)).setText("Tower Hill, London");
        type(vb, R.id.b_vnp_name_et, "Gus Guest");
        // A name without a phone is refused: the optional guest details must be given together or
        // not at all.
        vb.findViewById(R.id.b_vnb_submit_b).performClick();
        assertEquals("Please complete the booking details.", ShadowToast.getTextOfLatestToast());
        type(vb, R.id.b_vnp_name_et, "");
        // With no guest details the check passes, and the missing login is what stops the booking.
        vb.findViewById(R.id.b_vnb_submit_b).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please log in"));
        assertNull(dialog(R.id.cancel));
    }

    @Test
    public void venueOutsideCoverageGetsNoPriceAndTheServersRefusal() {
        Host host = new Host();
        host.signUp("Vera Venue", Host.phone());
        venue(50.8225, -0.1372, false); // Brighton
        host.launch(SplashScreenActivity.class, null);
        VenueNewBookingActivity vb = host.waitFor(VenueNewBookingActivity.class, 60000);
        pickTowerOfLondon(host, vb);
        // The pickup is outside coverage, so no price comes back, yet submit still reaches the
        // server and shows its refusal.
        host.runUntil("the quote", () -> text(vb, R.id.b_vnb_quote_tv).equals("No price could be fetched for this journey."), WAIT);
        vb.findViewById(R.id.b_vnb_submit_b).performClick();
        host.runUntil("the refusal", () -> dialog(R.id.message) != null, WAIT);
        assertEquals("Sorry, we do not cover this pickup address yet.",
                ((TextView) dialog(R.id.message).findViewById(R.id.message)).getText().toString());
        assertTrue(host.top() instanceof VenueNewBookingActivity);
    }

    @Test
    public void placeSearchAsksTheBackendForTheTypedQueryNearTheVenue() {
        Host host = new Host();
        PlaceData near = new PlaceData();
        near.setLatitude(51.5040);
        near.setLongitude(-0.1160);
        List<List<PlaceData>> found = new ArrayList<>();
        // The callback collects each result list; the test waits for the first call.
        new MellabexPlacesSearchAsyncTask("Tate", near, true, (status, results) -> found.add(results)).execute();
        host.runUntil("the places", () -> !found.isEmpty(), WAIT);
        assertEquals("Tate Modern", found.get(0).get(0).getPOI());
    }

    /** Stores a venue (as its settings screen does) and switches venue mode on. */
    private static void venue(double lat, double lng, boolean guestDetailsRequired) {
        PlaceData v = new PlaceData();
        v.setPOI("Riverside Grand Hotel");
        v.setStreetNumber("12");
        v.setStreet("Belvedere Road");
        v.setCity("London");
        v.setPostcode("SE1 7GQ");
        v.setLatitude(lat);
        v.setLongitude(lng);
        // Saves the venue, turns venue mode on and sets whether guest details are required, the
        // three preferences the booking screen reads.
        CommonUtils.saveVenueOriginToPref(v);
        CommonUtils.saveVenueBookingSwitchStatus(true);
        CommonUtils.saveVenueBookingPassengerDetailsRequired(guestDetailsRequired);
    }

    /** Types a destination and taps the first suggestion. */
    private static void pickTowerOfLondon(Host host, VenueNewBookingActivity vb) {
        AutoCompleteTextView to = (AutoCompleteTextView) vb.findViewById(R.id.b_vnb_dropoff_act);
        to.setText("Tower of");
        // The progress bar hiding marks the end of the suggestion search.
        host.runUntil("the search", () -> vb.findViewById(R.id.b_vnb_dropoff_progress_pb).getVisibility() == View.GONE, WAIT);
        assertTrue(((PlaceData) to.getAdapter().getItem(0)).getFullAddress().contains("Tower of London"));
        to.showDropDown();
        host.run(200);
        // The dropdown's list is reached by reflection through the popup; an item click on child 0
        // picks the first suggestion.
        ListView list = ReflectionHelpers.getField(ReflectionHelpers.getField(to, "mPopup"), "mDropDownList");
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    private static Intent countdown(BookingData booking) {
        // A 3000 ms countdown whose next screen is the thanks screen, with the booking passed on.
        return new Intent().putExtra("counting_down_how_much_milli", 3000)
                .putExtra("to_next_screen", CountingDownActivity.NEXT_THANKS_FOR_BOOKING)
                .putExtra("com.mellabex.library.model.BookingData", booking);
    }

    /** The position of the drawer row with this MenuRows id, or -1. */
    private static int drawerRow(Activity a, int rowId) {
        // Finds the drawer's MenuListView in the window and matches rows by adapter item id rather
        // than by position.
        ListView menu = Host.find(a.getWindow().getDecorView(), MenuListView.class);
        assertNotNull(menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItemId(i) == rowId) {
                return i;
            }
        }
        return -1;
    }
}
