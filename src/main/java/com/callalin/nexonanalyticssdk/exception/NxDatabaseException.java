/*
 * Wraps the cause of a failed log-database operation.
 */
package com.callalin.nexonanalyticssdk.exception;

public class NxDatabaseException extends Exception {
    public NxDatabaseException(Throwable cause) {
        super(cause);
    }
}
