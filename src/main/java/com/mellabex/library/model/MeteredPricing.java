/*
 * Carries the fare terms for a metered journey: a pickup charge, a per-minute price, a
 * per-distance price with its distance unit, and a flag for an external meter. As a Parcelable it
 * lets Android pass these terms between components. writeToParcel and the Parcel constructor must
 * write and read the five fields in the same order, because Parcel data carries no field names.
 * CREATOR is what the platform calls to rebuild an instance or to allocate arrays of them.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MeteredPricing implements Parcelable {

    private double pickupPrice;
    private double pricePerMin;
    private boolean fromExternalMeter;
    private String distanceUnit;
    private double pricePerDistance;

    public double getPickupPrice() {
        return pickupPrice;
    }

    public void setPickupPrice(double pickupPrice) {
        this.pickupPrice = pickupPrice;
    }

    public double getPricePerMin() {
        return pricePerMin;
    }

    public void setPricePerMin(double pricePerMin) {
        this.pricePerMin = pricePerMin;
    }

    public boolean isFromExternalMeter() {
        return fromExternalMeter;
    }

    public void setFromExternalMeter(boolean fromExternalMeter) {
        this.fromExternalMeter = fromExternalMeter;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public double getPricePerDistance() {
        return pricePerDistance;
    }

    public void setPricePerDistance(double pricePerDistance) {
        this.pricePerDistance = pricePerDistance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.pickupPrice);
        dest.writeDouble(this.pricePerMin);
        // The flag travels as a byte, 1 for true and 0 for false, and reading treats any non-zero
        // byte as true.
        dest.writeByte(this.fromExternalMeter ? (byte) 1 : (byte) 0);
        dest.writeString(this.distanceUnit);
        dest.writeDouble(this.pricePerDistance);
    }

    /**
     * The no-argument constructor leaves the prices at 0.0, the flag false and the unit null until
     * the setters run.
     */
    public MeteredPricing() {
    }

    protected MeteredPricing(Parcel in) {
        this.pickupPrice = in.readDouble();
        this.pricePerMin = in.readDouble();
        this.fromExternalMeter = in.readByte() != 0;
        this.distanceUnit = in.readString();
        this.pricePerDistance = in.readDouble();
    }

    public static final Parcelable.Creator<MeteredPricing> CREATOR = new Parcelable.Creator<MeteredPricing>() {
        @Override
        public MeteredPricing createFromParcel(Parcel source) {
            return new MeteredPricing(source);
        }

        @Override
        public MeteredPricing[] newArray(int size) {
            return new MeteredPricing[size];
        }
    };
}
