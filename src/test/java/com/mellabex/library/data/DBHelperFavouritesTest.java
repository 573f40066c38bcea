/*
 * Exercises DBHelper's on-device favourites on a Robolectric application: cab companies, places
 * and journeys are each stored, read back, checked for membership and deleted, and one test runs
 * onUpgrade from schema 7 on a blank in-memory database. All tests share the singleton helper, so
 * company ids and place and journey names carry System.nanoTime() to keep other rows from
 * matching. The place helper builds a fully filled PlaceData, and find looks up a company by id in
 * a list.
 */
package com.mellabex.library.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellabex.library.model.CompanyData;
import com.mellabex.library.model.JourneyData;
import com.mellabex.library.model.PlaceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The favourites the app keeps on the device: companies, places and journeys (store, list, delete). */
@RunWith(RobolectricTestRunner.class)
public class DBHelperFavouritesTest {

    /**
     * One helper from getInstance serves every test, and it may already hold rows, so the lookups
     * below filter by unique ids or names rather than counting rows.
     */
    private final DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void companies() {
        String id = "c" + System.nanoTime();
        CompanyData c = new CompanyData();
        c.setCompanyId(id);
        c.setCompanyName("Star Cars");
        c.setOrderPhone("+442079460555");
        c.setCompanyLatitude(51.5);
        c.setCompanyLongitude(-0.12);
        c.setDistance(2.5);
        c.setPriority(3);
        // Storing under type 1 first means the same company id exists in both lists afterwards, so
        // isCabInFavorite must consider only type 0 rows.
        db.addCabCompany(c, 1); // a call
        assertFalse(db.isCabInFavorite(id));
        db.addCabCompany(c, 0); // the star
        assertTrue(db.isCabInFavorite(id));
        // find returns null when the id is absent, so a missing favourite fails here with a
        // NullPointerException rather than an assertion message.
        CompanyData fav = find(db.getCabCompanyList(0), id);
        assertEquals("Star Cars", fav.getCompanyName());
        // A delta of 0 demands that the stored double comes back exactly.
        assertEquals(2.5, fav.getDistance(), 0);
        assertEquals(3, fav.getPriority());
        assertTrue(fav.isFavorite());
        // the call row is marked favourite too, by its company id
        assertTrue(find(db.getCabCompanyList(1), id).isFavorite());

        // Removal is by company id and affects only the favourite row, as the check on the type 1
        // list shows.
        db.removeCabFromFavorite(id);
        assertFalse(db.isCabInFavorite(id));
        assertEquals(null, find(db.getCabCompanyList(0), id));
        // the call stays in the recent calls
        assertFalse(find(db.getCabCompanyList(1), id).isFavorite());
    }

    @Test
    public void places() {
        String n = "Home " + System.nanoTime();
        PlaceData home = place(n, "Gower Street", "12");
        // The last argument is the recent flag; false stores a favourite, and the call returns
        // true when the row is added.
        assertTrue(db.addToFavoriteLocation(RuntimeEnvironment.getApplication(), home, false));
        // the same name again is refused
        assertFalse(db.addToFavoriteLocation(RuntimeEnvironment.getApplication(), place(n, "Strand", "1"), false));
        // a recent place is not kept as a favourite
        PlaceData recent = place("Recent " + System.nanoTime(), "Strand", "2");
        // Stored with recent true, so getFavLocationList(true) below must not return it.
        assertTrue(db.addToFavoriteLocation(RuntimeEnvironment.getApplication(), recent, true));

        // Stays null if the name is not listed, which makes the street assertion fail with a
        // NullPointerException.
        PlaceData stored = null;
        for (PlaceData p : db.getFavLocationList(true)) {
            assertFalse(p.getName().equals(recent.getName()));
            if (p.getName().equals(n)) stored = p;
        }
        assertEquals("Gower Street", stored.getStreet());
        assertEquals("12", stored.getStreetNumber());
        assertEquals(51.52, stored.getLatitude(), 1e-9);
        // isFavoriteLocationExist returns the matching row's id, and -1 when none matches, as the
        // check after the delete shows.
        assertEquals(stored.getId(), db.isFavoriteLocationExist(RuntimeEnvironment.getApplication(), home, false));

        db.removeFavoriteLocation(stored.getId());
        assertEquals(-1, db.isFavoriteLocationExist(RuntimeEnvironment.getApplication(), home, false));
    }

