/*
 * Codes in NXToyResult.errorCode: 0 for success, -1 when the server couldn't be reached.
 */
package com.callalin.core.requestpostman.constants;

public enum NXToyErrorCode {
    SUCCESS(0),
    SERVER_CONNECTION_FAILED(-1);

    private final int code;

    NXToyErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
