/*
 * Models one journey: origin and destination places, a vehicle type that also carries the
 * passenger capacity and luggage counts, optional flight, comment and pickup text, and ids, quote,
 * voucher and distance. The passenger, luggage and optional-text accessors read and write the
 * nested VehicleTypeData and JourneyOptionalData rather than fields of their own, so replacing
 * those objects replaces those values. The object crosses components as a Parcel, flattened field
 * by field in one fixed order. It is sent out as JSON through toJson, or through toJsonForBooking,
 * which adds the quote id and pickup notes.
 */
package com.mellabex.library.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellabex.library.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JourneyData implements Parcelable {

    /**
     * Selectors for setLocation. FROM picks the origin, and any other value, TO included, picks
     * the destination.
     */
    public static final int FROM = 1;
    public static final int TO = 2;
    public static final Creator<JourneyData> CREATOR = new Creator<JourneyData>() {

        @Override
        public JourneyData createFromParcel(Parcel in) {
            return new JourneyData(in);
        }

        @Override
        public JourneyData[] newArray(int size) {
            return new JourneyData[size];
        }
    };
    private int id;
    private String journeyName;
    private PlaceData from;
    private PlaceData to;
    private VehicleTypeData mVehicle;
    /**
     * Kept only for its accessors; it is neither parceled nor put into either JSON body.
     */
    private int mSelectedLugguage;
    /**
     * Sent unchanged as servicesBitmask in both JSON bodies. It is kept as a String, so no bit
     * arithmetic happens here.
     */
    private String serviceBitmask;
    private int mQuoteId;
    /**
     * No constructor sets this, so it starts null. Both JSON bodies include voucherCode only when
     * it is non-null and non-empty.
     */
    private String mVoucherCode;
    /**
     * The journey's passenger count, sent as numPassengers. It is separate from the vehicle's
     * passenger capacity, which getPassenger returns.
     */
    private int mJourneyPassengers;
    /**
     * Carried through the parcel but never put into either JSON body.
     */
    private double mJourneyDistance;
    private JourneyOptionalData mOptional;

    /**
     * Allocates the nested place, vehicle and optional objects so that the delegating getters and
     * readFromParcel can dereference them. The voucher code stays null and the counts stay 0.
     */
    public JourneyData() {
        id = 0;
        journeyName = "";
        serviceBitmask = "";
        mQuoteId = 0;
        from = new PlaceData();
        to = new PlaceData();
        mVehicle = new VehicleTypeData();
        mOptional = new JourneyOptionalData();
    }

    private JourneyData(Parcel in) {
        // readFromParcel fills existing objects, so they must be created first
        this();
        readFromParcel(in);
    }

    /**
     * Copies a saved journey's route and preferences. from and to are assigned by reference, so
     * editing a place through the copy also changes it in the source. id, quote id, voucher code,
     * distance, and the vehicle's id, name and service level are not copied; they keep what a new
     * object holds.
     */
    public JourneyData(JourneyData favourite) {
        mVehicle = new VehicleTypeData();
        mOptional = new JourneyOptionalData();
        from = favourite.getFrom();
        to = favourite.getTo();
        journeyName = favourite.getJourneyName();
        mVehicle.setPassengersCapacity(favourite.getPassenger());
        serviceBitmask = favourite.getServiceBitmask();
        mOptional.setFlightNo(favourite.getFlightNo());
        mOptional.setComments(favourite.getComments());
        mOptional.setPickupNotes(favourite.getPickupNotes());
        mVehicle.setLargeLuggageCapacity(favourite.getLargeLuggage());
        mVehicle.setSmallLuggageCapacity(favourite.getSmallLuggage());
        setJourneyPassengers(favourite.getJourneyPassengers());
    }

    /**
     * @return the mSelectedLugguage
     */
    public int getmSelectedLugguage() {
        return mSelectedLugguage;
    }

    /**
     * @param mSelectedLugguage the mSelectedLugguage to set
     */
    public void setmSelectedLugguage(int mSelectedLugguage) {
        this.mSelectedLugguage = mSelectedLugguage;
    }

    public int getQuoteId() {
        return mQuoteId;
    }

    public void setQuoteId(int id) {
        mQuoteId = id;
    }

    // Class methods
    public PlaceData getFrom() {
        return from;
    }

    public void setFrom(PlaceData from) {
        this.from = from;
    }

    public PlaceData getTo() {
        return to;
    }

    public void setTo(PlaceData to) {
        this.to = to;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getJourneyName() {
        return journeyName;
    }

    public void setJourneyName(String name) {
        this.journeyName = name;
    }

    /**
     * Returns the vehicle's passenger capacity, not the journey's passenger count from
     * getJourneyPassengers.
     */
    public Integer getPassenger() {
        return mVehicle.getPassengersCapacity();
    }

    public void setPassenger(Integer passenger) {
        mVehicle.setPassengersCapacity(passenger);
    }

    public Integer getJourneyPassengers() {
        return mJourneyPassengers;
    }

    /**
     * The value is unboxed into an int field, so a null argument throws NullPointerException.
     */
    public void setJourneyPassengers(Integer passenger) {
        this.mJourneyPassengers = passenger;
    }

    public String getServiceBitmask() {
        return serviceBitmask;
    }

    public void setServiceBitmask(String serviceBitmask) {
        this.serviceBitmask = serviceBitmask;
    }

    public String getFlightNo() {
        return mOptional.getFlightNo();
    }

    public void setFlightNo(String flightNo) {
        mOptional.setFlightNo(flightNo);
    }

    public String getComments() {
        return mOptional.getComments();
    }

    public void setComments(String comments) {
        mOptional.setComments(comments);
    }

    public String getPickupNotes() {
        return mOptional.getPickupNotes();
    }

    public void setPickupNotes(String pickupNotes) {
        mOptional.setPickupNotes(pickupNotes);
    }

    public Integer getLargeLuggage() {
        return mVehicle.getLargeLuggageCapacity();
    }

    public void setLargeLuggage(Integer largLuggage) {
        mVehicle.setLargeLuggageCapacity(largLuggage);
    }

    public Integer getSmallLuggage() {
        return mVehicle.getSmallLuggageCapacity();
    }

    public void setSmallLuggage(Integer smallLuggage) {
        mVehicle.setSmallLuggageCapacity(smallLuggage);
    }

    public VehicleTypeData getVehicleType() {
        return mVehicle;
    }

    /**
     * Replacing the vehicle also replaces the passenger capacity and luggage counts that the
     * delegating accessors return. After a null argument, those accessors throw.
     */
    public void setVehicleType(VehicleTypeData vehicle) {
        mVehicle = vehicle;
    }

    public JourneyOptionalData getJourneyOptionalData() {
        return mOptional;
    }

    /**
     * Replacing this object also replaces the flight, comment and pickup texts returned by the
     * delegating accessors; a null here makes getFlightNo and its siblings throw.
     */
    public void setJourneyOptionalData(JourneyOptionalData data) {
        mOptional = data;
    }

    public String getVoucherCode() {
        return mVoucherCode;
    }

    public void setVoucherCode(String code) {
        mVoucherCode = code;
    }

    public double getJourneyDistance() {
        return this.mJourneyDistance;
    }

    public void setJourneyDistance(double journeyDistance) {
        this.mJourneyDistance = journeyDistance;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The flags are ignored; the protected overload does the writing.
     */
    public void writeToParcel(Parcel out, int flags) {
        writeToParcel(out);
    }

    /**
     * A Parcel carries no field names, so this order must match readFromParcel value for value.
     * Adding, removing or reordering a value on only one side shifts every later read. Each place
     * contributes eleven values, origin first and then destination, followed by the journey,
     * vehicle and optional fields.
     */
    protected void writeToParcel(Parcel out) {

        out.writeString(from.getPOI());
        out.writeString(from.getBuildingDetails());
        out.writeString(from.getStreetNumber());
        out.writeString(from.getStreet());
        out.writeString(from.getCity());
        out.writeString(from.getCountry());
        out.writeString(from.getPostcode());
        out.writeDouble(from.getLatitude());
        out.writeDouble(from.getLongitude());
        out.writeInt(from.getLocationId());
        out.writeInt(from.getPlaceId());

        out.writeString(to.getPOI());
        out.writeString(to.getBuildingDetails());
        out.writeString(to.getStreetNumber());
        out.writeString(to.getStreet());
        out.writeString(to.getCity());
        out.writeString(to.getCountry());
        out.writeString(to.getPostcode());
        out.writeDouble(to.getLatitude());
        out.writeDouble(to.getLongitude());
        out.writeInt(to.getLocationId());
        out.writeInt(to.getPlaceId());

        out.writeString(journeyName);
        out.writeInt(mVehicle.getId());
        out.writeString(mVehicle.getName());
        out.writeInt(mVehicle.getPassengersCapacity());
        out.writeInt(mVehicle.getNotice());
        out.writeString(serviceBitmask);
        out.writeString(mOptional.getFlightNo());
        out.writeString(mOptional.getComments());
        out.writeString(mOptional.getPickupNotes());
        out.writeInt(mVehicle.getLargeLuggageCapacity());
        out.writeInt(mVehicle.getSmallLuggageCapacity());
        out.writeInt(mVehicle.getServiceLevelId());
        out.writeString(mVehicle.getServiceLevelName());
        out.writeInt(id);
        out.writeInt(mQuoteId);
        out.writeInt(mJourneyPassengers);
        out.writeString(mVoucherCode);
        out.writeDouble(mJourneyDistance);
    }

    /**
     * Reads in writeToParcel's order into objects that already exist, so from, to, mVehicle and
     * mOptional must be non-null before this runs.
     */
    protected void readFromParcel(Parcel in) {

        from.setPOI(in.readString());
        from.setBuildingDetails(in.readString());
        from.setStreetNumber(in.readString());
        from.setStreet(in.readString());
        from.setCity(in.readString());
        from.setCountry(in.readString());
        from.setPostcode(in.readString());
        from.setLatitude(in.readDouble());
        from.setLongitude(in.readDouble());
        from.setLocationId(in.readInt());
        from.setPlaceId(in.readInt());

        to.setPOI(in.readString());
        to.setBuildingDetails(in.readString());
        to.setStreetNumber(in.readString());
        to.setStreet(in.readString());
        to.setCity(in.readString());
        to.setCountry(in.readString());
        to.setPostcode(in.readString());
        to.setLatitude(in.readDouble());
        to.setLongitude(in.readDouble());
        to.setLocationId(in.readInt());
        to.setPlaceId(in.readInt());

        journeyName = in.readString();
        mVehicle.setId(in.readInt());
        mVehicle.setName(in.readString());
        mVehicle.setPassengersCapacity(in.readInt());
        mVehicle.setNotice(in.readInt());
        serviceBitmask = in.readString();
        mOptional.setFlightNo(in.readString());
        mOptional.setComments(in.readString());
        mOptional.setPickupNotes(in.readString());
        mVehicle.setLargeLuggageCapacity(in.readInt());
        mVehicle.setSmallLuggageCapacity(in.readInt());
        mVehicle.setServiceLevelId(in.readInt());
        mVehicle.setServiceLevelName(in.readString());
        id = in.readInt();
        mQuoteId = in.readInt();
        mJourneyPassengers = in.readInt();
        mVoucherCode = in.readString();
        mJourneyDistance = in.readDouble();
    }

    // Logical methods
    public String getFullFromAddress() {
        // Returns "" when no origin is set; otherwise the place builds the address text.
        return (from != null) ? from.getFullAddress() : "";
    }

    public String getFullToAddress() {
        return to.getFullAddress();
    }

    public boolean hasOrigin(Context context) {
        // False when the place is null; otherwise PlaceData.isComplete decides, using the given
        // context.
        return (from == null) ? false : from.isComplete(context);
    }

    public boolean hasDestination(Context context) {
        return (to == null) ? false : to.isComplete(context);
    }

    /**
     * Builds a body from both places, the vehicle id and service level, comments, flight number,
     * passenger and luggage counts, service bitmask and voucher. The quote id and pickup notes are
     * left out; toJsonForBooking adds them. On JSONException the method logs and returns null, so
     * callers must check for null.
     */
    public JSONObject toJson() {

        JSONObject jsonParam = new JSONObject();

        try {
            jsonParam.put("originPOI", from.getPOI());
            jsonParam.put("originLatitude", from.getLatitude());
            jsonParam.put("originLongitude", from.getLongitude());
            jsonParam.put("originAddressDetails", from.getBuildingDetails());
            jsonParam.put("originStreetNumber", from.getStreetNumber());
            jsonParam.put("originAddress", from.getStreet());
            jsonParam.put("originCity", from.getCity());
            jsonParam.put("originPostcode", from.getPostcode());
            jsonParam.put("originCountry", from.getCountry());

            // A place or location id of 0 counts as unset and its key is omitted. A place id of 42
            // is sent as originPlaceId 42.
            if (from.getPlaceId() != 0) {
                jsonParam.put("originPlaceId", from.getPlaceId());
            }

            if (from.getLocationId() != 0) {
                jsonParam.put("originLocationId", from.getLocationId());
            }

            jsonParam.put("destinationPOI", to.getPOI());
            jsonParam.put("destinationLatitude", to.getLatitude());
            jsonParam.put("destinationLongitude", to.getLongitude());
            jsonParam.put("destinationAddressDetails", to.getBuildingDetails());
            jsonParam.put("destinationStreetNumber", to.getStreetNumber());
            jsonParam.put("destinationAddress", to.getStreet());
            jsonParam.put("destinationCity", to.getCity());
            jsonParam.put("destinationPostcode", to.getPostcode());
            jsonParam.put("destinationCountry", to.getCountry());

            if (to.getPlaceId() != 0) {
                jsonParam.put("destinationPlaceId", to.getPlaceId());
            }

            if (to.getLocationId() != 0) {
                jsonParam.put("destinationLocationId", to.getLocationId());
            }

            jsonParam.put("vehicleCategoryId", mVehicle.getId());
            jsonParam.put("serviceLevelId", mVehicle.getServiceLevelId());
            // Comments and flight number are sent only when an optional object is present; the
            // counts below come from the journey passengers and the vehicle's luggage.
            if (mOptional != null) {
                jsonParam.put("comments", mOptional.getComments());
                jsonParam.put("flightNumber", mOptional.getFlightNo());
            }
            jsonParam.put("numPassengers", getJourneyPassengers());
            jsonParam.put("numLargeItems", getLargeLuggage());
            jsonParam.put("numSmallItems", getSmallLuggage());
            jsonParam.put("servicesBitmask", serviceBitmask);

            if (mVoucherCode != null && mVoucherCode.length() > 0) {
                jsonParam.put("voucherCode", mVoucherCode);
            }

        } catch (JSONException ex) {
            Logger.LOG("JourneyData", "" + ex.getLocalizedMessage());
            jsonParam = null;
        }
        return jsonParam;
    }

    /**
     * Produces the same body as toJson, plus quoteId and pickupNotes, with the destination
     * coordinates handled as below. On success it logs the full body; on JSONException it logs and
     * returns null.
     */
    public JSONObject toJsonForBooking() {
        JSONObject jsonParam = new JSONObject();
        try {

            jsonParam.put("quoteId", mQuoteId);

            jsonParam.put("originPOI", from.getPOI());
            jsonParam.put("originLatitude", from.getLatitude());
            jsonParam.put("originLongitude", from.getLongitude());
            jsonParam.put("originAddressDetails", from.getBuildingDetails());
            jsonParam.put("originAddress", from.getStreet());
            jsonParam.put("originStreetNumber", from.getStreetNumber());
            jsonParam.put("originCity", from.getCity());
            jsonParam.put("originPostcode", from.getPostcode());
            jsonParam.put("originCountry", from.getCountry());

            if (from.getPlaceId() != 0) {
                jsonParam.put("originPlaceId", from.getPlaceId());
            }

            if (from.getLocationId() != 0) {
                jsonParam.put("originLocationId", from.getLocationId());
            }

            jsonParam.put("destinationPOI", to.getPOI());

            // JSONObject.put with a null value removes the key, so a destination at exactly
            // 0.0,0.0 is sent with no coordinate keys. A destination at 0.0, 12.5 keeps both keys,
            // since only both being zero counts as unset.
            if (to.getLatitude() == 0.0 && to.getLongitude() == 0.0) {
                jsonParam.put("destinationLatitude", null);
                jsonParam.put("destinationLongitude", null);
            } else {
                jsonParam.put("destinationLatitude", to.getLatitude());
                jsonParam.put("destinationLongitude", to.getLongitude());
            }
            jsonParam.put("destinationAddressDetails", to.getBuildingDetails());
            jsonParam.put("destinationStreetNumber", to.getStreetNumber());
            jsonParam.put("destinationAddress", to.getStreet());
            jsonParam.put("destinationCity", to.getCity());
            jsonParam.put("destinationPostcode", to.getPostcode());
            jsonParam.put("destinationCountry", to.getCountry());

            if (to.getPlaceId() != 0) {
                jsonParam.put("destinationPlaceId", to.getPlaceId());
            }

            if (to.getLocationId() != 0) {
                jsonParam.put("destinationLocationId", to.getLocationId());
            }

            jsonParam.put("vehicleCategoryId", mVehicle.getId());
            jsonParam.put("serviceLevelId", mVehicle.getServiceLevelId());
            if (mOptional != null) {
                jsonParam.put("comments", mOptional.getComments());
                jsonParam.put("flightNumber", mOptional.getFlightNo());
                jsonParam.put("pickupNotes", mOptional.getPickupNotes());
            }
            jsonParam.put("numPassengers", getJourneyPassengers());
            jsonParam.put("numLargeItems", getLargeLuggage());
            jsonParam.put("numSmallItems", getSmallLuggage());
            jsonParam.put("servicesBitmask", serviceBitmask);

            if (mVoucherCode != null && mVoucherCode.length() > 0) {
                jsonParam.put("voucherCode", mVoucherCode);
            }

            Logger.LOG("DEBUG", "params: " + jsonParam.toString());
        } catch (JSONException ex) {
            Logger.LOG("JourneyData", "" + ex.getLocalizedMessage());
            jsonParam = null;
        }
        return jsonParam;
    }

    /**
     * Any value of which other than FROM, not only TO, sets the destination.
     */
    public void setLocation(PlaceData place, int which) {

        if (which == FROM) {
            setFrom(place);
        } else {
            setTo(place);
        }
    }

    /**
     * Swaps the two references, so the same PlaceData objects change roles without any copying.
     */
    public void swapOrigAndDest() {
        PlaceData placeTmp = to;
        to = from;
        from = placeTmp;
    }

    /**
     * Joins up to four labelled parts in a fixed order (flight, large luggage, small luggage,
     * comments), separated by " \n ". Empty or whitespace-only text and zero counts are skipped. A
     * flight of "BA12 " with two large bags gives "Flight number: BA12 \n Large luggage: 2"; with
     * nothing set, the result is "".
     */
    public String getCompiledOptionsText() {

        String commpiledNotes = "";

        if (!mOptional.getFlightNo().trim().equals("")) {
            commpiledNotes = "Flight number: " + mOptional.getFlightNo().trim();
        }

        if (mVehicle.getLargeLuggageCapacity() != 0) {
            commpiledNotes += ((commpiledNotes.length() > 0) ? " \n " : "")
                    + "Large luggage: "
                    + mVehicle.getLargeLuggageCapacity();
        }

        if (mVehicle.getSmallLuggageCapacity() != 0) {
            commpiledNotes += ((commpiledNotes.length() > 0) ? " \n " : "")
                    + "Small luggage: "
                    + mVehicle.getSmallLuggageCapacity();
        }

        if (!mOptional.getComments().trim().equals("")) {
            commpiledNotes += ((commpiledNotes.length() > 0) ? " \n " : "")
                    + "Comments: "
                    + mOptional.getComments().trim();
        }

        return commpiledNotes;
    }
}
