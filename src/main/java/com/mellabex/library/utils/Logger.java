package com.mellabex.library.utils;

import android.preference.PreferenceManager;
import android.util.Log;

import com.mellabex.library.MellabexLib;

public class Logger {
    private static final boolean IS_LOG = true;

    // Long messages are split into chunks of 3000 characters
    public static void LOG(String title, String text) {
        PreferenceManager.getDefaultSharedPreferences(MellabexLib.app).getBoolean("applicationLogging", false);

        if (text.length() < 3000) {
            Log.w(title, text);
        }
        else if (text.length() < 6000) {
            Log.w(title, text.substring(0, 3000));
            Log.w(title, text.substring(3000, text.length()));
        }
        else if (text.length() < 9000) {
            Log.w(title, text.substring(0, 3000));
            Log.w(title, text.substring(3000, 6000));
            Log.w(title, text.substring(6000, text.length()));
        }
        else {
            Log.w(title, text.substring(0, 3000));
            Log.w(title, text.substring(3000, 6000));
            Log.w(title, text.substring(6000, 9000));
            Log.w(title, text.substring(9000, text.length()));
        }
    }

    public static void LOG_H(String title, String text) {
        PreferenceManager.getDefaultSharedPreferences(MellabexLib.app).getBoolean("applicationLogging", false);

        if (text.length() < 3000) {
            Log.e(title, text);
        } else {
            Log.e(title, text.substring(0, 3000));
            Log.e(title, text.substring(3000, text.length()));
        }
    }

    public static void LOG_FORCE_H(String title, String text) {
        Log.e(title, text);
    }

    public static void LOG_E(String title, Exception exception) {
        PreferenceManager.getDefaultSharedPreferences(MellabexLib.app).getBoolean("applicationLogging", false);

        String tempString = Log.getStackTraceString(exception);
        Log.e(title, tempString);
    }

}
