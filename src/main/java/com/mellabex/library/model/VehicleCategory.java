/*
 * Holds a vehicle category's settings as plain get/set properties: id, rank, required notice time,
 * default-for-country and enabled flags, names, descriptions and passenger and luggage capacities.
 * It carries them between Android components through Parcelable. writeToParcel and the Parcel
 * constructor handle the same twelve fields in the same order, with booleans stored as single
 * bytes. CREATOR hands each parcel to that constructor.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VehicleCategory implements Parcelable {

    private int id;
    /**
     * Starts at -1 rather than 0 for instances built by the no-argument constructor; the Parcel
     * constructor overwrites it.
     */
    private int requiredNoticeTime = -1;
    private boolean defaultCategoryForCountry;
    private int rank;
    private String commonName;
    private String descriptionLong;
    private String descriptionShort;
    private int capacityLargeLuggage;
    private int capacityPassengers;
    private int capacitySmallLuggage;
    private String name;
    private boolean enabled;

    /**
     * Leaves ints at 0, strings null and booleans false, except requiredNoticeTime, which keeps
     * its -1 default.
     */
    public VehicleCategory() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reading one out of place would
     * shift every later value. Any non-zero byte decodes as true.
     */
    protected VehicleCategory(Parcel in) {
        this.id = in.readInt();
        this.requiredNoticeTime = in.readInt();
        this.defaultCategoryForCountry = in.readByte() != 0;
        this.rank = in.readInt();
        this.commonName = in.readString();
        this.descriptionLong = in.readString();
        this.descriptionShort = in.readString();
        this.capacityLargeLuggage = in.readInt();
        this.capacityPassengers = in.readInt();
        this.capacitySmallLuggage = in.readInt();
        this.name = in.readString();
        this.enabled = in.readByte() != 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRequiredNoticeTime() {
        return requiredNoticeTime;
    }

    public void setRequiredNoticeTime(int requiredNoticeTime) {
        this.requiredNoticeTime = requiredNoticeTime;
    }

    public boolean isDefaultCategoryForCountry() {
        return defaultCategoryForCountry;
    }

    public void setDefaultCategoryForCountry(boolean defaultCategoryForCountry) {
        this.defaultCategoryForCountry = defaultCategoryForCountry;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getDescriptionLong() {
        return descriptionLong;
    }

    public void setDescriptionLong(String descriptionLong) {
        this.descriptionLong = descriptionLong;
    }

    public String getDescriptionShort() {
        return descriptionShort;
    }

    public void setDescriptionShort(String descriptionShort) {
        this.descriptionShort = descriptionShort;
    }

    public int getCapacityLargeLuggage() {
        return capacityLargeLuggage;
    }

    public void setCapacityLargeLuggage(int capacityLargeLuggage) {
        this.capacityLargeLuggage = capacityLargeLuggage;
    }

    public int getCapacityPassengers() {
        return capacityPassengers;
    }

    public void setCapacityPassengers(int capacityPassengers) {
        this.capacityPassengers = capacityPassengers;
    }

    public int getCapacitySmallLuggage() {
        return capacitySmallLuggage;
    }

    public void setCapacitySmallLuggage(int capacitySmallLuggage) {
        this.capacitySmallLuggage = capacitySmallLuggage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.requiredNoticeTime);
        // Booleans are encoded as 1 or 0, matching the readByte() != 0 check on the reading side.
        dest.writeByte(this.defaultCategoryForCountry ? (byte) 1 : (byte) 0);
        dest.writeInt(this.rank);
        dest.writeString(this.commonName);
        dest.writeString(this.descriptionLong);
        dest.writeString(this.descriptionShort);
        dest.writeInt(this.capacityLargeLuggage);
        dest.writeInt(this.capacityPassengers);
        dest.writeInt(this.capacitySmallLuggage);
        dest.writeString(this.name);
        dest.writeByte((byte) (this.enabled ? 1 : 0));
    }

    /**
     * The Android framework looks up this static field by name to rebuild VehicleCategory objects
     * from a Parcel.
     */
    public static final Parcelable.Creator<VehicleCategory> CREATOR = new Parcelable.Creator<VehicleCategory>() {
        public VehicleCategory createFromParcel(Parcel source) {
            return new VehicleCategory(source);
        }

        // Returns an array of the requested size with every element null, for the framework to
        // fill.
        public VehicleCategory[] newArray(int size) {
            return new VehicleCategory[size];
        }
    };
}
