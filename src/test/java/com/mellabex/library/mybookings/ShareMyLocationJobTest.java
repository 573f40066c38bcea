/*
 * Robolectric tests of location sharing from a booking's details page, run against StubServer.
 * BookingSetup slows the clock before each test and restores it after, and any Facebook login is
 * ended after each test. The main test books a ride and moves time forward, then turns sharing on.
 * It tells friends by SMS, e-mail and Facebook through FriendsPicker, then counts the positions
 * the server holds for the sharing key as fixes arrive and the sharing window ends. The other test
 * checks that a booking too far ahead shows a time limit and starts nothing. sharingPage(),
 * tell(), pick() and positions() hold the steps the tests share.
 */
package com.mellabex.library.mybookings;

import static com.mellabex.library.Host.text;
import static com.mellabex.library.mybookings.BookingSetup.string;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.menu.MenuRows;
import com.mellabex.library.model.FriendData;
import com.mellabex.library.trackme.FacebookPost;
import com.mellabex.library.trackme.FriendsPicker;
import com.mellabex.library.utils.HTTPUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Job 18: share my location during a ride (the booking's sharing page, friends told by SMS, e-mail and Facebook, fixes uploaded). */
@RunWith(RobolectricTestRunner.class)
public class ShareMyLocationJobTest {

    private final Host host = new Host();

    /**
     * Every test runs on the slowed clock, and restoreClock() puts it back after each one.
     */
    @Before
    public void slowClock() {
        BookingSetup.slowClock();
    }

    @After
    public void restoreClock() {
        BookingSetup.restoreClock();
    }

    /** The Facebook SDK's session outlives the app between tests (its statics stay). */
    @After
    public void noFacebookSession() {
        // Only the main test initialises the SDK, so logOut runs only when that has happened.
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut();
        }
    }

    @Test
    public void shareMyLocationWithFriendsDuringTheRide() throws Exception {
        Host.loggedIn();
        int id = Host.book();
        // Moves the clock forward 25 s.
        BookingSetup.advance(25000); // the driver is on the way
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
        NewBookingV2 home = host.home();
        // Opens My bookings from the home screen and clicks the first row.
        BookingSetup.list(BookingSetup.openMyBookings(host, home)).performItemClick(null, 0, 0);
        BookingDetailsv2 d = sharingPage();
        // enableGrey is gone, meaning sharing can be turned on at this point.
        assertEquals(View.GONE, d.findViewById(R.id.enableGrey).getVisibility());
        d.findViewById(R.id.enableUbiSafe).performClick();
        assertEquals(string(R.string.tm_pu_confirm), host.answer());
        // Turning sharing on stores a key and the booking id; the shared link is built from the
        // key.
        String key = MyLocation.getUbiSafeKey();
        String link = "https://api.taxiservice.example/sharedLocation/" + key;
        assertEquals(id, MyLocation.getUbiSafeBooking());

        // With rows 0 and 1 ticked, both numbers go into one sms: URI, separated by "; ".
        d.findViewById(R.id.shareSms).performClick();
        Intent sms = tell(0, 1);
        assertEquals("sms:+447700900111; +447700900222", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").endsWith(link));
        host.waitFor(BookingDetailsv2.class, 10000);
        assertEquals(string(R.string.b_ut_on), text(d, R.id.infoUbisafe));
        // pickFriends is tapped again before each further channel.
        d.findViewById(R.id.pickFriends).performClick();
        d.findViewById(R.id.shareEmail).performClick();
        // The e-mail intent arrives wrapped in the EXTRA_INTENT of the intent that was sent out.
        Intent mail = tell(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"cat.dunn@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        host.waitFor(BookingDetailsv2.class, 10000);
        // Facebook: the friends of the person's Facebook account (signed in on the device), told on the post screen
        FacebookSdk.sdkInitialize(d.getApplicationContext());
        // The access token is set directly, so the picker can list Facebook friends without a
        // login screen.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-test-token-dana", FacebookSdk.getApplicationId(),
                "100000000000101", null, null, null, null, null));
        d.findViewById(R.id.pickFriends).performClick();
        d.findViewById(R.id.shareFacebook).performClick();
        // pick() returns the names in list order and ticks the second row.
        assertEquals(List.of("Lee Harmon", "Noor Quinlan"), pick(1));
        ArrayList<FriendData> told = host.waitFor(FacebookPost.class, 10000).getIntent()
                .getParcelableArrayListExtra("com.mellabex.library.model.FriendData");
        // The second friend passed to FacebookPost carries its Facebook id and is marked selected.
        assertEquals("100000000000103", told.get(1).getFacebookId());
        assertTrue(told.get(1).isSelected());
        host.top().finish();
        host.waitFor(BookingDetailsv2.class, 10000);

        // back on the home screen: its fix goes up; one within 40 s doesn't
        while (!(host.top() instanceof NewBookingV2)) {
            // Finishes the screen on top, one at a time, until the home screen is on top.
            host.top().finish();
            host.run(100);
        }
        // Waits until the server holds two positions for the key.
        host.runUntil("the first upload", () -> positions(key) == 2, 20000);
        // A new fix given straight away must not add a position: the count is still 2 a second
        // later.
        host.giveFix(51.5100, -0.1300);
        host.runUntil("the second fix", () -> Math.abs(MyLocation.getLocationLat() - 51.5100) < 1e-4, 10000);
        host.run(1000);
        assertEquals(2, positions(key));
        // Moving the last-shared time back by 40001 ms, just over 40 s, makes the next fix due;
        // newBooking() resumes the home screen, and a third position arrives.
        MyLocation.setUbiSafeLastShared(MyLocation.getUbiSafeLastShared() - 40001); // 40 s later
        newBooking();
        host.runUntil("the next upload", () -> positions(key) == 3, 20000);
        // With the sharing window over and the last-shared time at zero, the next resume ends
        // sharing: the key is cleared, the count stays 3 and the booking is 0.
        MyLocation.setUbiSafeUntil(System.currentTimeMillis() - 1); // the sharing window is over
        MyLocation.setUbiSafeLastShared(0);
        newBooking();
        host.runUntil("the sharing to end", () -> MyLocation.getUbiSafeKey().isEmpty(), 20000);
        host.run(1000);
        assertEquals(3, positions(key));
        assertEquals(0, MyLocation.getUbiSafeBooking());
    }

    @Test
    public void tooEarlyThePageSaysSoAndSharesNothing() throws Exception {
        Host.loggedIn();
        // A booking for two hours ahead (7200000 ms), posted straight to the booking service.
        JSONObject b = new JSONObject().put("quoteId", 0).put("paymentTypeId", "cash").put("isAsap", false)
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 7200000)))
                .put("vehicleCategoryId", 1).put("numPassengers", 1).put("originLatitude", 51.5080)
                .put("originLongitude", -0.1281).put("originAddress", "Trafalgar Square").put("originCity", "London");
        HTTPUtils.doHTTPPostRequestWithToken("https://api.booking-service.example/book/", b.toString()); // in two hours
        // Moves the clock forward 91 minutes.
        BookingSetup.advance(91 * 60000); // the stand-in accepts it half an hour before the pick-up
        BookingSetup.list(BookingSetup.openMyBookings(host, host.home())).performItemClick(null, 0, 0);
        BookingDetailsv2 d = sharingPage();
        assertEquals(View.VISIBLE, d.findViewById(R.id.enableGrey).getVisibility());
        // The page shows the limit text with 30 between its two parts.
        assertEquals(string(R.string.b_ut_on_limit1) + " 30 " + string(R.string.b_ut_on_limit2), text(d, R.id.infoUbisafe));
        // Counts the dialogs shown so far, so the test can check that tapping enable opens none
        // and creates no key.
        int dialogs = ShadowDialog.getShownDialogs().size();
        d.findViewById(R.id.enableUbiSafe).performClick();
        host.run(1000);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("", MyLocation.getUbiSafeKey());
    }

    // ---- steps ----

    /** The location sharing tab of the booking's details. */
    private BookingDetailsv2 sharingPage() {
        // Opens the sharing tab and waits until its layout is present, then gives it 300 ms more.
        BookingDetailsv2 d = host.waitFor(BookingDetailsv2.class, 10000);
        d.findViewById(R.id.b_bdt_booking_details_pseudo_ab_location_sharing_b).performClick();
        host.runUntil("the sharing page", () -> d.findViewById(R.id.infoUbisafeRL) != null, 10000);
        host.run(300);
        return d;
    }

    /** In the friends picker: ticks these rows, sends, confirms; returns the intent for the SMS or mail app. */
    private Intent tell(int... rows) {
        FriendsPicker picker = host.waitFor(FriendsPicker.class, 10000);
        // Notes how many external intents were recorded before sending, so the wait below can
        // detect the new one.
        int before = host.externalIntents.size();
        pick(rows);
        host.runUntil("the intent", () -> host.externalIntents.size() > before, 10000);
        // Finishing the picker stands for the person coming back from the SMS or mail app.
        picker.finish(); // the person comes back from the SMS or mail app
        return host.externalIntents.get(host.externalIntents.size() - 1);
    }

    /** In the friends picker: ticks these rows, sends, confirms; returns the names listed. */
    private List<String> pick(int... rows) {
        FriendsPicker picker = host.waitFor(FriendsPicker.class, 10000);
        ListView list = (ListView) picker.findViewById(R.id.friendsList);
        // Waits until the list has an adapter with at least one row.
        host.runUntil("the contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
        host.run(1000); // the messages of the server
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((FriendData) list.getAdapter().getItem(i)).getName());
        for (int row : rows) {
            View v = list.getAdapter().getView(row, null, list);
            ((CheckBox) v.findViewById(R.id.selected)).setChecked(true);
        }
        picker.findViewById(R.id.next).performClick();
        // Confirms the dialog that follows next.
        host.answer();
        return names;
    }

    /** Drawer "New booking" on the home screen: the screen on top takes it and resumes, which takes a fix. */
    private void newBooking() {
        // Waits at most 1 s for the home screen before using its drawer.
        Host.menu(host.waitFor(NewBookingV2.class, 1000), MenuRows.NEW_BOOKING);
    }

    /** The positions the stand-in holds for the shared location with this key. */
    private static int positions(String key) {
        try {
            // GETs the shared location for the key and returns the length of its positions array.
            return new JSONObject(HTTPUtils.doHTTPGetRequest("https://api.taxiservice.example/sharedLocation/" + key,
                    null).getContent()).getJSONArray("positions").length();
        } catch (Exception e) {
            // Wraps the exception in an unchecked one, so the method can be called inside the
            // runUntil lambdas.
            throw new IllegalStateException(e);
        }
    }
}
