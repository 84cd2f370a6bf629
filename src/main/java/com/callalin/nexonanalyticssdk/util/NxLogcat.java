/*
 * Writes the analytics SDK's messages to android.util.Log under one tag.
 */
package com.callalin.nexonanalyticssdk.util;

import android.util.Log;

public final class NxLogcat {
    private static final String TAG = "NxLogcat";

    private NxLogcat() {
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
