/*
 * Sends the library's debug and error messages to Android's log, all under one shared tag.
 */
package com.galvivan.android.libary.nfcscreen.util;

import android.util.Log;

/**
 * The library's log, under one tag.
 */
public class LogUtil {

    private static final String TAG = "nfcscreen";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Writes the message as "what: value", using the value's string form.
     */
    public static void d(String what, Object value) {
        Log.d(TAG, what + ": " + value);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
