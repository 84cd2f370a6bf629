package com.callalin.core.toylog;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag. dd is the detailed debug level.
 */
public final class ToyLog {
    private static final String TAG = "ToyLog";

    private ToyLog() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void dd(String message) {
        Log.v(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
