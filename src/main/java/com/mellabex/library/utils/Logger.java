/*
 * Writes messages to the Android log, gated by the applicationLogging flag in the default shared
 * preferences, which is off unless set.
 */
package com.mellabex.library.utils;

import android.preference.PreferenceManager;
import android.util.Log;

import com.mellabex.library.MellabexLib;

public class Logger {
    private static final boolean IS_LOG = true;

    // Long messages are split into chunks of 3000 characters
    public static void LOG(String title, String text) {
        // Example: a 7,000-character message becomes three warnings of 3,000, 3,000 and 1,000
        // characters; a message of exactly 3,000 goes through the loop as one chunk.
        if (!PreferenceManager.getDefaultSharedPreferences(MellabexLib.app).getBoolean("applicationLogging", false)) return;

        if (text.length() < 3000) {
            Log.w(title, text);
        } else {
            for (int i = 0; i < text.length(); i += 3000) {
                Log.w(title, text.substring(i, Math.min(i + 3000, text.length())));
            }
        }
    }

    public static void LOG_H(String title, String text) {
        if (!PreferenceManager.getDefaultSharedPreferences(MellabexLib.app).getBoolean("applicationLogging", false)) return;

        if (text.length() < 3000) {
            Log.e(title, text);
        } else {
            for (int i = 0; i < text.length(); i += 3000) {
                Log.e(title, text.substring(i, Math.min(i + 3000, text.length())));
            }
        }
    }

    /**
     * Logs at error level even when application logging is off.
     */
    public static void LOG_FORCE_H(String title, String text) {
        Log.e(title, text);
    }

    /**
     * Logs the full stack trace as one error entry, without splitting it.
     */
    public static void LOG_E(String title, Exception exception) {
        if (!PreferenceManager.getDefaultSharedPreferences(MellabexLib.app).getBoolean("applicationLogging", false)) return;

        String tempString = Log.getStackTraceString(exception);
        Log.e(title, tempString);
    }

}
