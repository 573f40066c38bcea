/*
 * Sends screens, events, quotes, bookings and exceptions to Mixpanel through one MixpanelAPI
 * instance, obtained with the token from the dynamic server configuration. The constructor runs
 * initialize. When a customer id is known, initialize identifies the user, sets up push handling
 * and writes the customer's profile properties. After recording, the tracking methods call
 * trackUser, which repeats the identify and profile updates so that a customer who signs in after
 * construction is attached to later events. Event payloads copy the static Customer fields plus
 * fixed platform and source values. commit and shutDown both flush queued data.
 */
package com.mellabex.library.analytics.trackers;

import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.AnalyticsTrackerInterface;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.Quote;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Define the Mixpanel tracker to be used in MellaBex
 */

public class MixPanelAnalyticsTracker implements AnalyticsTrackerInterface {

    /**
     * Assigned by initialize from the constructor; the other methods use it directly, so
     * initialize must have run first.
     */
    private MixpanelAPI mMixpanel = null;

    public MixPanelAnalyticsTracker() {
        initialize();
    }

    @Override
    public void initialize() {

        String projectToken = getAnalyticsID();
        mMixpanel = MixpanelAPI.getInstance(MellabexLib.app, projectToken);
        // A null or empty customer id leaves the user anonymous and skips identity, push and
        // profile setup; trackUser applies the identity and profile later, once an id exists.
        if (Customer.getCustomerId() != null && !Customer.getCustomerId().equals("")) {

            // Both the event identity and the People profile identity are set to the customer id,
            // so events and profile updates land on the same user.
            mMixpanel.identify(Customer.getCustomerId());
            mMixpanel.getPeople().identify(Customer.getCustomerId());
            // An empty stored registration id means none is known yet, so push handling is started
            // with the gcm_notifications_sender_id resource; otherwise the known id is handed over
            // directly.
            if (CommonUtils.getNotificationRegistrationId().equals("")) {
                // Register with Google Cloud Messaging

                mMixpanel
                        .getPeople()
                        .initPushHandling(
                                MellabexLib.app.getString(R.string.gcm_notifications_sender_id));

            } else {
                // Use the already known push registration id
                mMixpanel.getPeople().setPushRegistrationId(
                        "" + CommonUtils.getNotificationRegistrationId());

            }
            // Set some properties about the user:
            mMixpanel.getPeople().set("customer_id", Customer.getCustomerId());
            mMixpanel.getPeople().set("customer_name", Customer.getFirstName());
            mMixpanel.getPeople().set("customer_email", Customer.getEmail());
            mMixpanel.getPeople().set("customer_phone", Customer.getPhoneNumber());
            mMixpanel.getPeople().set("customer_currency", Customer.getCustomerCurrency());
            // The $-prefixed keys are Mixpanel's reserved profile properties, filled with the same
            // values as the custom keys above.
            mMixpanel.getPeople().set("$name", Customer.getFirstName());
            mMixpanel.getPeople().set("$email", Customer.getEmail());
            mMixpanel.getPeople().set("$phone", Customer.getPhoneNumber());
        }

    }

    @Override
    public void commit() {

        // Pushes queued events and profile updates to Mixpanel now instead of waiting for the
        // library's own schedule.
        mMixpanel.flush();
    }

    @Override
    public void trackScreen(String screen) {
        // The event name is the screen prefixed with "SCREEN ", e.g. Home becomes "SCREEN Home",
        // and it carries no properties.
        mMixpanel.track("SCREEN " + screen);
        trackUser();
    }

    @Override
    public void trackEvent(String category, String action, String label) {
        try {
            JSONObject props = new JSONObject();
            // Concatenating with "" turns a null label, action or category into the text "null"
            // rather than dropping the key; customer values are put as returned.
            props.put("label", "" + label);
            props.put("action", "" + action);
            props.put("category", "" + category);
            props.put("customer_id", Customer.getCustomerId());
            props.put("customer_name", Customer.getFirstName());
            props.put("customer_email", Customer.getEmail());
            props.put("customer_phone", Customer.getPhoneNumber());
            props.put("customer_currency", Customer.getCustomerCurrency());
            props.put("platform", "android");
            props.put("source", "mobile");
            // The event is named category-action, e.g. booking and confirm give "booking-confirm".
            // If building props throws JSONException, nothing is tracked, but trackUser still
            // runs.
            mMixpanel.track(category + "-" + action, props);

        } catch (JSONException e) {

        }
        trackUser();
    }

    @Override
    public void trackEvent(String category, String action, String label, long value) {
        try {
            JSONObject props = new JSONObject();
            props.put("label", "" + label);
            props.put("action", "" + action);
            props.put("category", "" + category);
            // The value is stored as text, e.g. 5 becomes "5", not as a number.
            props.put("value", "" + value);
            props.put("customer_id", Customer.getCustomerId());
            props.put("customer_name", Customer.getFirstName());
            props.put("customer_email", Customer.getEmail());
            props.put("customer_phone", Customer.getPhoneNumber());
            props.put("customer_currency", Customer.getCustomerCurrency());
            props.put("platform", "android");
            props.put("source", "mobile");
            mMixpanel.track(category + "-" + action, props);
        } catch (JSONException e) {

        }
        trackUser();
    }

