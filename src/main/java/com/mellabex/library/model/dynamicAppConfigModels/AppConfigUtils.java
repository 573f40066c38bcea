package com.mellabex.library.model.dynamicAppConfigModels;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import com.mellabex.library.R;
import com.mellabex.library.data.C;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;

import java.util.ArrayList;

/**
 * Utility class containing helper methods and parameters.
 */
public class AppConfigUtils {
    /**
     * Config name whose text value is stored through DBHelper instead of shared preferences. It is
     * matched case-insensitively.
     */
    private static final String SPECIAL_CASE_OF_APP_CSS = "app_css";

    public static final String APP_CONFIG_SHARED_PREFERENCE = "mellabex_app_config_shared_pref";

    /**
     * Value types are compared case-insensitively in saveConfigsToPref.
     */
    public static final String CONFIG_VALUE_TYPE_BOOLEAN = "boolean";
    public static final String CONFIG_VALUE_TYPE_STRING = "text";
    public static final String CONFIG_VALUE_TYPE_NUMERIC = "numeric";

    /**
     * Saves changes from previous data set to the shared preferences config and commits changes.
     *
     * @param context Current context.
     * @param applicationConfigParameter The application configuration params to be saved to shared preferences.
     */
    public static void saveConfigsToPref(Context context, ArrayList<AppConfig> applicationConfigParameter) {
        // Entries with any other value type are skipped without error. Each save commits
        // synchronously, so every entry is a separate write.
        if (applicationConfigParameter.size() > 0) {
            for (AppConfig appConfig : applicationConfigParameter) {
                if (appConfig.getValueType().equalsIgnoreCase(CONFIG_VALUE_TYPE_BOOLEAN)) {
                    // Stored with putBoolean, so reading this key through getStringConfig would
                    // throw ClassCastException.
                    saveBooleanConfig(context, appConfig.getName(), appConfig.isValueBoolean());
                } else if (appConfig.getValueType().equalsIgnoreCase(CONFIG_VALUE_TYPE_STRING)) {
                    if (appConfig.getName().equalsIgnoreCase(AppConfigUtils.SPECIAL_CASE_OF_APP_CSS)) {
                        DBHelper.getInstance(context).addPref(appConfig.getName(), appConfig.getValueText());
                        Log.d("newlog123", "saveConfigsToPref: " + appConfig.getValueText());
                    } else {
                        saveStringConfig(context, appConfig.getName(), appConfig.getValueText());
                    }
                } else if (appConfig.getValueType().equalsIgnoreCase(CONFIG_VALUE_TYPE_NUMERIC)) {
                    // Numeric values are stored as strings and must be read with getStringConfig.
                    saveStringConfig(context, appConfig.getName(), "" + appConfig.getValueNumeric());
                }
            }
        }
    }

    /**
     * Gets a boolean config from the shared preferences.
     *
     * @param context Current context.
     * @param config  The name of the config value that we want to retrieve.
     * @return The value of the parameter specified from the shared preferences.
     */
    public static boolean getBooleanConfig(Context context, String config) {
        SharedPreferences prefs = context.getSharedPreferences(APP_CONFIG_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // The default is worked out on every call, before the stored value is checked.
        boolean defaultValue = getDefaultBooleanValue(context, config);
        Logger.LOG("GET BOOL", config + "=" + prefs.getBoolean(config, defaultValue));
        return prefs.getBoolean(config, defaultValue);
    }

    /**
     * Gets a string config from the shared preferences.
     *
     * @param context Current context.
     * @param config  The name of the config value that we want to retrieve.
     * @return The value of the parameter specified from the shared preferences.
     */
    public static String getStringConfig(Context context, String config) {

        // For app_css this default is replaced by the fallback below.
        String value = getDefaultStringValue(context, config);
        if (config.equalsIgnoreCase(AppConfigUtils.SPECIAL_CASE_OF_APP_CSS)) {
            value = DBHelper.getInstance(context).getPrefValue(config);
            // An empty stored CSS value falls back to the bundled R.string.app_css.
            if (value.equalsIgnoreCase("")) {
                value = context.getResources().getString(R.string.app_css);
            }
        } else {
            SharedPreferences prefs = context.getSharedPreferences(APP_CONFIG_SHARED_PREFERENCE, Context.MODE_PRIVATE);
            Logger.LOG("GET STRING", config + "=" + prefs.getString(config, value));
            value = prefs.getString(config, value);
        }
        return value;
    }

    /**
     * Parses the saved colour string and returns it as an int value in string form.
     * Parsing errors are reported and logged, and the default value is returned instead.
     *
     * @param context
     * @param config
     * @return The string representation of the int value of the color.
     */
    public static String getColorConfig(Context context, String config) {
        SharedPreferences prefs = context.getSharedPreferences(AppConfigUtils.APP_CONFIG_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // -1 is the int form of opaque white. It is returned when the key is missing, empty or
        // unparseable.
        int defaultValue = -1;
        String colorCode = prefs.getString(config, "");
        String s;
        if (colorCode == null || colorCode.equalsIgnoreCase("")) {
            s = "" + defaultValue;
        } else {
            try {
                // The colour code is read as #RRGGBBAA, so the parsed channels are rotated.
                int c = Color.parseColor(colorCode);
                int r = Color.alpha(c);
                int g = Color.red(c);
                int b = Color.green(c);
                int a = Color.blue(c);
                // Example: "#11223344" parses to alpha 0x11, red 0x22, green 0x33 and blue 0x44,
                // and becomes argb(0x44, 0x11, 0x22, 0x33).
                s = "" + Color.argb(a, r, g, b);
            } catch (IllegalArgumentException e) {
                new SystemReport(context, e, "getColorConfig", SystemReport.SEVERE);
                Logger.LOG("getColorConfig", e.getLocalizedMessage());
                s = "" + defaultValue;
            }
        }
        return s;
    }

    /**
     * Save a boolean value for the config name specified.
     *
     * @param context Current context.
     * @param config  The name of the config value that we want to change.
     * @param value   The new value for the config specified.
     */
    private static void saveBooleanConfig(Context context, String config, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(APP_CONFIG_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(config, value);
        editor.commit();
    }

    /**
     * Save a String value for the config name specified.
     *
     * @param context Current context.
     * @param config  The name of the config value that we want to change.
     * @param value   The new value for the config specified.
     */
    public static void saveStringConfig(Context context, String config, String value) {
        SharedPreferences prefs = context.getSharedPreferences(APP_CONFIG_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(config, value);
        editor.commit();
    }

    /**
     * Return the default value for the config specified by name.
     *
     * @param context    Current context.
     * @param configName The config name for the default value requested.
     * @return The default boolean value
     */
    private static boolean getDefaultBooleanValue(Context context, String configName) {
        // getIdentifier returns 0 when no bool resource has exactly this name. The value then
        // comes from C.getDefaultConfigBoolean.
        int resID = context.getResources().getIdentifier(configName, "bool", context.getPackageName());
        return resID != 0 ? context.getResources().getBoolean(resID) : C.getDefaultConfigBoolean(configName);
    }

    /**
     * Return the default value for the config specified by name.
     *
     * @param context    Current context.
     * @param configName The config name for the default value requested.
     * @return The default string value
     */
    private static String getDefaultStringValue(Context context, String configName) {
        // Same lookup for a string resource named after the config, with C.getDefaultConfigString
        // as the fallback.
        int resID = context.getResources().getIdentifier(configName, "string", context.getPackageName());
        return resID != 0 ? context.getResources().getString(resID) : C.getDefaultConfigString(configName);
    }

}
