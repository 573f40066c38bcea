/*
 * Launches NewBookingV2 under Robolectric with ACTION_VIEW geo: intents and checks how the home
 * screen takes them. A link with real coordinates sets the destination directly, selects the
 * destination bar, and a small drag of the map then fills in its street. A link at 0,0 with a q
 * parameter opens Search with the query already filled in, and picking a result sets the
 * destination. The test reuses drag, pick and WAIT from NewBookingJobTest.
 */
package com.mellabex.library.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.booking.views.NewBookingAddressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another app opens a geo: link in the app: job 30 of jobs.md. */
@RunWith(RobolectricTestRunner.class)
public class GeoLinkTest {

    /** geo:lat,lng sets the destination there; geo:0,0?q=address searches for the address. */
    @Test
    public void geoLinkSetsTheDestination() {
        Host host = new Host();
        NewBookingV2 home = host.launch(NewBookingV2.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:51.5238,-0.1586?z=15")));
        // The latitude is compared exactly, since it is taken as parsed from the link.
        host.runUntil("the destination", () -> home.mBooking.getTo().getLatitude() == 51.5238, NewBookingJobTest.WAIT);
        assertEquals(-0.1586, home.mBooking.getTo().getLongitude(), 0);
        // The destination bar, not the pickup bar, becomes the selected one.
        assertTrue(((NewBookingAddressBar) home.findViewById(R.id.bookingToAddressV)).isSelected());
        // a touch of the map fills in its address
        NewBookingJobTest.drag(home, 1, 1);
        host.runUntil("its address", () -> "Baker Street".equals(home.mBooking.getTo().getStreet()), NewBookingJobTest.WAIT);

        // A fresh Host is used for the second launch.
        Host other = new Host();
        NewBookingV2 second = other.launch(NewBookingV2.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=221B Baker Street, London")));
        Search search = other.waitFor(Search.class, NewBookingJobTest.WAIT);
        // Search's SearchView may not be in the window yet, so the test waits for it before
        // reading the query.
        other.runUntil("the query", () -> Host.find(search.getWindow().getDecorView(), SearchView.class) != null, NewBookingJobTest.WAIT);
        assertEquals("221B Baker Street, London",
                Host.find(search.getWindow().getDecorView(), SearchView.class).getQuery().toString());
        // Picks the first result with the google flag for the same text, with no star.
        NewBookingJobTest.pick(other, search, "221B Baker Street, London", true, false);
        other.waitFor(NewBookingV2.class, NewBookingJobTest.WAIT);
        assertEquals("Baker Street", second.mBooking.getTo().getStreet());
        // The 1e-4 tolerance is there because the latitude now comes from the picked result, not
        // from the link.
        assertEquals(51.5238, second.mBooking.getTo().getLatitude(), 1e-4);
    }
}
