/*
 * Singleton that wraps causes in NxDatabaseException and logs an exception's full stack trace at
 * error level through NxLogcat.
 */
package com.callalin.nexonanalyticssdk.exception;

import android.util.Log;

import com.callalin.nexonanalyticssdk.util.NxLogcat;

public class NxExceptionManager {
    private static final NxExceptionManager instance = new NxExceptionManager();

    public static NxExceptionManager getInstance() {
        return instance;
    }

    public NxDatabaseException createNxDatabaseException(Exception cause) {
        return new NxDatabaseException(cause);
    }

    public void writeException(Exception exception) {
        NxLogcat.e("Exception : " + Log.getStackTraceString(exception));
    }
}