    @Override
    public void trackQuote(Quote quote) {
        if (quote != null) {
            JSONObject properties = new JSONObject();
            // A quote without a price is reported with price 0.
            double price = 0;
            if (quote.getPrice() != null) {
                price = quote.getPrice().doubleValue();
            }

            try {
                properties.put("quote_id", quote.getQuoteId());
                properties.put("price", price);
                properties.put("customer_currency", Customer.getCustomerCurrency());
                properties.put("customer_id", Customer.getCustomerId());
                properties.put("customer_name", Customer.getFirstName());
                properties.put("customer_email", Customer.getEmail());
                properties.put("customer_phone", Customer.getPhoneNumber());
                properties.put("platform", "android");
                properties.put("source", "mobile");

            } catch (JSONException e) {
                // A JSON failure is logged, and the quote event is still sent with whatever
                // properties were added before it.
                Logger.LOG_E(getClass().getName(), e);
            }
            mMixpanel.track("quote", properties);
            // Marks the profile to show that this user has requested a quote at least once.
            mMixpanel.getPeople().set("has_requested_quote", true);
            trackUser();
        }
    }

    @Override
    public void trackBooking(BookingData mCurrentBooking) {
        // A null booking sends nothing; otherwise from, to and vehicle type are dereferenced and
        // must be non-null.
        if (mCurrentBooking != null) {
            String from = mCurrentBooking.getFrom().getPOI() + "," + mCurrentBooking.getFrom().getCity() + "," + mCurrentBooking.getFrom().getPostcode();
            String to = mCurrentBooking.getTo().getPOI() + "," + mCurrentBooking.getTo().getCity() + "," + mCurrentBooking.getTo().getPostcode();
            String productName = from + " - " + to;
            Logger.LOG("ANALYTICS", "product name " + productName);
            Logger.LOG("ANALYTICS", "price " + mCurrentBooking.getMaxPrice());
            Logger.LOG("ANALYTICS", "price " + mCurrentBooking.getMinPrice());
            Logger.LOG("ANALYTICS", "currency " + mCurrentBooking.getCurrency());
            Logger.LOG("ANALYTICS", "vehicle " + mCurrentBooking.getVehicleType().getName());
            // The People identity is set first, so the charge below is recorded against the
            // current customer.
            mMixpanel.getPeople().identify(Customer.getCustomerId());
            try {
                JSONObject properties = new JSONObject();
                properties.put("booking_id", "" + mCurrentBooking.getId());
                properties.put("currency_code", "" + mCurrentBooking.getCurrency());
                properties.put("vehicle_type", "" + mCurrentBooking.getVehicleType().getName());
                properties.put("productName", "" + productName);
                properties.put("quote_id", mCurrentBooking.getQuoteId());
                properties.put("price", mCurrentBooking.getMinPrice());
                properties.put("customer_currency", Customer.getCustomerCurrency());
                properties.put("customer_id", Customer.getCustomerId());
                properties.put("customer_name", Customer.getFirstName());
                properties.put("customer_email", Customer.getEmail());
                properties.put("customer_phone", Customer.getPhoneNumber());
                properties.put("platform", "android");
                properties.put("source", "mobile");
                // isAsap true is sent as "ASAP", false as "Later".
                properties.put("is_asap", mCurrentBooking.isAsap() == true ? "ASAP" : "Later");
                properties.put("origin", from);
                properties.put("destination", to);
                // trackCharge adds the minimum price as a revenue entry on the profile, and the
                // same properties also go out as a "booking" event.
                mMixpanel.getPeople().trackCharge(mCurrentBooking.getMinPrice(), properties);
                mMixpanel.track("booking", properties);
            } catch (JSONException e) {

            }

            // Set even when the JSON block failed and no booking event or charge was sent.
            mMixpanel.getPeople().set("has_placed_booking", true);
            trackUser();

        }
    }

    @Override
    public void trackException(Exception e) {

        // Only the stack trace text and a timestamp are sent; getTimeInMillis gives epoch
        // milliseconds, so the locale passed to Calendar does not change the value.
        String stackTrace = Log.getStackTraceString(e);
        long timestamp = Calendar.getInstance(LocaleUtils.getAppLocale()).getTimeInMillis();
        JSONObject args = new JSONObject();
        try {
            args.put("stacktrace", stackTrace);
            args.put("timestamp", timestamp);
        } catch (JSONException je) {
            Logger.LOG_E(getClass().getName(), je);
        }
        // Every exception goes under the single event name "exceptions", so traces are told apart
        // only by their properties.
        mMixpanel.track("exceptions", args);
        trackUser();
    }

    @Override
    public void shutDown() {
        mMixpanel.flush();
    }

    //Gets analytics ID
    private String getAnalyticsID() {

        // There is no string-resource fallback here, so the token is whatever the server
        // configuration holds.
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getMixpanel_token();
    }

    //Tracks user
    private void trackUser() {

        // Repeats the identify and profile sets from initialize without the push setup, so a
        // customer who signs in later gets an identity; with no customer id it does nothing.
        if (Customer.getCustomerId() != null && !Customer.getCustomerId().equals("")) {
            mMixpanel.identify(Customer.getCustomerId());
            mMixpanel.getPeople().identify(Customer.getCustomerId());
            mMixpanel.getPeople().set("customer_id", Customer.getCustomerId());
            mMixpanel.getPeople().set("customer_name", Customer.getFirstName());
            mMixpanel.getPeople().set("customer_email", Customer.getEmail());
            mMixpanel.getPeople().set("customer_phone", Customer.getPhoneNumber());
            mMixpanel.getPeople().set("customer_currency", Customer.getCustomerCurrency());
            mMixpanel.getPeople().set("$name", Customer.getFirstName());
            mMixpanel.getPeople().set("$email", Customer.getEmail());
            mMixpanel.getPeople().set("$phone", Customer.getPhoneNumber());
        }
    }
}
