package com.mellabex.library.model;

/**
 * Details found on the device (account e-mail, owner's name, SIM number) that pre-fill the
 * registration and login forms. The phone number is never null.
 */
public class DefaultAccount {

    private String firstName = "";
    private String lastName = "";
    private String emailAddress = "";
    private PhoneNumber phoneNumber = new PhoneNumber();

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
