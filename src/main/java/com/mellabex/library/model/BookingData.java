/*
 * Holds one booking record: the journey inherited from JourneyData plus price estimate, status,
 * rating, company, payment and other-customer details. fromJson fills it from a server response,
 * and toJsonForQuote and toJsonForBooking build the request bodies. The Parcel constructor and
 * writeToParcel carry it between Android components, and both must keep the same field order. Two
 * separate save and load pairs keep a current journey in shared preferences: one writes individual
 * "cur_" keys, the other writes a single Gson string. Each load only reads what its own save
 * wrote.
 */
package com.mellabex.library.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.booking.BookingOption;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.DateDisplay;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingData extends JourneyData implements Parcelable{

    /**
     * Payment type codes. fromJson first resets the booking to PAYMENT_CASH and only switches to
     * one of the others when the server's payment id matches.
     */
    public static final int PAYMENT_CASH = 0;
    public static final int PAYMENT_CARD = 1;
    public static final int PAYMENT_PREPAID = 2;
    public static final int PAYMENT_ACCOUNT = 3;
    /**
     * Sentinel meaning no rating. ratingId starts with it and hasRating compares against it, so
     * any other id, including 0, counts as rated.
     */
    public static final int NO_RATING_ID = -1;

    //estimate data
    private Double price;
    /**
     * minPrice and maxPrice bound the quoted range that getFormattedQuote shows. They are boxed,
     * so each stays null until fromJson or a setter fills it.
     */
    private Double minPrice;
    private Double maxPrice;
    private String currency;
    /**
     * Pickup date. It is null until set, while getTime and saveCurrentJourney both call methods on
     * it.
     */
    private Date date = null;
    /**
     * Journey time in minutes, taken from the server's journeyTimeMinutes field.
     */
    private int estimatedTime;
    private boolean isAsap;
    private boolean isHailing;
    /**
     * Read and written only through hasAccount and setHasAccount. The parcel and the "cur_"
     * preference keys do not carry it.
     */
    private boolean account;

    //booking status
    private Integer statusId;

    //rating
    private int ratingId = NO_RATING_ID;

    /**
     * Kept as the raw trimmed server string; nothing here parses it.
     */
    private String created;

    //company data
    private Integer companyId;
    private String companyAddress;
    private String companyCity;
    private String companyEmail;
    private String companyName;
    private String companyPostCode;
    private String companyPhone;

    /**
     * Holds one of the PAYMENT_ constants.
     */
    private int paymentType;
    private boolean hasCash;
    private boolean hasCard;
    private boolean hasPrepaid;
    private boolean hasDriver;
    /**
     * When true, toJsonForBooking sends the four mOtherCust fields as a nested "customer" object.
     */
    private boolean mForOtherCustomer;
    /**
     * Creator of the booking, set by fromJson from creatorCustomerId or from the signed-in
     * customer. The parcel does not carry it.
     */
    private int mCustomerId;

    private Double cashDiscount;
    private Double cardDiscount;
    private Double prepaidDiscount;

    private String errorMessage;
    /**
     * Sent as priorityCompaniesIds in both the quote and the booking request.
     */
    private Integer priorityCompanyId;
    private String vehicleRegistrationPlate;
    private boolean hasLoyaltyTokens;
    private boolean isAirportBooking;

    private String fareType;

    /**
     * Stays null until fromJson finds an options.bookingOption array or setBookingOptions is
     * called.
     */
    private ArrayList<BookingOption> mBookingOptions = null;

    //other customer information
    private String mOtherCustFirstName;
    private String mOtherCustLastName;
    private String mOtherCustPhone;
    private String mOtherCustPhoneCode;

    /**
     * Built by Gson from the "meteredPricing" object, and parcelled as a nested Parcelable.
     */
    private MeteredPricing mMeteredPricing = null;

    /**
     * Used by loadCurrentJourney. Every field not set here keeps its Java default, except
     * ratingId, which starts at NO_RATING_ID.
     */
    public BookingData() {
        super();
        isAsap = false;
    }

    /**
     * Reads in exactly the order writeToParcel writes: superclass fields through readFromParcel
     * first, then this class's. A field added to one side must go in the same position on the
     * other, or every later read gets the wrong value. isAsap, account and mCustomerId are not
     * carried, so a copy rebuilt here has their defaults.
     */
    public BookingData(Parcel in) {
        super();
        readFromParcel(in);
        created = in.readString();
        statusId = (Integer)in.readValue(Integer.class.getClassLoader());
        // writeToParcel boxes the int ratingId with writeValue, so the value read back is never
        // null and unboxing it is sound.
        ratingId = (Integer)in.readValue(Integer.class.getClassLoader());
        currency = in.readString();
        price = (Double)in.readValue(Double.class.getClassLoader());
        minPrice = (Double)in.readValue(Double.class.getClassLoader());
        maxPrice = (Double)in.readValue(Double.class.getClassLoader());
        // Parcel writes a Date through writeValue as a Serializable, and readValue restores it, or
        // null if none was written.
        date = (Date)in.readValue(Date.class.getClassLoader());
        companyId = (Integer)in.readValue(Integer.class.getClassLoader());
        companyAddress = in.readString();
        companyCity = in.readString();
        companyEmail = in.readString();
        companyName = in.readString();
        companyPostCode = in.readString();
        companyPhone = in.readString();
        estimatedTime = in.readInt();
        paymentType = in.readInt();
        // The length 8 must equal the length of the array writeToParcel writes. Index i here maps
        // to the same flag at position i there.
        boolean [] myBooleanArr = new boolean[8];
        in.readBooleanArray(myBooleanArr);
        hasCash = myBooleanArr[0];
        hasCard = myBooleanArr[1];
        hasPrepaid = myBooleanArr[2];
        hasDriver = myBooleanArr[3];
        mForOtherCustomer = myBooleanArr[4];
        hasLoyaltyTokens = myBooleanArr[5];
        isAirportBooking = myBooleanArr[6];
        isHailing = myBooleanArr[7];

        mOtherCustFirstName = in.readString();
        mOtherCustLastName = in.readString();
        mOtherCustPhone = in.readString();
        mOtherCustPhoneCode = in.readString();

        cashDiscount = (Double)in.readValue(Double.class.getClassLoader());
        cardDiscount = (Double)in.readValue(Double.class.getClassLoader());
        prepaidDiscount = (Double)in.readValue(Double.class.getClassLoader());
        errorMessage = in.readString();

        priorityCompanyId = (Integer)in.readValue(Integer.class.getClassLoader());
        vehicleRegistrationPlate = in.readString();
        fareType =  in.readString();

        // Mirrors writeList in writeToParcel. A null list written there comes back as null.
        mBookingOptions = in.readArrayList(BookingOption.class.getClassLoader());

        mMeteredPricing = in.readParcelable(MeteredPricing.class.getClassLoader());
    }

    /**
     * Passes favourite to the superclass constructor. Every field declared in this class keeps its
     * default.
     */
    public BookingData(JourneyData favourite) {
        super(favourite);
    }

    public String getCompanyPostCode() {
        return companyPostCode;
    }

    public void setCompanyPostCode(String companyPostCode) {
        this.companyPostCode = companyPostCode;
    }

    public String getCompanyAddress() {
        return companyAddress;
    }

    public void setCompanyAddress(String companyAddress) {
        this.companyAddress = companyAddress;
    }

    public String getCompanyCity() {
        return companyCity;
    }

    public void setCompanyCity(String companyCity) {
        this.companyCity = companyCity;
    }

    public String getCompanyEmail() {
        return companyEmail;
    }

    public void setCompanyEmail(String companyEmail) {
        this.companyEmail = companyEmail;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyPhone() {
        return companyPhone;
    }

    public void setCompanyPhone(String companyPhone) {
        this.companyPhone = companyPhone;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The only setter for date. fromJson and loadCurrentJourney both go through it.
     */
    public void setDateF(Date dateF) {
        this.date = dateF;
    }

    public int getEstimatedTime() {
        return estimatedTime;
    }

    public void setEstimatedTime(int time) {
        this.estimatedTime = time;
    }

    public int getRatingId() {
        return ratingId;
    }

    public boolean hasRating() {
        return ratingId != NO_RATING_ID;
    }

    public void setRatingId(int ratingId) {
        this.ratingId = ratingId;
    }

    public boolean isAsap() {
        return isAsap;
    }

    public void setAsap(boolean isAsap) {
        this.isAsap = isAsap;
    }

    public boolean isHailing() {
        return isHailing;
    }

    public void setIsHailing(boolean isHailing) {
        this.isHailing = isHailing;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Integer getStatusId() {
        return statusId;
    }

    public void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public Double getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(Double minPrice) {
        this.minPrice = minPrice;
    }

    public Double getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(Double maxPrice) {
        this.maxPrice = maxPrice;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String em) {
        this.errorMessage = em;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int type) {
        paymentType = type;
    }

    public boolean hasCash() {
        return hasCash;
    }

    public void setHasCash(boolean is) {
        hasCash = is;
    }

    public boolean hasCard() {
        return hasCard;
    }

    public void setHasCard(boolean is) {
        hasCard = is;
    }

    public boolean hasPrepaid() {
        return hasPrepaid;
    }

    public void setHasPrepaid(boolean is) {
        hasPrepaid = is;
    }

    public boolean hasAccount() {
        return account;
    }

    public void setHasAccount(boolean is) { account = is; }

    public boolean hasDriver() {
        return hasDriver;
    }

    public void setHasDriver(boolean is) {
        hasDriver = is;
    }

    public boolean hasLoyaltyToken() {
        return hasLoyaltyTokens;
    }

    public void setHasLoyaltyToken(boolean is) {
        hasLoyaltyTokens = is;
    }

    public boolean isForOtherCustomer() {
        return mForOtherCustomer;
    }

    public void setForOtherCustomer(boolean is) {
        mForOtherCustomer = is;
    }

    public int getCustomerId() {
        return mCustomerId;
    }

    public void setCustomerId(int id) {
        mCustomerId = id;
    }

    public String getOtherCustomerFirstName() {
        return mOtherCustFirstName;
    }

    public void setOtherCustomerFirstName(String name){
        mOtherCustFirstName = name;
    }

    public String getOtherCustomerLastName() {
        return mOtherCustLastName;
    }

    public void setOtherCustomerLastName(String name){
        mOtherCustLastName = name;
    }

    public String getOtherCustomerPhone() {
        return mOtherCustPhone;
    }

    public void setOtherCustomerPhone(String name){
        mOtherCustPhone = name;
    }


    public String getOtherCustomerPhoneCode() {
        return mOtherCustPhoneCode;
    }

    public void setOtherCustomerPhoneCode(String name){
        mOtherCustPhoneCode = name;
    }

    public Double getCashDiscount() {
        return cashDiscount;
    }

    public void setCashDiscount( Double value ) {
        cashDiscount = value;
    }

    public Double getCardDiscount() {
        return cardDiscount;
    }

    public void setCardDiscount( Double value ) {
        cardDiscount = value;
    }

    public Double getPrepaidDiscount() {
        return prepaidDiscount;
    }

    public void setPrepaidDiscount( Double value ) {
        prepaidDiscount = value;
    }

    public Integer getPriorityCompanyId() {
        return priorityCompanyId;
    }

    public void setPriorityCompanyId(Integer companyId) {
        priorityCompanyId = companyId;
    }

    public String getVehicleRegistrationPlate() {
        return vehicleRegistrationPlate;
    }

    public void setVehicleRegistrationPlate(String plate) {
        vehicleRegistrationPlate = plate;
    }

    public boolean isAirportBooking() {
        return isAirportBooking;
    }

    public void setAirportBooking(boolean isAirportBooking) { this.isAirportBooking = isAirportBooking; }

    public String getFareType() {
        return fareType;
    }

    public void setFareType(String fareType) { this.fareType = fareType; }

    public ArrayList<BookingOption> getBookingOptions() {
        return mBookingOptions;
    }
    public void setBookingOptions(ArrayList<BookingOption>bookingOptions) { this.mBookingOptions = bookingOptions; }
    public MeteredPricing getMeteredPricing() {
        return mMeteredPricing;
    }
    public void setMeteredPricing(MeteredPricing meteredPricing) { this.mMeteredPricing = meteredPricing; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Superclass fields go first, matching the readFromParcel call at the start of the Parcel
        // constructor.
        writeToParcel(out);

        out.writeString(created);
        out.writeValue(statusId);
        // Autoboxed so that the constructor can read it back with readValue.
        out.writeValue(ratingId);
        out.writeString(currency);
        out.writeValue(price);
        out.writeValue(minPrice);
        out.writeValue(maxPrice);
        out.writeValue(date);
        out.writeValue(companyId);
        out.writeString(companyAddress);
        out.writeString(companyCity);
        out.writeString(companyEmail);
        out.writeString(companyName);
        out.writeString(companyPostCode);
        out.writeString(companyPhone);
        out.writeInt(estimatedTime);
        out.writeInt(paymentType);

        // The flag order is fixed: the Parcel constructor unpacks indexes 0 to 7 in this same
        // order.
        boolean [] boolArr = {hasCash, hasCard, hasPrepaid, hasDriver, mForOtherCustomer, hasLoyaltyTokens, isAirportBooking, isHailing};
        out.writeBooleanArray(boolArr);

        out.writeString(mOtherCustFirstName);
        out.writeString(mOtherCustLastName);
        out.writeString(mOtherCustPhone);
        out.writeString(mOtherCustPhoneCode);

        out.writeValue(cashDiscount);
        out.writeValue(cardDiscount);
        out.writeValue(prepaidDiscount);
        out.writeString(errorMessage);
        out.writeValue( priorityCompanyId );
        out.writeString( vehicleRegistrationPlate );
        out.writeString( fareType );

        out.writeList( mBookingOptions );

        // The nested MeteredPricing writes its own fields. A null value is allowed and comes back
        // as null.
        out.writeParcelable(mMeteredPricing, 0);

    }

    /**
     * Builds the quote request: the superclass toJson output plus date, priority company and the
     * hailing and ASAP flags, copied straight from the fields. A JSONException is logged and the
     * partly filled object is still returned.
     */
    public JSONObject toJsonForQuote() {

        JSONObject jsonParam = super.toJson();

        try {
            // The pattern writes a literal Z after the time; the date text itself comes from
            // CommonUtils.getDateString.
            jsonParam.put("date", CommonUtils.getDateString(date, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
            // With org.json, putting a null value removes the key, so a null priorityCompanyId
            // leaves priorityCompaniesIds out of the request.
            jsonParam.put("priorityCompaniesIds", priorityCompanyId);
             jsonParam.put("isHailing", isHailing);
             jsonParam.put("isAsap", isAsap);
        } catch (JSONException e) {

            Logger.LOG("BookingData", ""+e.getLocalizedMessage());
        }

        return jsonParam;
    }

    @Override
    public JSONObject toJsonForBooking(){

        // Starts from the superclass booking body and adds the date, the priority company, the
        // hailing flag and, for a booking made for someone else, that person's details.
        JSONObject jsonParam = super.toJsonForBooking();

        try {
            // Unlike the quote, isAsap here is derived from the date by DateDisplay.isDateASAP
            // rather than from the isAsap field. It is only ever added as true; otherwise whatever
            // the superclass body holds stays.
            if(DateDisplay.isDateASAP(this.date)) {
                jsonParam.put("isAsap", true);
            }

            jsonParam.put("date", CommonUtils.getDateString(date, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
            jsonParam.put("priorityCompaniesIds", priorityCompanyId);

            if(mForOtherCustomer) {
                // For example, first name "Ann" and phone "5550100" give
                // {"firstName":"Ann","phoneNumber":"5550100",...}. Any null member is simply left
                // out.
                JSONObject customerObj = new JSONObject();
                customerObj.put("firstName", mOtherCustFirstName);
                customerObj.put("lastName", mOtherCustLastName);
                customerObj.put("phoneNumber", mOtherCustPhone);
                customerObj.put("phoneNumberCountryCode", mOtherCustPhoneCode);
                jsonParam.put("customer", customerObj);
            }

            jsonParam.put("isHailing", isHailing);

        } catch (JSONException e) {

            Logger.LOG("BookingData", ""+e.getLocalizedMessage());
        }

        return jsonParam;

    }

    /**
     * Fills this booking from server JSON. A key that is absent leaves its field unchanged, except
     * the payment type, which is always reset to cash first, and the customer id, which is always
     * assigned. Most numeric fields are read with getString and parsed with valueOf, so both 12
     * and "12" work. Non-numeric text throws NumberFormatException out of the method and leaves
     * the object partly filled.
     */
    public void fromJson(JSONObject json_data) throws ParseException, JSONException {


        // The reset comes first so that a response without a recognised payment id ends up as
        // PAYMENT_CASH.
        setPaymentType( BookingData.PAYMENT_CASH );

        if(json_data.has("comments")) {setComments(json_data.getString("comments").trim());}
        if(json_data.has("ratingFromCustomerId")) {setRatingId( json_data.getInt("ratingFromCustomerId") );}
        if(json_data.has("created")) {setCreated(json_data.getString("created").trim());}
        if(json_data.has("currency")) {setCurrency(json_data.getString("currency").trim());}
        if(json_data.has("quoteId")) {setQuoteId(Integer.valueOf(json_data.getString("quoteId").trim()));}
        if(json_data.has("totalCustomerPrice")) {setPrice(Double.valueOf(json_data.getString("totalCustomerPrice").trim()));}
        if(json_data.has("minPrice")) {setMinPrice(Double.valueOf(json_data.getString("minPrice").trim()));}
        if(json_data.has("maxPrice")) {setMaxPrice(Double.valueOf(json_data.getString("maxPrice").trim()));}
        if(json_data.has("date")) {setDateF(CommonUtils.getDate(json_data.getString("date").trim()));}
        // Destination keys update the place object returned by getTo() in place; origin keys below
        // do the same with getFrom().
        if(json_data.has("destinationStreetNumber")) {getTo().setStreetNumber(json_data.getString("destinationStreetNumber").trim());}
        if(json_data.has("destinationAddress")) {getTo().setStreet(json_data.getString("destinationAddress").trim());}
        if(json_data.has("destinationAddressDetails")) {getTo().setBuildingDetails(json_data.getString("destinationAddressDetails").trim());}
        if(json_data.has("destinationCity")) {getTo().setCity(json_data.getString("destinationCity").trim());}
        if(json_data.has("destinationCountry")) {getTo().setCountry(json_data.getString("destinationCountry").trim());}
        if(json_data.has("id")) {setId(Integer.valueOf(json_data.getString("id").trim()));}
        if(json_data.has("destinationLatitude")) {getTo().setLatitude(json_data.getDouble("destinationLatitude"));}
        if(json_data.has("destinationLongitude")) {getTo().setLongitude(json_data.getDouble("destinationLongitude"));}
        if(json_data.has("destinationPOI")) {getTo().setPOI(json_data.getString("destinationPOI").trim());}
        if(json_data.has("destinationPostcode")) {getTo().setPostcode(json_data.getString("destinationPostcode").trim());}
        // numPassengers sets both the passenger count and the journey passenger count to the same
        // parsed value.
        if(json_data.has("numPassengers")) {setPassenger(Integer.valueOf(json_data.getString("numPassengers").trim()));
            setJourneyPassengers(Integer.valueOf(json_data.getString("numPassengers").trim()));}
        if(json_data.has("numLargeItems")) {setLargeLuggage(Integer.valueOf(json_data.getString("numLargeItems").trim()));}
        if(json_data.has("numSmallItems")) {setSmallLuggage(Integer.valueOf(json_data.getString("numSmallItems").trim()));}
        if(json_data.has("journeyTimeMinutes")) {setEstimatedTime(Integer.valueOf(json_data.getString("journeyTimeMinutes").trim()));}
        if(json_data.has("originStreetNumber")) {getFrom().setStreetNumber(json_data.getString("originStreetNumber").trim());}
        if(json_data.has("originAddress")) {getFrom().setStreet(json_data.getString("originAddress").trim());}
        if(json_data.has("originAddressDetails")) {getFrom().setBuildingDetails(json_data.getString("originAddressDetails").trim());}
        if(json_data.has("originCity")) {getFrom().setCity(json_data.getString("originCity").trim());}
        if(json_data.has("originCountry")) {getFrom().setCountry(json_data.getString("originCountry").trim());}
        if(json_data.has("originLatitude")) {getFrom().setLatitude(json_data.getDouble("originLatitude"));}
        if(json_data.has("originLongitude")) {getFrom().setLongitude(json_data.getDouble("originLongitude"));}
        if(json_data.has("originPOI")) {getFrom().setPOI(json_data.getString("originPOI").trim());}
        if(json_data.has("originPostcode")) {getFrom().setPostcode(json_data.getString("originPostcode").trim());}
        if(json_data.has("servicesBitmask")) {setServiceBitmask(json_data.getString("servicesBitmask").trim());}
        if(json_data.has("statusId")) {setStatusId(Integer.valueOf(json_data.getString("statusId").trim()));}
        if(json_data.has("companyAddress")) {setCompanyAddress(json_data.getString("companyAddress").trim()); }
        if(json_data.has("companyCity")) {setCompanyCity(json_data.getString("companyCity").trim()); }
        if(json_data.has("companyEmail")) {setCompanyEmail(json_data.getString("companyEmail").trim());}
        if(json_data.has("companyId")) {setCompanyId(Integer.valueOf(json_data.getString("companyId").trim()));}
        if(json_data.has("companyName")) {setCompanyName(json_data.getString("companyName").trim()); }
        if(json_data.has("companyPhone")) {setCompanyPhone(json_data.getString("companyPhone").trim());}
        if(json_data.has("companyPostcode")) {setCompanyPostCode(json_data.getString("companyPostcode").trim()); }

        // getDouble accepts either a JSON number or a numeric string.
        if(json_data.has("journeyDistance")) {setJourneyDistance(json_data.getDouble("journeyDistance"));}

        // Gson maps the nested object onto VehicleCategory, which is then wrapped in a
        // VehicleTypeData to become the vehicle type.
        if(json_data.has("vehicleCategory")){

            JSONObject vehicleCategoryJSON = json_data.getJSONObject("vehicleCategory");

            Gson gson = new Gson();
            VehicleCategory vehicleCategory = gson.fromJson(vehicleCategoryJSON.toString(), VehicleCategory.class);

            setVehicleType(new VehicleTypeData(vehicleCategory));
        }

        // The option list is replaced, not appended to, when options.bookingOption exists. Each
        // array entry is mapped by Gson to a BookingOption in array order. Options without
        // bookingOption leave the old list alone.
        if(json_data.has("options")){

            JSONObject options = json_data.getJSONObject("options");
            if(options.has("bookingOption")){

                JSONArray bookingOptionsArray = options.getJSONArray("bookingOption");

                mBookingOptions = new ArrayList<>();

                for(int i = 0; i<bookingOptionsArray.length(); i++) {
                    JSONObject theOption = bookingOptionsArray.getJSONObject(i);

                    Gson gson = new Gson();
                    BookingOption option = gson.fromJson( theOption.toString(), BookingOption.class);
                    mBookingOptions.add(option);

                }

            }
        }

        if(json_data.has("paymentType"))
        {
            // The value is read as text and parsed again, so it works whether the server sends a
            // nested object or a string holding JSON.
            JSONObject payment = new JSONObject( json_data.getString( "paymentType" ) );
            if(payment.has("id")){

                // The id is trimmed and lower-cased in the app locale before comparing. For
                // example, " Card_Or_EPayment " becomes "card_or_epayment" and selects
                // PAYMENT_CARD. The three literals differ, so at most one branch matches, and an
                // unknown id keeps PAYMENT_CASH.
                if( payment.getString("id").trim().toLowerCase( LocaleUtils.getAppLocale() ).equals("card_or_epayment".trim().toLowerCase( LocaleUtils.getAppLocale() )) ) {
                    setPaymentType( BookingData.PAYMENT_CARD );
                }

                if( payment.getString("id").trim().toLowerCase( LocaleUtils.getAppLocale() ).equals("prepaid".trim().toLowerCase( LocaleUtils.getAppLocale() )) ) {
                    setPaymentType( BookingData.PAYMENT_PREPAID );
                }

                if( payment.getString("id").trim().toLowerCase( LocaleUtils.getAppLocale() ).equals("on_account".trim().toLowerCase( LocaleUtils.getAppLocale() )) ) {
                    setPaymentType( BookingData.PAYMENT_ACCOUNT );
                }

            }
        }

        if(json_data.has("creatorCustomerId"))
        {
            setCustomerId( json_data.getInt("creatorCustomerId") );
        }
        else{

            // older bookings may lack creatorCustomerId, so fall back to the signed in customer id
            try {
                // Customer.getCustomerId returns text. If parsing it fails, the exception is
                // logged and mCustomerId keeps its previous value.
                setCustomerId( Integer.parseInt( Customer.getCustomerId() ) );
            } catch (Exception ex) {
                Logger.LOG("UbiC/DEBUG", "exception: " + ex.toString() );
            }

            Logger.LOG("UbiC/DEBUG", "creator customer id was not found for booking with id " + ""+getId() + ", probably an old booking");
        }

        // The mere presence of a driver key sets the flag, whatever its value. Without the key the
        // flag is left unchanged, not cleared.
        if(json_data.has( "driver" ))
        {
            setHasDriver( true );
        }

        if(json_data.has( "loyaltyTokenUsed" ))
        {
            setHasLoyaltyToken( json_data.getBoolean("loyaltyTokenUsed") );
        }

        if(json_data.has( "fareType" ))
        {
            // Unlike the other string fields, fareType is stored without trimming.
            setFareType( json_data.getString("fareType") );
        }

        if(json_data.has("meteredPricing")) {
            JSONObject meteredPricing = json_data.getJSONObject("meteredPricing");
            Gson gson = new Gson();
            // Replaces any existing metered pricing with a new Gson-built object.
            mMeteredPricing = gson.fromJson(meteredPricing.toString(), MeteredPricing.class);
        }

    }

    /**
     * Accepts a pickup time no earlier than one minute before now; null is rejected. For example,
     * at 10:00:30 the threshold is 09:59:30, so 09:59:45 is accepted and 09:59:00 is rejected.
     */
    static public boolean isDateAcceptable(Date dt) {
        if(dt != null) {
            Calendar currentTime = Calendar.getInstance(LocaleUtils.getAppLocale());
            // The one-minute grace keeps a time picked as "now" valid for a short while after it
            // was chosen.
            currentTime.add(Calendar.MINUTE, -1);
            GregorianCalendar pickUpTime = new GregorianCalendar();
            pickUpTime.setTime(dt);
            if(currentTime.before(pickUpTime) || currentTime.equals(pickUpTime)) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

    /**
     * This is a 12-hour display with the minute zero-padded, so 21:07 gives "9:07 pm".
     * Hour 0 is shown as 12, so 12:05 gives "12:05 pm". date must be non-null, because
     * setTime needs a Date.
     */
    public String getTime() {
        String am = "am";
        Calendar c = Calendar.getInstance(LocaleUtils.getAppLocale());
        c.setTime(date);
        // Calendar.AM_PM is 1 for Calendar.PM, so afternoon and evening times get "pm".
        if(c.get(Calendar.AM_PM) == 1) am = "pm";
        int hour = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
        if (c.get(Calendar.MINUTE) < 10) {
            return Integer.toString(hour) + ":" + "0" + c.get(Calendar.MINUTE) +
                    " " + am;
        } else {
            return Integer.toString(hour) + ":" + c.get(Calendar.MINUTE) +
                    " " + am;
        }
    }

    /**
     * Shows the quoted range from minPrice to maxPrice in this booking's currency through
     * CurrencyUtils.
     */
    public String getFormattedQuote() {
        return getFormattedPrice(minPrice, maxPrice);
    }

    public String getFormattedPrice(Double price) {
        // A single price is passed as a range whose two ends are equal, for example 12.5 to 12.5.
        return getFormattedPrice(price, price);
    }

    public String getFormattedPrice(Double minPrice, Double maxPrice) {
        return CurrencyUtils.getFormattedCurrencyWithSymbol(minPrice, maxPrice, currency);
    }

    /**
     * Writes the current journey key by key. Passing null only clears the "cur" flag; the other
     * keys stay, but loadCurrentJourney ignores them while the flag is false.
     */
    static public void saveCurrentJourney(BookingData booking) {
        SharedPreferences prefs = MellabexLib.getSharedPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        if(booking == null) {
            editor.putBoolean("cur", false);
            editor.commit();
        } else {
            editor.putInt("cur_id", booking.getId());
            editor.putString("cur_comments", booking.getComments());
            editor.putString("cur_date_created", booking.getCreated());
            // date must be non-null here, because getTime is called on it.
            editor.putLong("cur_date", booking.getDate().getTime());
            editor.putString("cur_from_poi", booking.getFrom().getPOI());
            editor.putString("cur_to_poi", booking.getTo().getPOI());
            editor.putString("cur_from_building_details", booking.getFrom().getBuildingDetails());
            editor.putString("cur_to_building_details", booking.getTo().getBuildingDetails());
            editor.putString("cur_from_street_number", booking.getFrom().getStreetNumber());
            editor.putString("cur_to_street_number", booking.getTo().getStreetNumber());
            editor.putString("cur_from_address", booking.getFrom().getStreet());
            editor.putString("cur_to_address", booking.getTo().getStreet());
            editor.putString("cur_from_city", booking.getFrom().getCity());
            editor.putString("cur_to_city", booking.getTo().getCity());
            editor.putString("cur_from_postcode", booking.getFrom().getPostcode());
            editor.putString("cur_to_postcode", booking.getTo().getPostcode());
            editor.putString("cur_from_country", booking.getFrom().getCountry());
            editor.putString("cur_to_country", booking.getTo().getCountry());
            // Coordinates and prices are narrowed to float, which keeps roughly seven significant
            // digits, so loadCurrentJourney gets back the float-rounded values.
            editor.putFloat("cur_from_lat", new Float(booking.getFrom().getLatitude()));
            editor.putFloat("cur_to_lat", new Float(booking.getTo().getLatitude()));
            editor.putFloat("cur_from_long", new Float(booking.getFrom().getLongitude()));
            editor.putFloat("cur_to_long", new Float(booking.getTo().getLongitude()));
            // getPrice, getMinPrice and getMaxPrice return boxed Doubles that are unboxed here, as
            // getStatusId and getCompanyId are further down. All of them must be non-null or a
            // NullPointerException stops the save before commit.
            editor.putFloat("cur_price", new Float(booking.getPrice()));
            editor.putFloat("cur_min_price", new Float(booking.getMinPrice()));
            editor.putFloat("cur_max_price", new Float(booking.getMaxPrice()));
            editor.putString("cur_currency", booking.getCurrency());
            editor.putInt("cur_passengers", booking.getPassenger());
            editor.putInt("cur_status", booking.getStatusId());
            editor.putString("cur_comp_address", booking.getCompanyAddress());
            editor.putString("cur_comp_city", booking.getCompanyCity());
            editor.putString("cur_comp_postcode", booking.getCompanyPostCode());
            editor.putString("cur_comp_email", booking.getCompanyEmail());
            editor.putString("cur_comp_name", booking.getCompanyName());
            editor.putString("cur_comp_phone", booking.getCompanyPhone());
            editor.putInt("cur_comp_id", booking.getCompanyId());
            editor.putString("cur_comp_service_bitmask", booking.getServiceBitmask());
            // The "cur" flag goes into the same commit as the data, so a later load sees it set
            // only together with these keys.
            editor.putBoolean("cur", true);
            editor.putBoolean("cur_has_driver", booking.hasDriver);
            editor.putBoolean("cur_is_airport_booking", booking.isAirportBooking);
            // loadCurrentJourney reads this same "cur_fair_type" key, so both spellings must stay
            // identical.
            editor.putString("cur_fair_type",booking.getFareType());
            editor.putBoolean("cur_is_hailing", booking.isHailing);
            // commit writes synchronously and returns whether it succeeded; that result is not
            // checked.
            editor.commit();
        }
    }

    /**
     * Mirrors saveCurrentJourney key for key and returns null when "cur" is false or missing.
     * Missing keys fall back to 0, "", false, 1 passenger or the fare type "fixed_point_to_point".
     * Fields that the save does not write keep the defaults of a new BookingData; for example, the
     * payment type is 0 (PAYMENT_CASH) and ratingId is NO_RATING_ID.
     */
    static public BookingData loadCurrentJourney() {
        BookingData booking = null;
        SharedPreferences prefs = MellabexLib.getSharedPrefs();
        if(prefs.getBoolean("cur", false)) {
            booking = new BookingData();
            booking.setId(prefs.getInt("cur_id", 0));
            booking.setComments(prefs.getString("cur_comments", ""));
            booking.setCreated(prefs.getString("cur_date_created", ""));
            // A missing "cur_date" gives new Date(0), the epoch, rather than null.
            booking.setDateF(new Date(prefs.getLong("cur_date", 0)));
            PlaceData from = new PlaceData();
            from.setPOI(prefs.getString("cur_from_poi", ""));
            from.setBuildingDetails(prefs.getString("cur_from_building_details", ""));
            from.setStreetNumber(prefs.getString("cur_from_street_number", ""));
            from.setStreet(prefs.getString("cur_from_address", ""));
            from.setCity(prefs.getString("cur_from_city", ""));
            from.setPostcode(prefs.getString("cur_from_postcode", ""));
            from.setCountry(prefs.getString("cur_from_country", ""));
            from.setLatitude((double) prefs.getFloat("cur_from_lat", 0));
            from.setLongitude((double) prefs.getFloat("cur_from_long", 0));
            PlaceData to = new PlaceData();
            to.setPOI(prefs.getString("cur_to_poi", ""));
            to.setBuildingDetails(prefs.getString("cur_to_building_details", ""));
            to.setStreetNumber(prefs.getString("cur_to_street_number", ""));
            to.setStreet(prefs.getString("cur_to_address", ""));
            to.setCity(prefs.getString("cur_to_city", ""));
            to.setPostcode(prefs.getString("cur_to_postcode", ""));
            to.setCountry(prefs.getString("cur_to_country", ""));
            to.setLatitude((double) prefs.getFloat("cur_to_lat", 0));
            to.setLongitude((double) prefs.getFloat("cur_to_long", 0));
            // New PlaceData objects replace the superclass places, so only the place fields
            // restored above are set.
            booking.setFrom(from);
            booking.setTo(to);
            booking.setPrice((double) prefs.getFloat("cur_price", 0));
            booking.setMinPrice((double) prefs.getFloat("cur_min_price", 0));
            booking.setMaxPrice((double) prefs.getFloat("cur_max_price", 0));
            booking.setCurrency(prefs.getString("cur_currency", ""));
            booking.setPassenger(prefs.getInt("cur_passengers", 1));
            booking.setStatusId(prefs.getInt("cur_status", 0));
            booking.setCompanyAddress(prefs.getString("cur_comp_address", ""));
            booking.setCompanyCity(prefs.getString("cur_comp_city", ""));
            booking.setCompanyPostCode(prefs.getString("cur_comp_postcode", ""));
            booking.setCompanyEmail(prefs.getString("cur_comp_email", ""));
            booking.setCompanyName(prefs.getString("cur_comp_name", ""));
            booking.setCompanyPhone(prefs.getString("cur_comp_phone", ""));
            booking.setCompanyId(prefs.getInt("cur_comp_id", 0));
            booking.setServiceBitmask( prefs.getString("cur_comp_service_bitmask", "") );
            booking.setHasDriver(prefs.getBoolean("cur_has_driver", false));
            booking.setAirportBooking(prefs.getBoolean("cur_is_airport_booking", false));
            booking.setIsHailing(prefs.getBoolean("cur_is_hailing", false));
            booking.setFareType( prefs.getString("cur_fair_type", "fixed_point_to_point") );
        }
        return booking;
    }

    /**
     * Saves the whole object, including inherited fields, as one Gson string under its own key,
     * separately from the "cur_" keys. Any exception is logged and nothing is stored.
     */
    static public void saveCurrentJourneyNew(BookingData booking) {
        try
        {
            Gson gson = new Gson();
            String json = gson.toJson(booking);
            if(json != null)
            {
                SharedPreferences prefs = MellabexLib.getSharedPrefs();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("CURRENT_JOURNEY_BOOKING_DATA", ""+json);
                editor.commit();
            }

        } catch (Exception ex) {
            Logger.LOG_E("BookingData/saveCurrentJourneyNew", ex);
        }
    }

    /**
     * Reverses saveCurrentJourneyNew. It returns null when the key is missing or empty, and also
     * when Gson throws; that exception is logged.
     */
    static public BookingData loadCurrentJourneyNew() {

        BookingData booking = null;

        try
        {
            SharedPreferences prefs = MellabexLib.getSharedPrefs();
            String json = prefs.getString("CURRENT_JOURNEY_BOOKING_DATA", "");

            if(json != null && !json.equalsIgnoreCase("")) {
                Gson gson = new Gson();
                booking = gson.fromJson(json, BookingData.class);
            }

        } catch (Exception ex) {
            Logger.LOG_E("BookingData/loadCurrentJourneyNew", ex);
        }

        return booking;

    }

    /**
     * Required by Parcelable. createFromParcel delegates to the Parcel constructor, and newArray
     * allocates an array of empty slots.
     */
    public static final Parcelable.Creator<BookingData> CREATOR = new Parcelable.Creator<BookingData>() {
        public BookingData createFromParcel(Parcel in) { return new BookingData(in); }
        public BookingData[] newArray(int size) {
            return new BookingData[size];
        }
    };
}
