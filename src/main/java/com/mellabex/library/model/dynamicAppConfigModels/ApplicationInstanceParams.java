/*
 * Caches string and boolean app settings read from the shared configuration store and turns the
 * stored app_css JSON into one colour entry per key. A server list passed to the two-argument
 * constructor is first written by commitAllData. reloadAllData then resets shaded colours, rereads
 * every cached field and expands app_css. getCssColour converts one stored colour key into an ARGB
 * int. getAppInstanceParameter reads any boolean flag straight from storage on each call, which is
 * how ApplicationConfigurationParams resolves its feature flags.
 */
package com.mellabex.library.model.dynamicAppConfigModels;

import android.content.Context;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.slack.SlackAPI;
import com.mellabex.library.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for the application instance parameter.
 */
public class ApplicationInstanceParams implements AppConfigInterface {
    /**
     * These defaults last only until reloadAllData runs; the no-argument constructor never
     * replaces them.
     */
    private String ua_tracking_code = "";
    private boolean display_booking_phone = false;
    private String twitter_consumer_key = "";
    private String twitter_consumer_secret = "";
    private String mixpanel_token = "";
    private boolean enabled_for_venue_bookings = false;
    private boolean booking_process_hailing_enabled = false;
    private String start_up_screen = "";
    private boolean booking_process_prebooking_enabled = false;
    private String google_browser_api_key = "";

    /**
     * Only the two-argument constructor and the setter fill this list. reloadAllData does not
     * rebuild it from storage, so a model loaded with the one-argument constructor keeps it empty.
     */
    private ArrayList<AppConfig> applicationInstanceParameters = new ArrayList<>();

    /**
     * Instantiates application instance parameters with default data.
     */
    public ApplicationInstanceParams() {
    }

    /**
     * Instantiates application instance parameters and loads current data model from it preference.
     *
     * @param context Param context.
     */
    public ApplicationInstanceParams(Context context) {
        this.reloadAllData(context);
    }

    /**
     * Instantiates application instance parameters and saves application configuration parameter ordered array list.
     * Also apply css theme from json.
     *
     * @param context                      Param context.
     * @param _applicationConfigParameters Param application instance parameter ordered array list.
     */
    public ApplicationInstanceParams(Context context, ArrayList<AppConfig> _applicationConfigParameters) {
        // Order matters: commitAllData writes the incoming entries, including app_css, before
        // reloadAllData reads them back. Swapping the calls would load the previously stored
        // values. The list is kept by reference.
        this.applicationInstanceParameters = _applicationConfigParameters;
        this.commitAllData(context);
        this.reloadAllData(context);

    }

    public String getGoogle_browser_api_key() {
        return google_browser_api_key;
    }

    public void setGoogle_browser_api_key(String google_browser_api_key) {
        this.google_browser_api_key = google_browser_api_key;
    }

    @Override
    public String toString() {
        // Lists the cached fields one per line; the parameter list is not included.
        StringBuilder inBuilder = new StringBuilder();
        inBuilder.append("App Instance Parameters\n\n");
        inBuilder.append("ua_tracking_code = " + ua_tracking_code + "\n");
        inBuilder.append("display_booking_phone = " + display_booking_phone + "\n");
        inBuilder.append("twitter_consumer_key = " + twitter_consumer_key + "\n");
        inBuilder.append("twitter_consumer_secret = " + twitter_consumer_secret + "\n");
        inBuilder.append("mixpanel_token = " + mixpanel_token + "\n");
        inBuilder.append("enabled_for_venue_bookings = " + enabled_for_venue_bookings + "\n");
        inBuilder.append("booking_process_hailing_enabled = " + booking_process_hailing_enabled + "\n");
        inBuilder.append("start_up_screen = " + start_up_screen + "\n");
        inBuilder.append("booking_process_prebooking_enabled = " + booking_process_prebooking_enabled + "\n");
        inBuilder.append("google_browser_api_key = " + google_browser_api_key + "\n");

        return inBuilder.toString();

    }

    public ArrayList<AppConfig> getApplicationInstanceParameters() {
        return applicationInstanceParameters;
    }

    /**
     * Replaces the list without storing it; call commitAllData to persist it and reloadAllData to
     * refresh the cached fields.
     */
    public void setApplicationInstanceParameters(ArrayList<AppConfig> applicationInstanceParameter) {
        this.applicationInstanceParameters = applicationInstanceParameter;

    }

    public String getUa_tracking_code() {
        return ua_tracking_code;
    }

    public void setUa_tracking_code(String ua_tracking_code) {
        this.ua_tracking_code = ua_tracking_code;
    }

    public boolean isDisplay_booking_phone() {
        return display_booking_phone;
    }

    public void setDisplay_booking_phone(boolean display_booking_phone) {
        this.display_booking_phone = display_booking_phone;
    }

    public String getTwitter_consumer_key() {
        return twitter_consumer_key;
    }

    public void setTwitter_consumer_key(String twitter_consumer_key) {
        this.twitter_consumer_key = twitter_consumer_key;
    }

    public String getTwitter_consumer_secret() {
        return twitter_consumer_secret;
    }

    public void setTwitter_consumer_secret(String twitter_consumer_secret) {
        this.twitter_consumer_secret = twitter_consumer_secret;
    }

    public String getMixpanel_token() {
        return mixpanel_token;
    }

    public void setMixpanel_token(String mixpanel_token) {
        this.mixpanel_token = mixpanel_token;
    }

