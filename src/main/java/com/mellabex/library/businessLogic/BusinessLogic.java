package com.mellabex.library.businessLogic;

import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.CommonUtils;

import java.util.Calendar;

/**
 * This class holds|will hold all the business logic for Mellabex.
 */
public class BusinessLogic {

    /**
     * Checks whether the custumer chat contact should be fetched again or not.
     * If contact was fetched more than 24 hours ago, then we use this method to return true
     * @return true, if contact should be fetched again
     */
    public static boolean shouldCurrentUserChatContactBeFetchedAgain() {
        // The contact is refetched when it is missing, empty, or older than 24 hours, whichever
        // applies first.
        String currentContactId = CommonUtils.getCurrentUserChatContactJSON();
        long lastRequestTime = CommonUtils.getCurrentUserChatContactLastRequestTime();
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long diff = currentTime - lastRequestTime;
        // Fractional hours are kept, so a refetch starts as soon as more than 24 hours have passed.
        double hours = diff / (1000.0 * 60 * 60);
        if (hours > 24 || currentContactId == null || currentContactId.equalsIgnoreCase("")) {
            return true;
        }
        else
            return false;
    }



    /**
     * PreBooking
     */
    public static boolean isPreBookingEnabled() {
        if (DynamicApplicationConfiguration.getInstance().getAppInstanceParams().isPrebookingEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Hailing
     */
    public static boolean isHailingEnabled() {
        if (DynamicApplicationConfiguration.getInstance().getAppInstanceParams().isHailingEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Admin's preferences for start up screen
     * true means if customer is not logged in, show will register screen otherwise show booking screen
     */
    public static boolean isStartupScreenEnabled() {
        // This is an exact, case-sensitive match. Any start-up screen value other than "register"
        // gives false.
        if(DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getStart_up_screen().equals("register")) {
            return true;
        }
        return false;
    }

    /**
     * Admin's permission to display booking through phone option on App
     * true means booking through phone option should be displayed on the App
     * provided the company contact number is not empty
     */
    public static boolean isBookingThroughPhoneDisplayedOnApp() {
        String companyPhoneNumber = CommonUtils.getCompanyContactPhoneNumber();
        // Both conditions are needed: a non-empty company phone number and the admin flag. Either
        // one alone gives false.
        if((companyPhoneNumber != null && !companyPhoneNumber.equalsIgnoreCase("")) && DynamicApplicationConfiguration.getInstance().getAppInstanceParams().isDisplay_booking_phone()) {
            return true;
        }
        return false;

    }

    /**
     * Whether new venue booking is enabled
     * Requirements:
     * --> venue bookings switch ON from settings
     * --> venue bookings is enabled from admin
     * --> venue origin (venue name) is not null
     */
    public static boolean isNewVenueBookingEnabled() {
        // All three must hold: the local settings switch, the admin flag, and a stored venue
        // origin with a non-empty full address.
        boolean isVenueBookingSwitchedON = CommonUtils.isVenueBookingSwitchedON();
        boolean isVenueBookingAppInstanceEnabled = DynamicApplicationConfiguration.getInstance().getAppInstanceParams().isEnabled_for_venue_bookings();
        PlaceData venueOriginPlaceData = CommonUtils.getVenueOriginFromPref();
        String venueOriginPlaceDataAddress = venueOriginPlaceData.getFullAddress();
        if(isVenueBookingSwitchedON && isVenueBookingAppInstanceEnabled && (venueOriginPlaceDataAddress != null && !venueOriginPlaceDataAddress.equalsIgnoreCase("")))
        {
            return true;
        }
        return false;
    }

    /***
     * Booking options
     */
    public static boolean isBookingOptionsEnabled(){
        String enabledBookingOptionsString = DynamicApplicationConfiguration.getInstance().getPublisherParams().getListOfBookingOptionsEnabled();
        // Any non-empty option string counts as enabled, whatever it contains.
        if(enabledBookingOptionsString != null && !enabledBookingOptionsString.equalsIgnoreCase(""))
            return true;
        return false;
    }
    public static boolean isBookingOptionRadioStationEnabled(){
        String enabledBookingOptionsString = DynamicApplicationConfiguration.getInstance().getPublisherParams().getListOfBookingOptionsEnabled();
        // This is a plain substring check on the raw option string. The key matches anywhere in
        // it, and separators are never parsed.
        if(enabledBookingOptionsString != null && !enabledBookingOptionsString.equalsIgnoreCase("") && enabledBookingOptionsString.contains("preferred_radio_station"))
            return true;
        return false;
    }
    public static boolean isBookingOptionTemperatureEnabled(){
        String enabledBookingOptionsString = DynamicApplicationConfiguration.getInstance().getPublisherParams().getListOfBookingOptionsEnabled();
        if(enabledBookingOptionsString != null && !enabledBookingOptionsString.equalsIgnoreCase("") && enabledBookingOptionsString.contains("requested_temperature"))
            return true;
        return false;
    }


}
