/*
 * Holds three optional journey texts (flight number, comments and pickup notes) and parcels them
 * in that order. JourneyData writes and reads the same three strings itself through its own parcel
 * methods rather than calling these.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

public class JourneyOptionalData implements Parcelable {

    private String mFlightNo;
    private String mComments;
    private String mPickupNotes;

    public static final Creator<JourneyOptionalData> CREATOR = new Creator<JourneyOptionalData>() {

        @Override
        public JourneyOptionalData createFromParcel(Parcel in) {
            return new JourneyOptionalData(in);
        }

        @Override
        public JourneyOptionalData[] newArray(int size) {
            return new JourneyOptionalData[size];
        }
    };

    /**
     * Empty strings rather than null, so JourneyData.getCompiledOptionsText can trim the flight
     * number and comments of a fresh object.
     */
    public JourneyOptionalData() {
        mFlightNo = "";
        mComments = "";
        mPickupNotes = "";
    }

    /**
     * Unlike the no-argument constructor, this leaves mPickupNotes null.
     */
    public JourneyOptionalData(String no, String comments) {
        this.mFlightNo = no;
        this.mComments = comments;
    }

    public String getFlightNo() {
        return mFlightNo;
    }

    public void setFlightNo(String no) {
        this.mFlightNo = no;
    }

    public String getComments() {
        return mComments;
    }

    public void setComments(String comments) {
        this.mComments = comments;
    }

    public String getPickupNotes() {
        return mPickupNotes;
    }

    public void setPickupNotes(String mPickupNotes) {
        this.mPickupNotes = mPickupNotes;
    }

    /**
     * Reads in the order writeToParcel writes (flight number, comments, pickup notes), so a change
     * on one side must be mirrored on the other.
     */
    public JourneyOptionalData(Parcel in) {
        mFlightNo = in.readString();
        mComments = in.readString();
        mPickupNotes = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mFlightNo);
        out.writeString(mComments);
        out.writeString(mPickupNotes);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