    public boolean isEnabled_for_venue_bookings() {
        return enabled_for_venue_bookings;
    }

    public void setEnabled_for_venue_bookings(boolean enabled_for_venue_bookings) {
        this.enabled_for_venue_bookings = enabled_for_venue_bookings;
    }

    public boolean isHailingEnabled() {
        return booking_process_hailing_enabled;
    }

    /**
     * Private, so hailing and prebooking change only through reloadAllData.
     */
    private void setHailingEnabled(boolean booking_process_hailing_enabled) {
        this.booking_process_hailing_enabled = booking_process_hailing_enabled;
    }

    public boolean isPrebookingEnabled() {
        return booking_process_prebooking_enabled;
    }

    private void setPrebookingEnabled(boolean booking_process_prebooking_enabled) {
        this.booking_process_prebooking_enabled = booking_process_prebooking_enabled;
    }


    @Override
    public void reloadAllData(Context context) {
        // Reset the colours shading in case this config update involves colour change.
        DynamicColors.resetShadedColors();

        // Each string falls back from the stored value to a string resource named after the key in
        // the app package, then to C.getDefaultConfigString.
        setUa_tracking_code(AppConfigUtils.getStringConfig(context, "ua_tracking_code"));

        setMixpanel_token(AppConfigUtils.getStringConfig(context, "mixpanel_token"));

        setTwitter_consumer_key(AppConfigUtils.getStringConfig(context, "twitter_consumer_key"));
        setTwitter_consumer_secret(AppConfigUtils.getStringConfig(context, "twitter_consumer_secret"));

        // Booleans fall back the same way, using a bool resource and then
        // C.getDefaultConfigBoolean.
        setDisplay_booking_phone(AppConfigUtils.getBooleanConfig(context, "display_booking_phone"));

        setEnabled_for_venue_bookings(AppConfigUtils.getBooleanConfig(context, "enabled_for_venue_bookings"));
        setHailingEnabled(AppConfigUtils.getBooleanConfig(context, "booking_process_hailing_enabled"));
        setPrebookingEnabled(AppConfigUtils.getBooleanConfig(context, "booking_process_prebooking_enabled"));

        setStart_up_screen(AppConfigUtils.getStringConfig(context, "start_up_screen"));

        setGoogle_browser_api_key(AppConfigUtils.getStringConfig(context, "google_browser_api_key"));

        // Runs last so the colour keys it writes are in place for any getCssColour call after the
        // reload.
        processCssColours(context);
    }

    @Override
    public void commitAllData(Context context) {
        AppConfigUtils.saveConfigsToPref(context, applicationInstanceParameters);
    }

    /**
     * Get the css JSON and save colours to shared preferences.
     *
     * @param context Current Context.
     */
    private void processCssColours(Context context) {
        // The app_css text comes from DBHelper rather than shared preferences; the app_css string
        // resource is used when the stored text is empty.
        String css = AppConfigUtils.getStringConfig(context, "app_css");
        if (!css.equalsIgnoreCase("")) {
            try {
                // Text that is not a JSON object throws here, so no colour keys are written; the
                // error is logged and reported through postToBackend.
                JSONObject appCssJson = new JSONObject(css);

                Iterator<String> iter = appCssJson.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = appCssJson.getString(key);
                    // Each JSON key becomes its own shared preference entry holding the value as
                    // text, overwriting any earlier value for that key; getCssColour later reads
                    // it by that key.
                    AppConfigUtils.saveStringConfig(context, key, value);
                    Logger.LOG("COLOR", key + "=" + value);
                }
            } catch (JSONException e) {
                Logger.LOG_E("ApplicationInstanceParams/processCssColours", e);
                SlackAPI.getInstance().postToBackend("APP CSS ERROR : " + e.getMessage());
            }
        }

    }

    /**
     * Get the colour integer for the css variable.
     *
     * @param context Current Context.
     */
    public int getCssColour(Context context, String name) {
        // getColorConfig treats the stored text as #RRGGBBAA. For "#11223344", Color.parseColor
        // reads A=0x11, R=0x22, G=0x33, B=0x44, which are rotated into argb(0x44, 0x11, 0x22,
        // 0x33) and returned as "1141973555". A missing or unparseable colour comes back as "-1",
        // which is opaque white.
        String colorString = AppConfigUtils.getColorConfig(context, name);
        // 0, fully transparent, is returned only if the text fails Integer.parseInt, and that
        // failure is logged and reported.
        int color = 0;
        try {
            color = Integer.parseInt(colorString);
        } catch (NumberFormatException e) {
            Logger.LOG_E("ApplicationInstanceParams/getCssColour", e);
            SlackAPI.getInstance().postToBackend("INVALID COLOUR FOUND : " + colorString + " : " + e.getMessage());
        }
        return color;
    }

    /**
     * Access a generic boolean parameter which isn't included in the model.
     *
     * @param paramName The name of the dynamic config parameter you wish to access.
     * @return The value for this parameter in shared preferences.
     */
    public boolean getAppInstanceParameter(String paramName) {
        // Uses MellabexLib.app rather than a caller's context, so it works where no Context is at
        // hand. The value is read from storage on every call.
        return AppConfigUtils.getBooleanConfig(MellabexLib.app, paramName);
    }

    public String getStart_up_screen() {
        return start_up_screen;
    }

    public void setStart_up_screen(String start_up_screen) {
        this.start_up_screen = start_up_screen;
    }
}
