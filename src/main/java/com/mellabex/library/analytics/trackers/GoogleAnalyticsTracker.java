/*
 * Sends screen views, events and booking e-commerce hits to one lazily created Google Analytics
 * Tracker. Each tracking method reaches the tracker through getDefaultTracker. On first use it
 * builds the tracker with the tracking ID from the dynamic server configuration, or from a string
 * resource if that is missing, and keeps it in mTracker. trackBooking turns a booking into a
 * transaction hit plus one item hit that share the booking id. commit, trackException, trackQuote
 * and shutDown have empty bodies, so those calls send nothing.
 */
package com.mellabex.library.analytics.trackers;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.AnalyticsTrackerInterface;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Quote;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.Logger;

import java.util.Map;

/**
 * Define the Google Analytics tracker to be used in MellaBex
 */
public class GoogleAnalyticsTracker implements AnalyticsTrackerInterface {


    /**
     * Stays null until getDefaultTracker first needs a tracker, then holds that one instance for
     * all later hits.
     */
    private Tracker mTracker;

    public GoogleAnalyticsTracker() {
    }

    /**
     * Only forces the tracker to be built, so the tracking ID is read from the configuration at
     * this point instead of at the first hit.
     */
    @Override
    public void initialize() {
        // Obtain the shared Tracker instance.
        getDefaultTracker();

    }

    @Override
    public void commit() {
    }

    @Override
    public void trackException(Exception e){
    }

    @Override
    public void trackEvent(String category, String action, String label) {
        Logger.LOG("ANALYTICS", "Event " + category + " - " + action + " - " + label);
        Tracker t = getDefaultTracker();
        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    @Override
    public void trackEvent(String category, String action, String label, long value) {
        Logger.LOG("ANALYTICS", "Event " + category + " - " + action + " - " + label + " - " + value);
        // Same as the three-argument overload plus setValue; for example, a value of 3 attaches an
        // event value of 3 to the hit.
        Tracker t = getDefaultTracker();
        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());

    }

    @Override
    public void trackScreen(String screen) {
        Logger.LOG("ANALYTICS", "SCREEN " + screen);
        Tracker t = getDefaultTracker();

        // Guards the send: when no tracker comes back, the screen name is only logged.
        if (t != null) {
            // Set screen name.
            t.setScreenName(screen);
            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void trackQuote(Quote mCurrentQuote) {
    }

    @Override
    public void trackBooking(BookingData mCurrentBooking) {
        // A null booking sends nothing; otherwise getFrom, getTo and getVehicleType are
        // dereferenced, so they must be non-null.
        if (mCurrentBooking != null) {
            // Each end becomes POI,city,postcode, e.g. Airport,London,TW6, and productName joins
            // the two ends with " - ".
            String from = mCurrentBooking.getFrom().getPOI() + "," + mCurrentBooking.getFrom().getCity() + "," + mCurrentBooking.getFrom().getPostcode();
            String to = mCurrentBooking.getTo().getPOI() + "," + mCurrentBooking.getTo().getCity() + "," + mCurrentBooking.getTo().getPostcode();
            String productName = from + " - " + to;
            Logger.LOG("ANALYTICS", "product name " + productName);
            Logger.LOG("ANALYTICS", "price " + mCurrentBooking.getMaxPrice());
            Logger.LOG("ANALYTICS", "price " + mCurrentBooking.getMinPrice());
            Logger.LOG("ANALYTICS", "currency " + mCurrentBooking.getCurrency());
            Logger.LOG("ANALYTICS", "vehicle " + mCurrentBooking.getVehicleType().getName());
            // The transaction records the minimum price as revenue, with zero tax and shipping and
            // an empty affiliation; the maximum price is only logged. Concatenating with an empty
            // string turns the id into text.
            sendDataToTwoTrackers(new HitBuilders.TransactionBuilder().
                    setTransactionId("" + mCurrentBooking.getId()).
                    setAffiliation("").setRevenue(mCurrentBooking.getMinPrice()).
                    setTax(0.0).setShipping(0.0).setCurrencyCode(mCurrentBooking.getCurrency()).build());
            // The item reuses the booking id as both transaction id and SKU, which ties it to the
            // transaction hit above, with quantity 1 and the vehicle type name as category.
            sendDataToTwoTrackers(new HitBuilders.ItemBuilder().
                    setTransactionId("" + mCurrentBooking.getId()).setName(productName).
                    setSku("" + mCurrentBooking.getId()).setCategory(mCurrentBooking.getVehicleType().getName()).
                    setPrice(mCurrentBooking.getMinPrice()).
                    setQuantity(1).
                    setCurrencyCode(mCurrentBooking.getCurrency()).build());

        }
    }

    @Override
    public void shutDown() {
    }

    /**
     * Send data to tracker
     *
     * @param params hit parameters to send
     */
    private void sendDataToTwoTrackers(Map<String, String> params) {
        // Sends the built parameter map to the default tracker only.
        Tracker appTracker = getDefaultTracker();
        // Send data to default tracker...
        appTracker.send(params);

    }

    /**
     * Creates and provide a tracker
     * @return the shared tracker
     */
    public synchronized Tracker getDefaultTracker() {
        // The method is synchronized, so concurrent first calls build only one tracker. The
        // analytics ID is read only here, so later configuration changes never reach a tracker
        // that already exists.
        if (mTracker == null) {
            // Local hits are batched and dispatched every 1800 seconds.
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(MellabexLib.app);
	    // Set dispatch period.
            analytics.setLocalDispatchPeriod(1800);

            mTracker = analytics.newTracker(getAnalyticsID());
            //disable app exceptions from google analytics
            mTracker.enableExceptionReporting(false);
            // Advertising ID collection and automatic activity tracking are off, so screen views
            // come only from explicit trackScreen calls.
            mTracker.enableAdvertisingIdCollection(false);
            mTracker.enableAutoActivityTracking(false);
        }
        return mTracker;
    }

    //Gets analytics ID
    private String getAnalyticsID() {

        String uaTrackingKeyFromServer = DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getUa_tracking_code();
        // A null or empty server code falls back to the ua_tracking_code string resource;
        // equalsIgnoreCase against "" is just an emptiness test.
        if (null == uaTrackingKeyFromServer || uaTrackingKeyFromServer.equalsIgnoreCase("")) {
            uaTrackingKeyFromServer = MellabexLib.app.getResources().getString(R.string.ua_tracking_code);
        }
        return uaTrackingKeyFromServer;
    }
}
