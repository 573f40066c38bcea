/*
 * Sends each analytics call to a fixed list of two trackers, a Google Analytics one and a MixPanel
 * one, held by a singleton that is built on first use. Each track method loops over the list in
 * the order the trackers were added and passes the call on unchanged. The cancellation, login and
 * registration helpers turn into labelled trackEvent calls. The trackers may queue hits until
 * commit is called.
 */
package com.mellabex.library.analytics;

import com.mellabex.library.analytics.trackers.GoogleAnalyticsTracker;
import com.mellabex.library.analytics.trackers.MixPanelAnalyticsTracker;
import com.mellabex.library.model.Booking;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that hands every screen view, event and booking to each analytics tracker.
 */
public class UbiAnalytics {

    /**
     * Stays null until the first getInstance call, which also builds both trackers.
     */
    private static UbiAnalytics mInstance = null;

    /**
     * Filled only by the constructor, so its order sets which tracker gets each hit first.
     */
    private final List<AnalyticsTrackerInterface> mTrackers = new ArrayList<AnalyticsTrackerInterface>();

    /**
     * The trackers read the dynamic configuration and the customer when they are built.
     */
    private UbiAnalytics() {
        mTrackers.add(new GoogleAnalyticsTracker());
        mTrackers.add(new MixPanelAnalyticsTracker());
    }

    /**
     * Synchronized so two threads calling at once cannot build two instances, each with its own
     * trackers.
     */
    public static synchronized UbiAnalytics getInstance() {
        if (mInstance == null) {
            mInstance = new UbiAnalytics();
        }
        return mInstance;
    }

    public void trackScreen(String screenName) {
        // Nothing here catches exceptions, so if one tracker throws, the trackers after it in the
        // list never get that hit.
        for (AnalyticsTrackerInterface tracker : mTrackers) {
            tracker.trackScreen(screenName);
        }
    }

    public void trackEvent(String category, String action, String label) {
        for (AnalyticsTrackerInterface tracker : mTrackers) {
            tracker.trackEvent(category, action, label);
        }
    }

    public void trackEvent(String category, String action, String label, long value) {
        for (AnalyticsTrackerInterface tracker : mTrackers) {
            tracker.trackEvent(category, action, label, value);
        }
    }

    /**
     * An event without a label.
     */
    public void trackEvent(String category, String action) {
        // The missing label is sent as an empty string, not null.
        trackEvent(category, action, "");
    }

    public void trackException(Exception e) {
        for (AnalyticsTrackerInterface tracker : mTrackers) {
            tracker.trackException(e);
        }
    }

    public void trackBooking(BookingData booking) {
        for (AnalyticsTrackerInterface tracker : mTrackers) {
            tracker.trackBooking(booking);
        }
    }

    /**
     * Sent as an event labelled with the booking id.
     */
    public void trackCancellation(Booking booking) {
        // The booking id is turned into text by string concatenation, e.g. 4711 gives the label
        // "4711".
        trackEvent("Booking", "Cancel", "" + booking.getBookingId());
    }

    /**
     * Sent as an event labelled with the customer id.
     */
    public void trackUserLogin() {
        // The label is whatever the customer id is at the time of the call.
        trackEvent("Customer", "Login", Customer.getCustomerId());
    }

    public void trackUserRegistration() {
        trackEvent("Customer", "Registration", Customer.getCustomerId());
    }

    /**
     * The hits go out only when this is called, tracker by tracker, in list order.
     */
    public void commit() {
        for (AnalyticsTrackerInterface tracker : mTrackers) {
            tracker.commit();
        }
    }
}
