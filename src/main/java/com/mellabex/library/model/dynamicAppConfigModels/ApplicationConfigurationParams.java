/*
 * Wraps a list of AppConfig entries and exposes the app's feature flags. The two-argument
 * constructor writes the list to storage through AppConfigUtils.saveConfigsToPref. The flag
 * getters read neither this list nor any cached field. They go through the
 * DynamicApplicationConfiguration singleton to ApplicationInstanceParams.getAppInstanceParameter,
 * which reads the stored boolean on every call. Calling a getter before the singleton exists
 * creates it, which needs MellabexLib.app to be set.
 */
package com.mellabex.library.model.dynamicAppConfigModels;

import android.content.Context;

import java.util.ArrayList;

/**
 * Model for the application configuration parameter.
 */
public class ApplicationConfigurationParams implements AppConfigInterface {
    /**
     * Filled only by the two-argument constructor; otherwise it stays empty and commitAllData
     * writes nothing.
     */
    private ArrayList<AppConfig> applicationConfigParameter = new ArrayList<>();

    /**
     * Default constructor for the ApplicationConfigurationParams class
     */
    public ApplicationConfigurationParams() {
    }

    /**
     * Instantiates application configuration parameters.
     *
     * @param context Param context.
     */
    public ApplicationConfigurationParams(Context context) {
        // reloadAllData does nothing here, so this constructor leaves the list empty;
        // DynamicApplicationConfiguration.loadSavedDataFrom builds the model this way.
        this.reloadAllData(context);
    }

    /**
     * Instantiates application configuration parameters and saves application configuration parameter ordered array list.
     *
     * @param context Param context.
     * @param _applicationConfigParameters Param application configuration parameter ordered array list.
     */
    public ApplicationConfigurationParams(Context context, ArrayList<AppConfig> _applicationConfigParameters) {
        // The caller's list is kept by reference, not copied, so later changes to it show here but
        // are not stored until commitAllData runs again.
        this.applicationConfigParameter = _applicationConfigParameters;
        // Writing before reloading lets the reload see the values just stored.
        this.commitAllData(context);
        this.reloadAllData(context);
    }

    /**
     * Gets application configuration parameter from array list.
     *
     * @return The application configuration parameter.
     */
    public ArrayList<AppConfig> getApplicationConfigParameter() {
        return applicationConfigParameter;
    }

    /**
     * A stored boolean under the key wins. With none, the default comes from a bool resource of
     * the same name in the app package, or else from C.getDefaultConfigBoolean. Every getter below
     * that passes a key resolves it this way.
     */
    public boolean isReferralEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("referrals");
    }

    public boolean isShareAppEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("share_app");
    }

    public boolean isHelpModuleEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("help_module");
    }

    public boolean isVoucherCodesEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("voucher_codes");
    }

    public boolean isDriverTrackingEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("driver_tracking");
    }

    public boolean isShareMyLocationEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("share_my_location");
    }

    public boolean isFavouriteCompaniesEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("favourite_companies");
    }

    public boolean isCallACompanyEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("call_a_company");
    }

    /**
     * Returns a constant false without reading storage; isCreditCardPaymentsEnabled likewise
     * returns a constant true.
     */
    public boolean isAccountPaymentsEnabled() {
        return false;
    }

    public boolean isCreditCardPaymentsEnabled() {
        return true;
    }

    public boolean isAccountTopupEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("account_topup_enabled");
    }

    public boolean isForceFlightNumberCheckEnabled() {
        // Key names differ from method names here, so renaming a method does not change the stored
        // key it reads.
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("flight_number_required_for_airport_pickup");
    }

    public boolean isFacebookConnectEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("facebook_connect_enabled");
    }

    public boolean isFindACompanyShowPremium() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("find_a_company_show_premium_enabled");
    }

    public boolean isLatestVersionCheckEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("latest_version_check_enabled");
    }

    public boolean isNewRelicEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("new_relic_enabled");
    }

    public boolean isForcePostCodeForAddressEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("force_postcode_for_address");
    }

    public boolean isNewBookingDetailsEnabled() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("new_booking_details_enabled");
    }

    public boolean isVehicleInfoButton() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("show_vehicle_info_button");
    }

    public boolean isCreditCardPaymentForceAddress() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("credit_card_payments_force_address");
    }

    public boolean isBookForFriend() {
        return DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getAppInstanceParameter("book_for_friend");
    }

    /**
     * Empty because nothing is cached; every flag is read from storage when asked.
     */
    @Override
    public void reloadAllData(Context context) {
    }

    @Override
    public void commitAllData(Context context) {
        // Entries are stored by value type: booleans with putBoolean, text as a string, and
        // numerics as their decimal text. The app_css text entry goes to DBHelper instead of
        // shared preferences, and entries of any other type are skipped.
        AppConfigUtils.saveConfigsToPref(context, applicationConfigParameter);
    }
}
