/*
 * Two Robolectric tests fill the favourites screen through the app's own actions and then empty it
 * again. The first stars the pick-up place in its editor and a company from the company list. It
 * then checks that the Places and Companies tabs each hold one entry, and that each tab empties
 * when its entry is removed. The second books a journey, saves it under a name from the older
 * booking details screen, and opens it from Favourites. It sends the journey to the home screen as
 * a new booking, then deletes it and checks the database too. Both tabs share one ListView whose
 * adapter changes per tab, so each wait also checks the type of item 0 before rows are counted.
 */
package com.mellabex.library.otheractivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.booking.BookingsList;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.booking.views.NewBookingAddressBar;
import com.mellabex.library.booking.views.PlaceEditV2;
import com.mellabex.library.company.CompanyDetails;
import com.mellabex.library.company.CompanyListv2;
import com.mellabex.library.company.CompanySteps;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.menu.MenuRows;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.JourneyData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.dynamicAppConfigModels.AppConfigUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 25: the favourites screen, filled by the app's own favourite actions. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesJobTest {

    @Test
    public void favouritePlaceAndCompany() throws Exception {
        Host host = new Host();
        NewBookingV2 home = host.home();
        Host.loggedIn();
        Customer.downloadCustomerDetailsFromServer();

        // the star on the pick-up place, in its editor
        NewBookingAddressBar from = (NewBookingAddressBar) home.findViewById(R.id.bookingFromAddressV);
        PlaceEditV2 edit = (PlaceEditV2) home.findViewById(R.id.placeEditView);
        // Waits, with a limit of 15000 ms, until the bar has finished its search without an error
        // and shows some text, so that the editor opened next works on a resolved address.
        host.runUntil("the pick-up address", () -> !from.isSearching() && !from.isInErrorMode()
                && from.getAddressBarButton().getText().length() > 0, 15000);
        from.getEditButton().performClick();
        host.runUntil("the place editor", edit::isVisible, 5000);
        // The editor's menu action sets the star; pressing home then closes the editor, and only
        // after that is the bar's text read for the later comparison.
        shadowOf(home).clickMenuItem(R.id.action_action);
        shadowOf(home).clickMenuItem(android.R.id.home);
        String pickup = from.getAddressBarButton().getText().toString();

        // the star on a company
        CompanyListv2 list = CompanySteps.companies(host, home);
        // Row 1, the second company, is the only one starred, which is why the Companies tab is
        // later expected to hold exactly one row.
        Host.tapRow((ListView) list.findViewById(R.id.lstCabCompanies), 1);
        CompanyDetails details = host.waitFor(CompanyDetails.class, 5000);
        shadowOf(details).clickMenuItem(R.id.action_action);
        // Both screens are finished by hand so that the next wait finds the home screen on top,
        // where the menu can open Favourites.
        details.finish();
        host.waitFor(CompanyListv2.class, 5000).finish();

        Host.menu(host.waitFor(NewBookingV2.class, 5000), MenuRows.FAVOURITES);
        Favourites favs = host.waitFor(Favourites.class, 5000);
        ListView rows = (ListView) favs.findViewById(R.id.listView);
        View none = favs.findViewById(R.id.txtNoDataFound);

        // The two tabs load into the same ListView, so the wait also needs item 0 to be a
        // PlaceData; visibility alone could pass on the other tab's adapter.
        favs.findViewById(R.id.btnPlaces).performClick();
        host.runUntil("the places", () -> rows.getVisibility() == View.VISIBLE && rows.getAdapter() != null
                && rows.getAdapter().getItem(0) instanceof PlaceData, 5000);
        assertEquals(1, rows.getAdapter().getCount());
        // getView builds a row for position 0 outside any layout, which is enough to reach and
        // click its delete icon.
        View row = rows.getAdapter().getView(0, null, rows);
        // The bar shows a longer address than the saved street, so containment is checked rather
        // than equality; the pick-up text is the failure message.
        assertTrue(pickup, pickup.contains(((PlaceData) rows.getAdapter().getItem(0)).getStreet()));
        row.findViewById(R.id.favDeleteIconV).performClick();
        // Removing the only place shows the empty view at once, with no wait.
        assertEquals(View.VISIBLE, none.getVisibility());

        favs.findViewById(R.id.btnCompanies).performClick();
        host.runUntil("the companies", () -> rows.getVisibility() == View.VISIBLE && rows.getAdapter() != null
                && rows.getAdapter().getItem(0) instanceof CompanyData, 5000);
        assertEquals(1, rows.getAdapter().getCount());
        // The single row must be the company starred from row 1 above.
        assertEquals("Thames Taxis", ((CompanyData) rows.getAdapter().getItem(0)).getCompanyName());
        Host.tapRow(rows, 0);
        details = host.waitFor(CompanyDetails.class, 5000);
        assertEquals("Thames Taxis", ((TextView) details.findViewById(R.id.txtCompanyName)).getText().toString());
        // the star again takes it out of the favourites
        shadowOf(details).clickMenuItem(R.id.action_action);
        details.finish();
        host.waitFor(Favourites.class, 5000);
        // The empty view is waited for here, because the list is checked again only after
        // Favourites is back on top.
        host.runUntil("the empty list", () -> none.getVisibility() == View.VISIBLE, 5000);
    }

    @Test
    public void favouriteJourneyToANewBooking() throws Exception {
        Host host = new Host();
        Host.loggedIn();
        Customer.downloadCustomerDetailsFromServer();
        // Host.book() returns the new booking's id, which is used below to find its row in the
        // bookings list.
        int id = Host.book();
        NewBookingV2 home = host.home();

        Host.menu(home, MenuRows.BOOKINGS_LIST);
        BookingsList bookings = host.waitFor(BookingsList.class, 5000);
        ListView list = (ListView) bookings.findViewById(R.id.lstSearch);
        // A one-element array lets the lambda store the matching index; -1 means not found yet.
        int[] row = {-1};
        host.runUntil("the booking", () -> {
            // The whole adapter is scanned on every check because rows can arrive after the list
            // opens; a null adapter ends the loop at once, and if an id repeats, the last match
            // wins.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (((BookingData) list.getAdapter().getItem(i)).getId() == id) row[0] = i;
            }
            return row[0] >= 0;
        }, 10000);
        // the configuration picks the older booking details (BookingInfo), which offer "add to favourites"
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConfigUtils.APP_CONFIG_SHARED_PREFERENCE, 0).edit()
                .putBoolean("new_booking_details_enabled", false).commit();
        // The flag is committed before this tap, so the details screen opened by the tap sees it.
        Host.tapRow(list, row[0]);
        BookingDetailsv2 details = host.waitFor(BookingDetailsv2.class, 5000);
        // findViewById is checked for null first because the button can be missing until the
        // details have loaded.
        host.runUntil("the favourite button", () -> details.findViewById(R.id.btnFavorate) != null
                && details.findViewById(R.id.btnFavorate).getVisibility() == View.VISIBLE, 5000);
        details.findViewById(R.id.btnFavorate).performClick();
        // The favourite button opens a naming dialog; its edtName takes the name that the journeys
        // list must show later.
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.edtName)).setText("Office run");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short run lets the save and its message appear before that message is compared with
        // the bd_fav string.
        host.run(200);
        assertEquals(details.getString(R.string.bd_fav), CompanySteps.message());
        details.finish();
        host.waitFor(BookingsList.class, 5000).finish();

        Host.menu(host.waitFor(NewBookingV2.class, 5000), MenuRows.FAVOURITES);
        Favourites favs = host.waitFor(Favourites.class, 5000);
        ListView rows = (ListView) favs.findViewById(R.id.listView);
        // No tab is clicked, so the list Favourites shows on opening must already hold the saved
        // journey.
        host.runUntil("the journeys", () -> rows.getVisibility() == View.VISIBLE && rows.getAdapter() != null, 5000);
        assertEquals(1, rows.getAdapter().getCount());
        JourneyData journey = (JourneyData) rows.getAdapter().getItem(0);
        assertEquals("Office run", journey.getJourneyName());
        // performItemClick with a null view fires the list's item listener for position 0, which
        // opens the journey's details.
        rows.performItemClick(null, 0, 0);
        FavouriteJourneyDetails fav = host.waitFor(FavouriteJourneyDetails.class, 5000);
        assertEquals(journey.getFullFromAddress(), ((TextView) fav.findViewById(R.id.txtOrigin)).getText().toString());
        assertEquals(journey.getFullToAddress(), ((TextView) fav.findViewById(R.id.txtAddress01)).getText().toString());
        // The menu action sends the journey to the home screen; the returned screen must show the
        // journey's destination in its to-address bar.
        shadowOf(fav).clickMenuItem(R.id.action_action);
        // the home screen (brought back to the top) takes the journey
        NewBookingV2 again = host.waitFor(NewBookingV2.class, 5000);
        NewBookingAddressBar to = (NewBookingAddressBar) again.findViewById(R.id.bookingToAddressV);
        assertEquals(journey.getTo().getFullAddress(), to.getAddressBarButton().getText().toString());

        // delete
        Host.menu(again, MenuRows.FAVOURITES);
        // Favourites is opened again, so its views are looked up afresh instead of reusing the
        // finished screen's.
        Favourites favs2 = host.waitFor(Favourites.class, 5000);
        ListView rows2 = (ListView) favs2.findViewById(R.id.listView);
        host.runUntil("the journeys", () -> rows2.getVisibility() == View.VISIBLE && rows2.getAdapter() != null, 5000);
        // In a journey row, txtButton deletes the journey; both the empty view and the database's
        // favourite booking list must then show it gone.
        rows2.getAdapter().getView(0, null, rows2).findViewById(R.id.txtButton).performClick();
        assertEquals(View.VISIBLE, favs2.findViewById(R.id.txtNoDataFound).getVisibility());
        assertEquals(0, DBHelper.getInstance(favs2).getFavoriteBookingList().size());
    }
}