    @Test
    public void journeys() {
        String n = "Work " + System.nanoTime();
        JourneyData j = new JourneyData();
        // isBookingInFavourite looks up this fixed id, while the delete later uses the row id read
        // back from the list.
        j.setId(4711);
        j.setJourneyName(n);
        j.setFrom(place(null, "Gower Street", "12"));
        j.setTo(place(null, "Praed Street", ""));
        // Replaces the 51.52 that place() set, so the 51.5154 check proves the destination's own
        // latitude is stored.
        j.getTo().setLatitude(51.5154);
        j.setPassenger(3);
        assertTrue(db.addToFavoriteBooking(j));
        assertTrue(db.isBookingInFavourite(4711));
        // the same name again is refused
        assertFalse(db.addToFavoriteBooking(j));

        JourneyData stored = null;
        for (JourneyData s : db.getFavoriteBookingList()) {
            if (n.equals(s.getJourneyName())) stored = s;
        }
        assertEquals("Gower Street", stored.getFrom().getStreet());
        assertEquals("Praed Street", stored.getTo().getStreet());
        assertEquals(51.5154, stored.getTo().getLatitude(), 1e-9);
        assertEquals(3, stored.getPassenger().intValue());

        // deleted by its row id, which the list gives
        db.removeFavoriteBooking(stored.getId());
        for (JourneyData s : db.getFavoriteBookingList()) {
            assertFalse(n.equals(s.getJourneyName()));
        }
    }

    @Test
    public void upgradeFromVersion7KeepsFavouritePlaces() {
        // an install of version 7 (favourite places and journeys, no POI table yet) updated to this version
        SQLiteDatabase v7 = SQLiteDatabase.create(null);
        // The place table has no street_number column, so the SELECT below succeeds only if
        // onUpgrade adds it.
        v7.execSQL("CREATE TABLE ubi_search_favorite (id integer primary key, name varchar2, details varchar2, poi varchar2, "
                + "street varchar2, city varchar2, country varchar2, postcode varchar2, recent integer, latitude double, longitude double)");
        v7.execSQL("CREATE TABLE ubi_book_favorite (id integer primary key, name varchar, fromstreet varchar2, tostreet varchar2)");
        v7.execSQL("INSERT INTO ubi_search_favorite (name, street, recent) VALUES ('Home', 'Gower Street', 0)");
        // The upgrade is called directly on the raw in-memory database with 7 as the old version,
        // so the steps from 7 onward run against it.
        db.onUpgrade(v7, 7, DBHelper.DATABASE_VERSION);
        // the upgrade runs to the end: the favourite place is kept and can now hold a street number
        Cursor c = v7.rawQuery("SELECT name, street_number FROM ubi_search_favorite", null);
        // moveToFirst is false on an empty result, so this fails if the upgrade leaves the table
        // without the stored row.
        assertTrue(c.moveToFirst());
        assertEquals("Home", c.getString(0));
        c.close();
        v7.close();
    }

    /**
     * Every field except name, street and number is fixed, so places built here differ only in
     * those three.
     */
    private static PlaceData place(String name, String street, String number) {
        PlaceData p = new PlaceData();
        p.setName(name);
        p.setStreet(street);
        p.setStreetNumber(number);
        p.setCity("London");
        p.setCountry("GB");
        p.setPostcode("WC1E 6DP");
        p.setBuildingDetails("Flat 1");
        p.setLatitude(51.52);
        p.setLongitude(-0.13);
        return p;
    }

    private static CompanyData find(List<CompanyData> list, String id) {
        for (CompanyData c : list) {
            if (id.equals(c.getCompanyId())) return c;
        }
        return null;
    }
}
