/*
 * Holds publisher-level settings as strings: company name, about text, terms and conditions,
 * support email, ASAP notice threshold, booking phone number and enabled booking options.
 * reloadAllData reads each value by key through AppConfigUtils.getStringConfig. commitAllData
 * writes the raw AppConfig list through AppConfigUtils.saveConfigsToPref. The list constructor
 * runs both in that order, so the fields reflect the list just saved. verifyPublisherParams then
 * checks the loaded name, about text and terms, and posts a message through SlackAPI for each of
 * the three it finds unset.
 */
package com.mellabex.library.model.dynamicAppConfigModels;

import android.content.Context;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.slack.SlackAPI;

import java.util.ArrayList;

public class PublisherParams implements AppConfigInterface {
    /**
     * Raw config entries written by commitAllData; the string fields below are not filled from
     * this list directly but reloaded from stored config.
     */
    private ArrayList<AppConfig> publisherParameters = new ArrayList<AppConfig>();
    /**
     * Each field holds whatever AppConfigUtils returned for its key at the last reload, or a value
     * set since, which is why verifyPublisherParams tests for both null and empty.
     */
    private String companyName;
    private String companyAboutDescription;
    private String termsAndConditionsUrl;
    private String termsAndConditionsHtml;
    private String companyEmail;
    private String asapThresholdMins;
    private String bookingCenterPhoneNumber;
    private String listOfBookingOptionsEnabled;

    /**
     * Keys looked up in the stored config by reloadAllData, one per field.
     */
    private static final String PUBLISHER_CONFIG_COMPANY_NAME = "publisher_name";
    private static final String PUBLISHER_CONFIG_COMPANY_ABOUT = "publisher_about_text";
    private static final String PUBLISHER_CONFIG_COMPANY_TC_URL = "terms_and_conditions_url";
    private static final String PUBLISHER_CONFIG_COMPANY_TC_HTML = "terms_and_conditions_html";
    private static final String PUBLISHER_CONFIG_COMPANY_EMAIL = "support_email_address";
    private static final String PUBLISHER_ASAP_THRESHOLD_MINS = "notice_threshold_for_asap_booking_in_minutes";
    private static final String PUBLISHER_BOOKING_CENTER_PHONE_NO = "booking_center_phone_number";
    private static final String PUBLISHER_LIST_OF_BOOKING_OPTIONS_ENABLED = "list_of_booking_options_enabled";

    /**
     * Leaves every field null and the parameter list empty; nothing is loaded until reloadAllData
     * is called.
     */
    public PublisherParams() {

    }

    /**
     * Loads the fields from config already stored, without writing anything.
     */
    public PublisherParams(Context _context) {
        reloadAllData(_context);
    }

    /**
     * Saves the given entries first and then reloads, so the getters return the values just stored
     * rather than older ones.
     */
    public PublisherParams(Context _context, ArrayList<AppConfig> _publisherParameters) {
        publisherParameters = _publisherParameters;
        commitAllData(_context);
        reloadAllData(_context);
    }

    public ArrayList<AppConfig> getPublisherParameters() {
        return publisherParameters;
    }

    public void setPublisherParameters(ArrayList<AppConfig> _publisherParameters) {
        publisherParameters = _publisherParameters ;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String _companyName) {
        companyName = _companyName;
    }

    public String getCompanyAboutDescription() {
        return companyAboutDescription;
    }

    public void setCompanyAboutDescription(String _companyAboutDescription) {
        companyAboutDescription = _companyAboutDescription;
    }

    public String getTermsAndConditionsUrl() {
        return termsAndConditionsUrl;
    }

    public void setTermsAndConditionsUrl(String _termsAndConditionsUrl) {
        termsAndConditionsUrl = _termsAndConditionsUrl;
    }

    public String getTermsAndConditionsHtml() {
        return termsAndConditionsHtml;
    }

    public void setTermsAndConditionsHtml(String _termsAndConditionsHtml) {
        termsAndConditionsHtml = _termsAndConditionsHtml;
    }

    public String getCompanyEmail() {
        return companyEmail;
    }

    public void setCompanyEmail(String _companyEmail) {
        companyEmail = _companyEmail;
    }

    /**
     * Built from the running app's package name held by MellabexLib.app, so it does not depend on
     * any stored config.
     */
    public String getAppMarketUrl() {
        return "https://play.google.com/store/apps/details?id=" + MellabexLib.app.getPackageName();
    }

