package com.dorbefen.locationmanager;

import android.util.Log;

/**
 * TSLog - Static class to handle logging
 */
public class TSLog {
    private static String tag = StringDecryptor.decrypt("");
    public static final String messageStart         = StringDecryptor.decrypt("");
    public static final String messageStop          = StringDecryptor.decrypt("");
    public static final String messageErrorPrefix   = StringDecryptor.decrypt("");
    public static final String messageSuffix        = StringDecryptor.decrypt("");
    public static final String messageDebug         = StringDecryptor.decrypt("");
    public static final String messageVerbose       = StringDecryptor.decrypt("");
    public static final String messageWarning       = StringDecryptor.decrypt("");
    public static final String messageFailure       = StringDecryptor.decrypt("");
    public static final String messageRaw           = StringDecryptor.decrypt("");
    public static final String messageLocation      = StringDecryptor.decrypt("");
    public static final String messageState         = StringDecryptor.decrypt("");
    public static final String messageEvent         = StringDecryptor.decrypt("");
    public static final String messageConfig        = StringDecryptor.decrypt("");

    /**
     * Log a message with a prefix and two suffixes
     */
    public static void logWithSuffix(String message) {
        Log.i(tag, StringDecryptor.decrypt("") + message + StringDecryptor.decrypt("") + StringDecryptor.decrypt(""));
    }

    /**
     * Log a message with a prefix
     */
    public static void logInfo(String message) {
        Log.i(tag, StringDecryptor.decrypt("") + message);
    }

    /**
     * Log a message with a prefix
     */
    public static void logPrefixed(String message) {
        Log.i(tag, StringDecryptor.decrypt("") + message);
    }

    /**
     * Log a fixed line.
     */
    public static void logEmpty() {
        Log.i(tag, StringDecryptor.decrypt(""));
    }

    /**
     * Log a message with a prefix and two suffixes
     */
    public static void logBracketed(String message) {
        Log.i(tag, StringDecryptor.decrypt("") + message + StringDecryptor.decrypt("") + StringDecryptor.decrypt(""));
    }


    /**
     * Log debug message
     */
    public static void logDebug(String message) {
        Log.d(tag, StringDecryptor.decrypt("") + message);
    }

    /**
     * Log verbose message
     */
    public static void logVerbose(String message) {
        Log.i(tag, StringDecryptor.decrypt("") + message);
    }

    /**
     * Log a warning message
     */
    public static void logWarning(String message) {
        Log.w(tag, StringDecryptor.decrypt("") + message);
    }

    /**
     * Log an error message
     */
    public static void logError(String message) {
        Log.e(tag, StringDecryptor.decrypt("") + message);
    }

    /**
     * Simply log a message verbatim
     */
    public static void logRaw(String message) { Log.i(tag, message); }

    /**
     * Log a message with a prefix
     */
    public static void logTagged(String message) {
        Log.i(tag, StringDecryptor.decrypt("") + message);
    }

}
