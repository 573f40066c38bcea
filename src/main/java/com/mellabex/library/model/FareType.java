package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A fare type of the coverage answer, read by Gson from the "fareType" and "fareTypeHailing"
 * lists: {id, isDefault, requireDestination}. The id, e.g. "fixed_point_to_point" or "metered",
 * becomes the booking's fare type.
 */
public class FareType implements Parcelable {

    private String id;
    private boolean isDefault;
    private boolean requireDestination;

    /**
     * Reads in the order writeToParcel writes.
     */
    protected FareType(Parcel in) {
        id = in.readString();
        isDefault = in.readByte() != 0;
        requireDestination = in.readByte() != 0;
    }

    public String getId() {
        return id;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isRequireDestination() {
        return requireDestination;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeByte((byte) (isDefault ? 1 : 0));
        dest.writeByte((byte) (requireDestination ? 1 : 0));
    }

    public static final Parcelable.Creator<FareType> CREATOR = new Parcelable.Creator<FareType>() {
        @Override
        public FareType createFromParcel(Parcel in) {
            return new FareType(in);
        }

        @Override
        public FareType[] newArray(int size) {
            return new FareType[size];
        }
    };
}
