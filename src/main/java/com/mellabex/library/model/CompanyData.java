/*
 * Holds one company entry for company lists: identity, address, contact and licence details,
 * ratings, position and distance, list type and favourite flag. It can be passed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle the fields in
 * the same order, and CREATOR rebuilds instances from a Parcel. Every string field starts as an
 * empty string and the numeric fields start at fixed defaults, so a new instance built with the
 * no-arg constructor holds no nulls.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Data model object for company items in lists of companies.
 *
 */

public class CompanyData implements Serializable, Parcelable {
    /**
     * Starts at -1 until setId or the Parcel constructor assigns a value.
     */
    private int id = -1;
    /**
     * Rating starts at 1.0F while numRating starts at -1; they are set independently, so nothing
     * keeps them consistent.
     */
    private float rating = 1.0F;
    private int numRating = -1;
    /**
     * All bitmask fields are kept as strings exactly as passed to their setters; no member of this
     * class decodes them.
     */
    private String carSizesBitmask = "";
    private String carTypesBitmask = "";
    private String companyAddress1 = "";
    private String companyAddress2 = "";
    private String companyCity = "";
    private String companyCountry = "";
    private String companyId = "";
    private String companyName = "";
    private String companyPostcode = "";
    private String companyState = "";
    private String companyType = "";
    private String companyWebsite = "";
    private String licenseAuthority = "";
    private String licenseNumber = "";
    private String orderEmail = "";
    private String orderPhone = "";
    private String paymentTypesBitmask = "";
    private String rowFromWeb = "";
    private String servicesBitmask = "";
    /**
     * Kept as a plain string, so no date parsing or format check happens here.
     */
    private String callDate = "";
    /**
     * Latitude, longitude and distance start at -1000.0, a value no real latitude or longitude can
     * take, until they are set.
     */
    private double companyLatitude = -1000.0;
    private double companyLongitude = -1000.0;
    private double distance = -1000.0;
    /**
     * listType starts at -1; priority below has no initializer and so starts at 0.
     */
    private int listType = -1;
    private boolean favorite = false;
    private int priority;

    public CompanyData() {
    }

    /**
     * The lower-case accessor names here and for rating are as declared, and callers must use
     * those exact names.
     */
    public int getnumRating() {
        return this.numRating;
    }

    public void setnumRating(int newvar) {
        this.numRating = newvar;
    }

    public float getrating() {
        return this.rating;
    }

    public void setrating(float newvar) {
        this.rating = newvar;
    }