    /**
     * Returns the same value as getCompanyEmail; no separate key is read for it.
     */
    public String getCompanyListingEmail() {
        return companyEmail;
    }

    /**
     * Returns the about text stored under publisher_about_text, the same value as
     * getCompanyAboutDescription.
     */
    public String getThanksForBookingSearchingMessage() {
        return companyAboutDescription;
    }

    /**
     * Kept as a string; callers needing a number of minutes must parse it themselves.
     */
    public String getAsapThresholdMins() {
        return asapThresholdMins;
    }

    public void setAsapThresholdMins(String _asapThresholdMins) {
        asapThresholdMins = _asapThresholdMins;
    }

    public String getBookingCenterPhoneNumber() {
        return bookingCenterPhoneNumber;
    }

    public void setBookingCenterPhoneNumber(String _bookingCenterPhoneNumber) {
        bookingCenterPhoneNumber = _bookingCenterPhoneNumber;
    }

    public String getListOfBookingOptionsEnabled() {
        return listOfBookingOptionsEnabled;
    }

    public void setListOfBookingOptionsEnabled(String _listOfBookingOptionsEnabled) {
        listOfBookingOptionsEnabled = _listOfBookingOptionsEnabled;
    }

    @Override
    public void reloadAllData(Context _context) {
        // Every field is overwritten on each call, so values set through setters since the last
        // reload are replaced.
        setCompanyName(AppConfigUtils.getStringConfig(_context, PUBLISHER_CONFIG_COMPANY_NAME));
        setCompanyAboutDescription(AppConfigUtils.getStringConfig(_context, PUBLISHER_CONFIG_COMPANY_ABOUT));
        setTermsAndConditionsUrl(AppConfigUtils.getStringConfig(_context, PUBLISHER_CONFIG_COMPANY_TC_URL));
        setTermsAndConditionsHtml(AppConfigUtils.getStringConfig(_context, PUBLISHER_CONFIG_COMPANY_TC_HTML));
        setCompanyEmail(AppConfigUtils.getStringConfig(_context, PUBLISHER_CONFIG_COMPANY_EMAIL));
        setAsapThresholdMins(AppConfigUtils.getStringConfig(_context, PUBLISHER_ASAP_THRESHOLD_MINS));
        setBookingCenterPhoneNumber(AppConfigUtils.getStringConfig(_context, PUBLISHER_BOOKING_CENTER_PHONE_NO));
        setListOfBookingOptionsEnabled(AppConfigUtils.getStringConfig(_context, PUBLISHER_LIST_OF_BOOKING_OPTIONS_ENABLED));
    }

    @Override
    public void commitAllData(Context _context) {
        // Only the list is written; the individual fields are not saved back, so changes made
        // through setters are lost on the next reload.
        AppConfigUtils.saveConfigsToPref(_context, publisherParameters);
    }

    public void verifyPublisherParams(){
        String param;
        // One flag is reused for the three checks and reset after each report, so one failure does
        // not carry over into the next check.
        boolean error = false;
        param=getCompanyName();
        // Null, empty, or publishername in any letter case counts as unset; for example
        // PublisherName triggers the report.
        if (param == null || param.equalsIgnoreCase("") || param.equalsIgnoreCase("publishername")) error = true;
        if (error){
            SlackAPI.getInstance().postToBackend("PublisherParam : PublisherName : Not Configured");
            error = false;
        }

        param=getCompanyAboutDescription();
        if (param == null || param.equalsIgnoreCase("") || param.equalsIgnoreCase("publisherabout")) error = true;
        if (error){
            SlackAPI.getInstance().postToBackend("PublisherParam : PublisherAbout : Not Configured");
            error = false;
        }

        // Terms count as configured if either the HTML or the URL is non-empty; the URL is checked
        // only when the HTML is missing, so an empty HTML with a URL set posts nothing.
        param=getTermsAndConditionsHtml();
        if (param == null || param.equalsIgnoreCase("")) error = true;
        if (error){
            param = getTermsAndConditionsUrl();
            error = false;
            if (param == null || param.equalsIgnoreCase(""))
                error = true;
        }
        if (error){
            SlackAPI.getInstance().postToBackend("PublisherParam : TermsAndConditions : Not Configured");
            error = false;
        }
    }
}
