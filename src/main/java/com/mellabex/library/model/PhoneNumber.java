package com.mellabex.library.model;

/**
 * A phone number split into its country prefix (without "+") and the local number.
 */
public class PhoneNumber {

    private String countryCode = "";
    private String number = "";

    public PhoneNumber() {
    }

    public PhoneNumber(String countryCode, String number) {
        this.countryCode = countryCode;
        this.number = number;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