    public String getCarSizesBitmask() {
        return this.carSizesBitmask;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getListType() {
        return listType;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public String getCallDate() {
        return callDate;
    }

    public void setCallDate(String callDate) {
        this.callDate = callDate;
    }

    public void setCarSizesBitmask(String newvar) {
        this.carSizesBitmask = newvar;
    }

    public String getCarTypesBitmask() {
        return this.carTypesBitmask;
    }

    public void setCarTypesBitmask(String newvar) {
        this.carTypesBitmask = newvar;
    }

    public String getCompanyAddress1() {
        return this.companyAddress1;
    }

    public void setCompanyAddress1(String newvar) {
        this.companyAddress1 = newvar;
    }

    public String getCompanyAddress2() {
        return this.companyAddress2;
    }

    public void setCompanyAddress2(String newvar) {
        this.companyAddress2 = newvar;
    }

    public String getCompanyCity() {
        return this.companyCity;
    }

    public void setCompanyCity(String newvar) {
        this.companyCity = newvar;
    }

    public String getCompanyCountry() {
        return this.companyCountry;
    }

    public void setCompanyCountry(String newvar) {
        this.companyCountry = newvar;
    }

    public String getCompanyId() {
        return this.companyId;
    }

    public void setCompanyId(String newvar) {
        this.companyId = newvar;
    }

    public double getCompanyLatitude() {
        return this.companyLatitude;
    }

    public void setCompanyLatitude(double newvar) {
        this.companyLatitude = newvar;
    }

    public double getCompanyLongitude() {
        return this.companyLongitude;
    }

    public void setCompanyLongitude(double newvar) {
        this.companyLongitude = newvar;
    }

    public String getCompanyName() {
        return this.companyName;
    }

    public void setCompanyName(String newvar) {
        this.companyName = newvar;
    }

    public String getCompanyPostcode() {
        return this.companyPostcode;
    }

    public void setCompanyPostcode(String newvar) {
        this.companyPostcode = newvar;
    }

    public String getCompanyState() {
        return this.companyState;
    }

    public void setCompanyState(String newvar) {
        this.companyState = newvar;
    }

    public String getCompanyType() {
        return this.companyType;
    }

    public void setCompanyType(String newvar) {
        this.companyType = newvar;
    }

    public String getCompanyWebsite() {
        return this.companyWebsite;
    }

    public void setCompanyWebsite(String newvar) {
        this.companyWebsite = newvar;
    }

    public double getDistance() {
        return this.distance;
    }

    public void setDistance(double newvar) {
        this.distance = newvar;
    }


    public String getLicenseAuthority() {
        return this.licenseAuthority;
    }

    public void setLicenseAuthority(String newvar) {
        this.licenseAuthority = newvar;
    }

    public String getLicenseNumber() {
        return this.licenseNumber;
    }

    public void setLicenseNumber(String newvar) {
        this.licenseNumber = newvar;
    }

    public String getOrderEmail() {
        return this.orderEmail;
    }

    public void setOrderEmail(String newvar) {
        this.orderEmail = newvar;
    }

    public String getOrderPhone() {
        return this.orderPhone;
    }

    public void setOrderPhone(String newvar) {
        this.orderPhone = newvar;
    }


    public String getPaymentTypesBitmask() {
        return this.paymentTypesBitmask;
    }

    public void setPaymentTypesBitmask(String newvar) {
        this.paymentTypesBitmask = newvar;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int newvar) {
        this.priority = newvar;
    }

    public String getRowFromWeb() {
        return this.rowFromWeb;
    }

    public void setRowFromWeb(String newvar) {
        this.rowFromWeb = newvar;
    }

    public String getServicesBitmask() {
        return this.servicesBitmask;
    }

    public void setServicesBitmask(String newvar) {
        this.servicesBitmask = newvar;
    }

    public boolean isFavorite() {
        return favorite;
    }


    /**
     * The parameter is spelled favourite, but it sets the favorite field that isFavorite reads.
     */
    public void setFavorite(boolean favourite) {
        this.favorite = favourite;
    }



    /**
     * Parcelable interface elements
     *
     */


    public CompanyData(Parcel pIn) {
        // Reads the fields in exactly the order writeToParcel writes them; adding, removing or
        // moving a field in only one of the two methods makes every later value come from the
        // wrong position. Numbers and the boolean come back as boxed objects from readValue and
        // are unboxed by the casts.
        this.id = (Integer) pIn.readValue(Integer.class.getClassLoader());
        this.rating = (Float) pIn.readValue(Float.class.getClassLoader());
        this.numRating = (Integer) pIn.readValue(Integer.class.getClassLoader());
        this.carSizesBitmask = pIn.readString();
        this.carTypesBitmask = pIn.readString();
        this.companyAddress1 = pIn.readString();
        this.companyAddress2 = pIn.readString();
        this.companyCity = pIn.readString();
        this.companyCountry = pIn.readString();
        this.companyId = pIn.readString();
        this.companyName = pIn.readString();
        this.companyPostcode = pIn.readString();
        this.companyState = pIn.readString();
        this.companyType = pIn.readString();
        this.companyWebsite = pIn.readString();
        this.licenseAuthority = pIn.readString();
        this.licenseNumber = pIn.readString();
        this.orderEmail = pIn.readString();
        this.orderPhone = pIn.readString();
        this.paymentTypesBitmask = pIn.readString();
        this.rowFromWeb = pIn.readString();
        this.servicesBitmask = pIn.readString();
        this.callDate = pIn.readString();
        // Priority is read here, after callDate and before the coordinates, to match its position
        // in writeToParcel rather than its place among the field declarations.
        this.priority = (Integer) pIn.readValue(Integer.class.getClassLoader());
        // The Double cast and doubleValue call unbox the value that writeToParcel stored with
        // Double.valueOf.
        this.companyLatitude = ((Double) pIn.readValue(Double.class.getClassLoader())).doubleValue();
        this.companyLongitude = ((Double) pIn.readValue(Double.class.getClassLoader())).doubleValue();
        this.distance = ((Double) pIn.readValue(Double.class.getClassLoader())).doubleValue();
        this.listType = (Integer) pIn.readValue(Integer.class.getClassLoader());
        this.favorite = (Boolean) pIn.readValue(Boolean.class.getClassLoader());

    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    public int describeContents() {
        return 0;
    }


    /**
     * Numbers and the boolean are boxed and written with writeValue, which also records their
     * type, while strings go through writeString; the Parcel constructor depends on this exact
     * sequence.
     */
    public void writeToParcel(Parcel pOut, int pFlags) {
        pOut.writeValue(Integer.valueOf(id));
        pOut.writeValue(Float.valueOf(rating));
        pOut.writeValue(Integer.valueOf(numRating));
        pOut.writeString(carSizesBitmask);
        pOut.writeString(carTypesBitmask);
        pOut.writeString(companyAddress1);
        pOut.writeString(companyAddress2);
        pOut.writeString(companyCity);
        pOut.writeString(companyCountry);
        pOut.writeString(companyId);
        pOut.writeString(companyName);
        pOut.writeString(companyPostcode);
        pOut.writeString(companyState);
        pOut.writeString(companyType);
        pOut.writeString(companyWebsite);
        pOut.writeString(licenseAuthority);
        pOut.writeString(licenseNumber);
        pOut.writeString(orderEmail);
        pOut.writeString(orderPhone);
        pOut.writeString(paymentTypesBitmask);
        pOut.writeString(rowFromWeb);
        pOut.writeString(servicesBitmask);
        pOut.writeString(callDate);
        pOut.writeValue(Integer.valueOf(priority));
        pOut.writeValue(Double.valueOf(companyLatitude));
        pOut.writeValue(Double.valueOf(companyLongitude));
        pOut.writeValue(Double.valueOf(distance));
        pOut.writeValue(Integer.valueOf(listType));
        pOut.writeValue(Boolean.valueOf(favorite));
    }

    /**
     * Android looks up this static CREATOR field to rebuild CompanyData objects, and arrays of
     * them, from a Parcel.
     */
    public static final Parcelable.Creator<CompanyData> CREATOR = new Parcelable.Creator<CompanyData>() {

        // Delegates to the Parcel constructor, which consumes the values in writeToParcel's order.
        public CompanyData createFromParcel(Parcel in) {
            return new CompanyData(in);
        }

        // Returns an array of the requested size with every slot null, for the caller to fill.
        public CompanyData[] newArray(int size) {
            return new CompanyData[size];
        }
    };


}
