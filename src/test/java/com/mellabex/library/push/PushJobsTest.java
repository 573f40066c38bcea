/*
 * Checks push handling by sending system intents straight to the app's receivers and services.
 * Booking events queued on StubServer, delivered through GcmStandIn, become notifications whose
 * intents open booking details and later rating. A message with an mp_message key becomes a
 * notification that opens the booking screen. A Firebase token refresh posts the token, and the
 * C2DM path registers and acknowledges a message. The StubServer clock is shared with later tests,
 * so the booking test moves it back in a finally block.
 */
package com.mellabex.library.push;

import static com.mellabex.library.Host.book;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.antique.Notifications;
import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.booking.RateBooking;
import com.mellabex.library.model.Customer;
import com.mellabex.library.receivers.C2DMReceiver;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.MellabexServerCommunications;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.StubServer;

/** Job 29: push notifications, through the receivers and services the system starts. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void deviceIdOfAnEarlierStart() {
        // Writes a device id before each test, so HTTPUtils.getDeviceId() names this device when
        // messages are queued and tokens are looked up.
        CommonUtils.writeDeviceID();
    }

    @Test
    public void bookingEventsBecomeNotificationsThatOpenDetailsThenRating() throws Exception {
        Host host = new Host();
        host.signUp("Pia Push", Host.phone()); // the start registered the device for push before the sign-up
        // book returns the new booking's id, which tap also uses as the notification id.
        int booking = book();
        MellabexServerCommunications.downloadAndSaveBookingList(); // the bookings the app keeps
        try {
            StubServer.advanceClock(60000); // the driver sets off
            // The first queued message must carry event_id 116. The app then acknowledges it to
            // the server as booking-<id>-116.
            assertEquals("116", GcmStandIn.deliverQueued().get(0).get("event_id"));
            host.runUntil("acknowledged", () -> StubServer.acknowledged().contains("booking-" + booking + "-116"), 10000);
            // Launching NewBookingV2 with the notification's intent does what the tap would, and
            // the app must forward it to BookingDetailsv2.
            host.launch(NewBookingV2.class, tap(host, booking, "Your driver is on the way"));
            host.waitFor(BookingDetailsv2.class, 10000);
            StubServer.advanceClock(3 * 3600000); // the journey is over
            assertEquals("150", GcmStandIn.deliverQueued().get(0).get("event_id"));
            host.launch(NewBookingV2.class, tap(host, booking, "Thanks for travelling with us"));
            host.waitFor(RateBooking.class, 10000);
        } finally {
            // Moves the clock back by the sum of both advances made in the try.
            StubServer.advanceClock(-60000 - 3 * 3600000); // the server's clock back for the tests that follow
        }
    }

    @Test
    public void mixpanelMessageBecomesANotificationOpeningHome() {
        Host host = new Host();
        GcmStandIn.deliver(Map.of("mp_message", "Ten percent off every ride this weekend"));
        // The message goes to GcmBroadcastReceiver, which posts a notification; the test polls
        // until one exists.
        host.runUntil("notification", () -> !notifications().getAllNotifications().isEmpty(), 5000);
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Ten percent off every ride this weekend", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The PendingIntent's saved intents are read, and the last one must open NewBookingV2.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(NewBookingV2.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    public void firebaseTokenRefreshPostsTheToken() {
        Host host = new Host();
        // Starts the service with the Firebase INSTANCE_ID_EVENT action; the wait compares the
        // SDK's token with the token StubServer keeps for this device.
        app.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setClass(app, MyFirebaseInstanceIDService.class));
        host.runUntil("token posted", () -> FirebaseInstanceId.getInstance().getToken()
                .equals(StubServer.pushToken(HTTPUtils.getDeviceId())), 10000);
    }

    @Test
    public void legacyC2dmRegistrationAndMessageShowAndAcknowledge() throws Exception {
        Host host = new Host();
        // A logged-in customer with downloaded details comes before the registration is sent.
        Host.loggedIn();
        Customer.downloadCustomerDetailsFromServer();
        // nanoTime makes the registration id unique, so the pushToken and acknowledgement checks
        // can't match an older run.
        String id = "c2dm-" + System.nanoTime();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setClass(app, C2DMReceiver.class)
                .putExtra("registration_id", id));
        // Waits for both the local notified flag and the token stored on the server.
        host.runUntil("registration posted", () -> CommonUtils.isServerNotifiedOfRegistrationId()
                && id.equals(StubServer.pushToken(HTTPUtils.getDeviceId())), 10000);
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, C2DMReceiver.class)
                .putExtra("payload", "$MYour taxi is outside$I115$N" + id + "$A1$B0"));
        host.run(100);
        // The receiver starts an activity. Its intent is taken from the shadow application and
        // launched, and the yes button of the Notifications dialog sends the acknowledgement.
        host.launch(Notifications.class, shadowOf(app).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        host.runUntil("acknowledged", () -> StubServer.acknowledged().contains(id), 10000);
    }

    /** The notification of a booking event, once shown, tapped: the intent it opens. */
    private Intent tap(Host host, int booking, String title) {
        // The notification id is the booking id for both events, so the title check is what tells
        // the later event from the earlier one.
        host.runUntil(title, () -> notifications().getNotification(booking) != null && notifications().getNotification(booking)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals(title), 10000);
        Intent[] opens = shadowOf(notifications().getNotification(booking).contentIntent).getSavedIntents();
        return opens[opens.length - 1];
    }

    /**
     * Wraps the shadow of the system NotificationManager, so notifications can be looked up by id
     * or listed.
     */
    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
