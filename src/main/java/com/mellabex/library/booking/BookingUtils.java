package com.mellabex.library.booking;

import android.content.Context;

import com.mellabex.library.model.BookingData;
import com.mellabex.library.utils.SystemReport;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * -------------------------------------------------------------------------------------------------------------------
 * This class provides some static methods to ease some common booking functions
 * -------------------------------------------------------------------------------------------------------------------
 */
public class BookingUtils {

    /**
     * Return the BookingData object from an ArrayList, with the corresponding booking
     * It returns null if not able to find the corresponding booking
     *
     * @param bookingList    The ArrayList of BookingData with all the bookings
     * @param forThisBooking The ID (number) of the wanted booking
     * @return BookingData object holding that booking
     */
    static public BookingData getBookingDataForThisBookingFromList(ArrayList<BookingData> bookingList, int forThisBooking) {
        BookingData booking = null;

        // A null or empty list, or a wanted id of 0, always returns null without searching.
        if (((bookingList != null) && (bookingList.size() != 0)) && (forThisBooking != 0)) {
            //--------------------------------------------------------
            // Looks for the booking in the arraylist
            //--------------------------------------------------------
            for (BookingData bookingToCheck : bookingList) {
                // When ids repeat, the first match in list order wins.
                if (bookingToCheck.getId() == forThisBooking) {
                    booking = bookingToCheck;
                    break;
                }
            }
        }

        return booking;
    }


    /**
     * Parse the bookings held in a booking list response
     *
     * @param context  The context used for the error reports
     * @param response The response to parse
     * @return The list of bookings, or null if the response is null or empty
     */
    static public ArrayList<BookingData> parseBookingListResponse(Context context, String response) {
        ArrayList<BookingData> journeyList;
        boolean exception;

        // Null or "" gives null, while a parsed response without a "booking" key gives an empty
        // list, so callers can tell the two apart.
        if ((response != null) && (!response.equals(""))) {
            journeyList = new ArrayList<BookingData>();

            try {
                JSONObject jObj = new JSONObject(response);

                if (jObj.has("booking")) {
                    //---------------------------------------------------------------------------------------
                    // In case the response has a object rather than an array of objects
                    //---------------------------------------------------------------------------------------
                    try {
                        JSONArray jArray = jObj.getJSONArray("booking");
                        // The flag is never reset inside the loop. After the first failed booking,
                        // no later booking is added either.
                        exception = false;

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject json_data = jArray.getJSONObject(i);
                            BookingData b = new BookingData();

                            try {
                                b.fromJson(json_data);
                            } catch (ParseException e) {
                                if (!exception) new SystemReport(context, e, "BookingUtils/parseBookingListResponse", SystemReport.SEVERE);
                                exception = true;
                            } catch (JSONException e) {
                                if (!exception) new SystemReport(context, e, "BookingUtils/parseBookingListResponse", SystemReport.SEVERE);
                                exception = true;
                            }
                            // Check if we had an exception
                            if (!exception) {
                                journeyList.add(b);
                            }
                        }

                        // Do not return any bookings
                        if (exception) {
                            // Parsing is all-or-nothing: one booking that fails to parse empties
                            // the whole result.
                            journeyList.clear();
                        }

                    } catch (Exception e) {
                        //---------------------------------------------------------------------------------------
                        // In case the response has one object only rather than an array of one object
                        //---------------------------------------------------------------------------------------
                        JSONObject json_data = jObj.getJSONObject("booking");
                        exception = false;
                        BookingData b = new BookingData();

                        try {
                            b.fromJson(json_data);
                        } catch (ParseException ex) {
                            if (!exception) new SystemReport(context, ex, "BookingUtils/parseBookingListResponse", SystemReport.SEVERE);
                            exception = true;
                        } catch (JSONException ex) {
                            if (!exception) new SystemReport(context, ex, "BookingUtils/parseBookingListResponse", SystemReport.SEVERE);
                            exception = true;
                        }
                        // Check if we had an exception
                        if (!exception) {
                            journeyList.add(b);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            journeyList = null;
        }

        return journeyList;
    }


}
