package com.mellabex.library.mybookings;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.booking.BookingsList;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.menu.MenuRows;
import com.mellabex.library.model.dynamicAppConfigModels.AppConfigUtils;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Setup and steps shared by the booking-list tests: an account, bookings, the stand-in's clock, the drawer. */
final class BookingSetup {

    /** slowClock() runs the stand-in's booking clock at this fraction of real time: a booking stays allocating meanwhile. */
    private static final double FACTOR = 0.05;
    private static long advanced;
    private static boolean slowed;
    private static String factorBefore;

    private BookingSetup() {
    }

    /** Slows the stand-in's booking clock down (FACTOR) until restoreClock. */
    static void slowClock() {
        factorBefore = System.setProperty("stubserver.clockFactor", String.valueOf(FACTOR));
        slowed = true;
    }

    /** Moves the stand-in's bookings on by this much of their own time (25 s: driver on the way; 1 h: done). */
    static void advance(long ms) {
        long real = (long) (ms / Double.parseDouble(System.getProperty("stubserver.clockFactor", "1")));
        StubServer.advanceClock(real);
        advanced += real;
    }

    /** Puts the stand-in's clock back as it was before the test. */
    static void restoreClock() {
        StubServer.advanceClock(-advanced);
        advanced = 0;
        if (slowed && factorBefore == null) {
            System.clearProperty("stubserver.clockFactor");
        } else if (slowed) {
            System.setProperty("stubserver.clockFactor", factorBefore);
        }
        slowed = false;
    }

    /** Drawer "My bookings": returns the list once it shows a row. */
    static BookingsList openMyBookings(Host host, NewBookingV2 home) {
        Host.menu(home, MenuRows.BOOKINGS_LIST);
        BookingsList list = host.waitFor(BookingsList.class, 10000);
        host.runUntil("a booking row", () -> list(list).getAdapter().getCount() > 0, 20000);
        return list;
    }

    static ListView list(BookingsList list) {
        return (ListView) list.findViewById(R.id.lstSearch);
    }

    /** The texts of a list row: status, date, from, to. */
    static String[] row(BookingsList list, int position) {
        View v = list(list).getAdapter().getView(position, null, list(list));
        String[] out = new String[4];
        int[] ids = {R.id.txtStatus, R.id.txtDate, R.id.fromAddress, R.id.toAddress};
        for (int i = 0; i < ids.length; i++) out[i] = ((TextView) v.findViewById(ids[i])).getText().toString();
        return out;
    }

    /** Sets a flag of the app's configuration as the configuration download stores it. */
    static void config(String name, boolean value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConfigUtils.APP_CONFIG_SHARED_PREFERENCE,
                Context.MODE_PRIVATE).edit().putBoolean(name, value).commit();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
