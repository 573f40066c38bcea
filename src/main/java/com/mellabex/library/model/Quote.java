package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A container for quote price and quote id.
 *
 */
public class Quote implements Parcelable {

    // The quote id
    private Integer quoteId;

    // The quoted price. Invalid if null.
    private BigDecimal price;

    // Min price of a quotation
    private BigDecimal minPrice;

    // Max price of a quotation
    private BigDecimal maxPrice;

    /**
     * When built with Gson, the JSON key "totalCustomerPrice" fills this field, and it then takes
     * precedence in getPrice().
     */
    @SerializedName("totalCustomerPrice")
    private BigDecimal customerPrice;

    // Airport Booking Flag
    private boolean isAirportBooking;

    // Determine if price quote is shown to customer
    private boolean showPrice;

    // Response Code returned by Quote Object
    private String serverResponseCode = "";

    // Response paramaters returned by Quote Object
    private ArrayList<QuoteResponseParam> serverResponseParams = null;

    // Indicates if Booking Centre should be displayed on next screen after redirection page
    private boolean displayBookingCentre = false;

    //Indicates whether the quote response is metered
    private MeteredPricing meteredPricing;

    /**
     * Empty constructor
     */
    public Quote() {
    }

    /**
     * Parcelable implementation. Reads the response code, response params, booking centre flag
     * and metered pricing.
     *
     * @param in
     */
    public Quote(Parcel in) {
        // Only the response code, the response params, the booking centre flag and metered pricing
        // survive parcelling. An unparcelled quote has no prices, so isValid() is false. The read
        // order must match writeToParcel.
        this.serverResponseCode = in.readString();
        setServerResponseParams(in.readArrayList(getClass().getClassLoader()));
        // The flag goes through a one-element boolean array to mirror writeBooleanArray in
        // writeToParcel.
        boolean[] boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        this.setDisplayBookingCentre(boolArray[0]);
        this.meteredPricing = in.readParcelable(MeteredPricing.class.getClassLoader());
    }

    /**
     * Creates the new quote.
     *
     * @param price   The quoted price
     * @param quoteId The quoted id
     */
    public Quote(BigDecimal price, Integer quoteId) {
        this.price = price;
        this.quoteId = quoteId;
    }

    /**
     * @return The quoted price. Invalid if null.
     */
    public BigDecimal getPrice() {
        // Precedence is customerPrice, then price, then maxPrice; minPrice is never used. E.g.
        // price 10 and maxPrice 15 with no customer price gives 10.
        return (customerPrice != null) ? customerPrice : (price != null) ? price : (maxPrice != null) ? maxPrice : null;
    }

    /**
     * @return The min price of a Quotation
     */
    public BigDecimal getMinPrice() {
        return minPrice;
    }

    /**
     * @return The max price of a Quotation
     */
    public BigDecimal getMaxPrice() {
        return maxPrice;
    }

    /**
     * @return The customer facing price
     */
    public BigDecimal getCustomerPrice() {
        return customerPrice;
    }

    /**
     * @return The quote id signifying the quotation.
     */
    public Integer getQuoteId() {
        return quoteId;
    }

    /**
     * @return If this quote is valid.
     */
    public boolean isValid() {
        // Valid as soon as any one of the customer price, price or max price is set.
        return getPrice() != null;
    }

    /**
     * @return If this is an airport booking
     */
    public boolean isAirportBooking() {
        return isAirportBooking;
    }

    /**
     * @param isAirportBooking Airport Booking Flag
     */
    public void setAirportBooking(boolean isAirportBooking) {
        this.isAirportBooking = isAirportBooking;
    }

    public boolean isShowPrice() {
        return showPrice;
    }

    public void setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
    }

    public String getServerResponseCode() {
        return serverResponseCode;
    }

    public MeteredPricing getMeteredPricing() {
        return meteredPricing;
    }

    public void setMeteredPricing(MeteredPricing meteredPricing) {
        this.meteredPricing = meteredPricing;
    }

    public void setServerResponseCode(String serverResponseCode) {
        this.serverResponseCode = serverResponseCode;
    }

    public ArrayList<QuoteResponseParam> getServerResponseParams() {
        return serverResponseParams;
    }

    public void setServerResponseParams(
            ArrayList<QuoteResponseParam> serverResponseParams) {
        this.serverResponseParams = serverResponseParams;
    }

    public boolean isDisplayBookingCentre() {
        return displayBookingCentre;
    }

    public void setDisplayBookingCentre(boolean displayBookingCentre) {
        this.displayBookingCentre = displayBookingCentre;
    }

    /**
     * Creates a new quote object from a JSON object.
     *
     * @param JSON the JSON object with the quotes data.
     * @return The newly created Quotes object.
     * @throws IllegalArgumentException if the passed JSON is null or doesn't correspond with the expected JSON.
     */
    public static Quote createFromJSONObject(JsonObject JSON) throws IllegalArgumentException {
        // A null argument gives an IllegalArgumentException with no message.
        if (JSON == null) {
            throw new IllegalArgumentException();
        }

        // Gson builds the quote through the no-arg constructor, so a key missing from the JSON
        // keeps its field default (e.g. serverResponseCode stays ""). An explicit JSON null
        // overwrites it.
        Gson gson = new Gson();
        try {
            return gson.fromJson(JSON, Quote.class);
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Syntax errors are rethrown as IllegalArgumentException. Valid JSON that is not an object
     * fails in getAsJsonObject with an IllegalStateException that is not wrapped.
     */
    public static Quote createFromJSON(String jsonString) throws IllegalArgumentException {
        JsonParser parser = new JsonParser();
        JsonObject JsonNode;

        try {
            JsonNode = parser.parse(jsonString).getAsJsonObject();
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        }

        return createFromJSONObject(JsonNode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getServerResponseCode());
        dest.writeList(getServerResponseParams());
        dest.writeBooleanArray(new boolean[]{this.isDisplayBookingCentre()});
        // A null metered pricing is written as null and read back as null.
        dest.writeParcelable(this.meteredPricing, 0);
    }

    public static final Creator<Quote> CREATOR = new Creator<Quote>() {
        public Quote createFromParcel(Parcel in) {
            return new Quote(in);
        }

        public Quote[] newArray(int size) {
            return new Quote[size];
        }
    };

    /**
     * Return the Redirect Url from the response parameters found in the Quote Response
     *
     * @return String
     */
    public String getRedirectUrlFromResponseParams() {
        // Returns "" when there are no params or none has the key "url". The key check ignores
        // case and the first match wins.
        String url = "";
        if (serverResponseParams != null) {
            for (QuoteResponseParam param : serverResponseParams) {
                if (param.getKey().equalsIgnoreCase("url")) {
                    url = param.getValue();
                    break;
                }
            }
        }

        return url;
    }
}
