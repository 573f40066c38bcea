/*
 * Walks a first start from the splash screen to choosing a taxi company. A tap on the welcome
 * screen opens the publisher list, and the search field filters it. Confirming a company leads the
 * server to queue a push, which GcmStandIn.deliverQueued hands to the app. The app then
 * initialises again, disables the list meanwhile, lands on NewBookingV2 and loads the chosen
 * company's configuration.
 */
package com.mellabex.library.publisherSelection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.SplashScreenActivity;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.model.Publisher;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.push.GcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Job 2: choose a taxi company, from the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class PublisherSelectionJobTest {

    @Test
    public void pickingANearbyCompanyInitialisesTheAppAgainAndOpensHome() {
        Host host = new Host();
        host.launch(SplashScreenActivity.class, null);
        // a tap on the welcome screen, before it moves on (10 ms later), opens the company list
        host.waitFor(WelcomeActivity.class, 30000).findViewById(android.R.id.content).performClick();
        // Only 1 s is allowed here, because the tap itself opens the list screen.
        PublisherSelectionActivity screen = host.waitFor(PublisherSelectionActivity.class, 1000);
        ListView list = (ListView) screen.findViewById(R.id.publisher_selection_listview);
        // The adapter is set only once the nearby publishers have loaded, so the test polls for it
        // before reading names.
        host.runUntil("the publishers near the fix", () -> list.getAdapter() != null, 10000);
        assertEquals(List.of("Capital Cabs", "Thames Taxis", "Westway Cars"), names(list.getAdapter()));
        ((EditText) screen.findViewById(R.id.publisher_selection_search_et)).setText("tham");
        // Gives the filter 200 ms to apply the typed text to the adapter.
        host.run(200);
        assertEquals(List.of("Thames Taxis"), names(list.getAdapter()));
        // Picks position 0 of the filtered list; the confirmation dialog's yes button then starts
        // the switch.
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // the server sends the key by push; the device's GCM service hands it to the app
        List<Map<String, String>> push = new ArrayList<>();
        // addAll returns true only when at least one message was delivered, so the test polls
        // until the push has arrived.
        host.runUntil("the key's push", () -> push.addAll(GcmStandIn.deliverQueued()), 10000);
        // The list is disabled while the app initialises for the new company.
        assertFalse(list.isEnabled());
        host.waitFor(NewBookingV2.class, 20000);
        host.runUntil("the company's configuration", () -> "Thames Taxis".equals(
                DynamicApplicationConfiguration.getInstance().getPublisherParams().getCompanyName()), 10000);
    }

    /**
     * Reads each Publisher's name in adapter order, so the comparisons above also check the order.
     */
    private static List<String> names(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) out.add(((Publisher) adapter.getItem(i)).getName());
        return out;
    }
}
