/*
 * Describes the service on offer: whether hailing and pre-booking are enabled, each mode's own
 * vehicle categories and fare types, plus hailing data and a booking centre. Query methods take a
 * boolean that selects the hailing lists when true and the pre-booking lists when false. They then
 * test for vehicles, wrap categories as VehicleTypeData, find the first category that fits a
 * passenger and luggage need, or pick the default fare type. Parcelable support writes and reads
 * the members in one fixed order.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Coverage implements Parcelable {

    private HailingData mHailingData;
    private BookingCentre mBookingCentre;
    private boolean hailingEnabled;
    private boolean preBookingEnabled;
    private ArrayList<VehicleCategory> mVehicleCategoriesHailing;
    private ArrayList<VehicleCategory> mVehicleCategoriesPreBooking;
    private ArrayList<FareType> mFareTypesHailing;
    private ArrayList<FareType> mFareTypesPreBooking;

    /**
     * Every list starts empty rather than null, so the size checks and loops in the query methods
     * work on a new instance.
     */
    public Coverage() {
        mHailingData = new HailingData();
        mBookingCentre = new BookingCentre();

        mVehicleCategoriesHailing = new ArrayList<>();
        mVehicleCategoriesPreBooking = new ArrayList<>();

        mFareTypesHailing = new ArrayList<>();
        mFareTypesPreBooking = new ArrayList<>();
    }

    public boolean isPreBookingEnabled() {
        return preBookingEnabled;
    }

    public void setPreBookingEnabled(boolean preBookingEnabled) {
        this.preBookingEnabled = preBookingEnabled;
    }

    public boolean isHailingEnabled() {
        return hailingEnabled;
    }

    public void setHailingEnabled(boolean hailingEnabled) {
        this.hailingEnabled = hailingEnabled;
    }

    public HailingData getHailingData() {
        return mHailingData;
    }

    public void setHailingData(HailingData hailingData) {
        mHailingData = hailingData;
    }

    public ArrayList<VehicleCategory> getVehicleCategoriesHailing() {
        return mVehicleCategoriesHailing;
    }

    public void setVehicleCategoriesHailing(ArrayList<VehicleCategory> vehicleCategoriesHailing) {
        mVehicleCategoriesHailing = vehicleCategoriesHailing;
    }

    public ArrayList<VehicleCategory> getVehicleCategoriesPreBooking() {
        return mVehicleCategoriesPreBooking;
    }

    public void setVehicleCategoriesPreBooking(ArrayList<VehicleCategory> vehicleCategoriesPreBooking) {
        mVehicleCategoriesPreBooking = vehicleCategoriesPreBooking;
    }

    public ArrayList<FareType> getFareTypesHailing() {
        return mFareTypesHailing;
    }

    public void setFareTypesHailing(ArrayList<FareType> fareTypesHailing) {
        this.mFareTypesHailing = fareTypesHailing;
    }

    public ArrayList<FareType> getFareTypesPreBooking() {
        return mFareTypesPreBooking;
    }

    public void setFareTypesPreBooking(ArrayList<FareType> fareTypesPreBooking) {
        this.mFareTypesPreBooking = fareTypesPreBooking;
    }

    /**
     * True when the chosen mode has at least one vehicle category.
     */
    public boolean areThereAvailableVehicles(boolean pIsHailing) {
        boolean _areThereVehiclesAvailable;
        if (pIsHailing) {
            _areThereVehiclesAvailable = mVehicleCategoriesHailing.size() > 0;
        }
        else {
            _areThereVehiclesAvailable = mVehicleCategoriesPreBooking.size() > 0;
        }
        return _areThereVehiclesAvailable;
    }

    /**
     * Builds a new list with one VehicleTypeData per category, in the same order; an empty
     * category list gives an empty result.
     */
    public ArrayList<VehicleTypeData> getVehicleTypes (boolean pIsHailing) {
        ArrayList<VehicleTypeData> _vehicleTypes = new ArrayList<>();
        if (pIsHailing) {
            for (VehicleCategory _vc : mVehicleCategoriesHailing) {
                _vehicleTypes.add(new VehicleTypeData(_vc));
            }
        }
        else {
            for (VehicleCategory _vc : mVehicleCategoriesPreBooking) {
                _vehicleTypes.add(new VehicleTypeData(_vc));
            }
        }
        return _vehicleTypes;
    }

    /**
     * Returns the first category in list order whose passenger and large-luggage capacities both
     * reach the request, or null if none does. For 2 bags and 4 passengers, a list holding a
     * 4-seat one-bag category followed by a 6-seat three-bag category yields the second.
     */
    public VehicleCategory getAVehicleForSpec(boolean pIsHailing, int pBigBags, int pPassengers) {
        VehicleCategory _category = null;
        ArrayList<VehicleCategory> _categories = pIsHailing ? mVehicleCategoriesHailing : mVehicleCategoriesPreBooking;

        for (VehicleCategory vc : _categories) {
            if ((vc.getCapacityLargeLuggage() >= pBigBags) && (vc.getCapacityPassengers() >= pPassengers)) {
                _category = vc;
                break;
            }
        }
        return _category;
    }

    public BookingCentre getBookingCentre() {
        return mBookingCentre;
    }

    public void setBookingCentre(BookingCentre bookingCentre) {
        mBookingCentre = bookingCentre;
    }


    public FareType getDefaultFareType(boolean pIsHail) {

        FareType returnValue = null;

        ArrayList<FareType> fareTypes = pIsHail ? getFareTypesHailing() : getFareTypesPreBooking();


        // Just in case, also make sure there is a FareType entry
        if (fareTypes == null || fareTypes.size() == 0) {
            return null;
        }

        // Loop through all the fareTypes, until the default is found
        for (FareType eF : fareTypes) {
            // The first entry flagged as default wins; any later ones are ignored.
            if (eF.isDefault()) {
                returnValue = eF;
                break;
            }
        }

        // If the default was not found, return the first in the array
        if (returnValue == null) {
            // If fare types exist but none is marked default, the first entry is used, so null
            // comes back only when the chosen list is null or empty.
            returnValue = fareTypes.get(0);
        }

        return returnValue;
    }



    /*
    * Parcelable Implementation 
    * */

    protected Coverage(Parcel in) {
        // These allocations are replaced by the reads below.
        mHailingData = new HailingData();
        mBookingCentre = new BookingCentre();
        mVehicleCategoriesHailing = new ArrayList<>();
        mVehicleCategoriesPreBooking = new ArrayList<>();
        mFareTypesHailing = new ArrayList<>();
        mFareTypesPreBooking = new ArrayList<>();

        // Reads in the order writeToParcel writes: hailing data, booking centre, the two category
        // lists, the two fare type lists, then the two flags. Changing either method alone
        // misaligns every later read.
        mHailingData = in.readParcelable(HailingData.class.getClassLoader());
        mBookingCentre = in.readParcelable(BookingCentre.class.getClassLoader());
        mVehicleCategoriesHailing = in.createTypedArrayList(VehicleCategory.CREATOR);
        mVehicleCategoriesPreBooking = in.createTypedArrayList(VehicleCategory.CREATOR);
        mFareTypesHailing = in.createTypedArrayList(FareType.CREATOR);
        mFareTypesPreBooking = in.createTypedArrayList(FareType.CREATOR);
        // Each flag travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        hailingEnabled = in.readByte() != 0;
        preBookingEnabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mHailingData, 0);
        dest.writeParcelable(mBookingCentre, flags);
        // Typed lists are written item by item through each element's own Parcelable code,
        // matching createTypedArrayList with the same CREATOR on the reading side.
        dest.writeTypedList(mVehicleCategoriesHailing);
        dest.writeTypedList(mVehicleCategoriesPreBooking);
        dest.writeTypedList(mFareTypesHailing);
        dest.writeTypedList(mFareTypesPreBooking);
        dest.writeByte((byte) (hailingEnabled ? 1 : 0));
        dest.writeByte((byte) (preBookingEnabled ? 1 : 0));
    }

    /**
     * Android reads this static CREATOR field by reflection to rebuild Coverage objects from a
     * Parcel; no code in this class refers to it, hence the suppressed unused warning.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Coverage> CREATOR = new Parcelable.Creator<Coverage>() {
        @Override
        public Coverage createFromParcel(Parcel in) {
            return new Coverage(in);
        }

        @Override
        public Coverage[] newArray(int size) {
            return new Coverage[size];
        }
    };

}
