/*
 * Carries a coverage area's call centre between components as a Parcelable: its name, phone number
 * and a flag for showing it when there is no coverage. writeToParcel and the Parcel constructor
 * handle the fields in the same fixed order: name, phone number, then a flag byte. A new field
 * must take the same position in both methods.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The call centre of a coverage area, offered to the user when a location is not covered.
 */
public class BookingCentre implements Parcelable {

    /**
     * These defaults apply to the no-argument constructor; the Parcel constructor replaces them
     * with whatever was written.
     */
    private String name = "";
    private String phoneNumber = "";
    private boolean displayBookingCentreInfoIfNoCoverage;

    public BookingCentre() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected BookingCentre(Parcel in) {
        name = in.readString();
        phoneNumber = in.readString();
        // The flag is written as 1 or 0, so any non-zero byte reads back as true.
        displayBookingCentreInfoIfNoCoverage = in.readByte() != 0;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isDisplayBookingCentreInfoIfNoCoverage() {
        return displayBookingCentreInfoIfNoCoverage;
    }

    public void setDisplayBookingCentreInfoIfNoCoverage(boolean displayBookingCentreInfoIfNoCoverage) {
        this.displayBookingCentreInfoIfNoCoverage = displayBookingCentreInfoIfNoCoverage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(phoneNumber);
        dest.writeByte((byte) (displayBookingCentreInfoIfNoCoverage ? 1 : 0));
    }

    /**
     * Android uses this to rebuild a BookingCentre from a parcel, through the Parcel constructor.
     */
    public static final Parcelable.Creator<BookingCentre> CREATOR = new Parcelable.Creator<BookingCentre>() {
        @Override
        public BookingCentre createFromParcel(Parcel in) {
            return new BookingCentre(in);
        }

        @Override
        public BookingCentre[] newArray(int size) {
            // The new array's slots are all null; the caller fills them.
            return new BookingCentre[size];
        }
    };
}
