/*
 * A billing address of five strings, set once in a constructor and only read afterwards, which
 * Android components can pass between them as a Parcelable. The Parcel constructor must read the
 * fields in the same order that writeToParcel writes them.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentAddressData implements Parcelable{

    private String mAddress1;
    private String mAddress2;
    private String mCity;
    private String mPostcode;
    private String mCountry;

    public PaymentAddressData(String address1, String address2, String city, String postcode, String country) {
        mAddress1 = address1;
        mAddress2 = address2;
        mCity = city;
        mPostcode = postcode;
        mCountry = country;
    }

    public String getAddress1() {
        return mAddress1;
    }

    public String getAddress2() {
        return mAddress2;
    }

    public String getCity() {
        return mCity;
    }

    public String getPostcode() {
        return mPostcode;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getAddress() {
        // Builds a one-line display form without the country and drops address2 and its separator
        // when address2 is empty, so "1 High St", "", "Leeds", "LS1 1AA" gives "1 High St, Leeds,
        // LS1 1AA". address2 must not be null here.
        return mAddress1 + ", " + (mAddress2.equals("")?"":(mAddress2 + ", ")) + mCity + ", " + mPostcode;
    }

    public PaymentAddressData(Parcel in) {
        mAddress1 = in.readString();
        mAddress2 = in.readString();
        mCity = in.readString();
        mPostcode = in.readString();
        mCountry = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mAddress1);
        out.writeString(mAddress2);
        out.writeString(mCity);
        out.writeString(mPostcode);
        out.writeString(mCountry);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PaymentAddressData> CREATOR
            = new Parcelable.Creator<PaymentAddressData>() {
        public PaymentAddressData createFromParcel(Parcel in) {
            return new PaymentAddressData(in);
        }

        public PaymentAddressData[] newArray(int size) {
            return new PaymentAddressData[size];
        }
    };
}
