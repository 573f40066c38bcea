package com.mellabex.library.analytics;

import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Quote;

/**
 * An analytics backend that UbiAnalytics hands every hit to.
 */
public interface AnalyticsTrackerInterface {

    void initialize();

    /**
     * Sends the hits queued so far.
     */
    void commit();

    void trackScreen(String screenName);

    void trackEvent(String category, String action, String label);

    void trackEvent(String category, String action, String label, long value);

    void trackQuote(Quote quote);

    void trackBooking(BookingData booking);

    void trackException(Exception e);

    void shutDown();
}
