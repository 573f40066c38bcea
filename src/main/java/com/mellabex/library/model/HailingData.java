/*
 * Holds hailing settings behind plain getters and setters: default ETA minutes, whether bookings
 * may be placed outside coverage, a fare type, and whether a destination is required. The class
 * implements Parcelable, and its CREATOR builds each instance with the no-argument constructor.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HailingData implements Parcelable {

    private int defaultMinutesForEta;

    private boolean canPlaceBookingsWithoutCoverage;

    /**
     * Free text; setFareType stores any value, null included, without checking it against a fixed
     * set.
     */
    private String fareType;

    private boolean requireDestination;

    public HailingData() {
        // The defaults are zero ETA minutes, no bookings outside coverage, a
        // "fixed_point_to_point" fare and no required destination. An instance returned by
        // createFromParcel holds exactly these values.
        defaultMinutesForEta = 0;
        canPlaceBookingsWithoutCoverage = false;
        fareType = "fixed_point_to_point";
        requireDestination = false;
    }

    public int getDefaultMinutesForEta() {
        return defaultMinutesForEta;
    }

    public void setDefaultMinutesForEta(int defaultMinutesForEta) {
        this.defaultMinutesForEta = defaultMinutesForEta;
    }

    public boolean isCanPlaceBookingsWithoutCoverage() {
        return canPlaceBookingsWithoutCoverage;
    }

    public void setCanPlaceBookingsWithoutCoverage(boolean canPlaceBookingsWithoutCoverage) {
        this.canPlaceBookingsWithoutCoverage = canPlaceBookingsWithoutCoverage;
    }

    public String getFareType() {
        return fareType;
    }

    public void setFareType(String fareType) {
        this.fareType = fareType;
    }

    public boolean isRequireDestination() {
        return requireDestination;
    }

    public void setRequireDestination(boolean requireDestination) {
        this.requireDestination = requireDestination;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

    public static final Creator<HailingData> CREATOR = new Creator<HailingData>() {

        @Override
        public HailingData createFromParcel(Parcel source) {
            return new HailingData();
        }

        @Override
        public HailingData[] newArray(int size) {
            return new HailingData[size];
        }
    };
}
