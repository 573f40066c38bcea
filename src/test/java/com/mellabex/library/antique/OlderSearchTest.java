package com.mellabex.library.antique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.model.PlaceCategoryData;
import com.mellabex.library.model.PlaceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** antique.Search, started by its intent: it finds an address or a postcode and hands the place back. */
@RunWith(RobolectricTestRunner.class)
public class OlderSearchTest {

    @Test
    public void searchAndReturnAPlace() {
        Host host = new Host();
        Search search = host.launch(Search.class, null);
        ListView list = (ListView) search.findViewById(R.id.searchList);
        // the categories: the favourites, then the backend's public places around the fix
        host.runUntil("the public places", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 15000);
        boolean stations = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            stations |= "Stations".equals(((PlaceCategoryData) list.getAdapter().getItem(i)).getName());
        }
        assertTrue(stations);

        PlaceData place = pick(host, search, "Paddington Station", "Praed Street");
        assertEquals(51.5154, place.getLatitude(), 1e-6);
        assertEquals("London", place.getCity());

        // a postcode: the postcode lookup's premises, at the point Google gives the postcode
        search = host.launch(Search.class, null);
        place = pick(host, search, "WC1B 3DG", "Great Russell Street");
        assertEquals("WC1B 3DG", place.getPostcode());
        assertEquals(51.5194, place.getLatitude(), 1e-6);

        // two addresses on one street: both are listed, the best match too
        search = host.launch(Search.class, null);
        pick(host, search, "Oxford Street", "Oxford Street");
        assertEquals(2, ((ListView) search.findViewById(R.id.searchList)).getAdapter().getCount());

        // a hotel first, then plain addresses: Camden's is listed and handed back as itself, without the hotel
        search = host.launch(Search.class, null);
        place = pick(host, search, "High Street", "Camden High Street");
        assertEquals("80 Camden High Street, London, NW1 0LT", place.getFullAddress());

        // nothing anywhere: the screen says so and stays
        Search none = host.launch(Search.class, null);
        host.runUntil("the search box", () -> Host.find(none.getWindow().getDecorView(), SearchView.class) != null, 5000);
        Host.find(none.getWindow().getDecorView(), SearchView.class).setQuery("Nowhere Lane", true);
        host.runUntil("no results", () -> none.findViewById(R.id.noResultsLL).getVisibility() == View.VISIBLE
                && none.findViewById(R.id.loadingBar).getVisibility() != View.VISIBLE, 15000);
        host.run(1500);
        assertEquals(0, ((ListView) none.findViewById(R.id.searchList)).getAdapter().getCount());
        assertTrue(!none.isFinishing());
    }

    /** Types the query, waits for a result on this street, taps it and returns what the screen handed back. */
    private static PlaceData pick(Host host, Search search, String query, String street) {
        host.runUntil("the search box", () -> Host.find(search.getWindow().getDecorView(), SearchView.class) != null, 5000);
        Host.find(search.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
        ListView list = (ListView) search.findViewById(R.id.searchList);
        int[] row = {-1};
        host.runUntil("a result on " + street, () -> {
            ListAdapter a = list.getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                if (a.getItem(i) instanceof PlaceData && street.equals(((PlaceData) a.getItem(i)).getStreet())
                        && search.findViewById(R.id.loadingBar).getVisibility() != View.VISIBLE) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        }, 15000);
        list.getAdapter().getView(row[0], null, list).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        return shadowOf(search).getResultIntent().getParcelableExtra("com.mellabex.library.model.PlaceData");
    }
}
