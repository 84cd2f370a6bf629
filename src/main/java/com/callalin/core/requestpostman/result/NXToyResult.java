/*
 * Base of the server's answers, filled by Gson; the no-argument constructor gives success with
 * empty texts, which fields missing from the JSON keep.
 */
package com.callalin.core.requestpostman.result;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;

public class NXToyResult {
    public int errorCode;
    public String errorText;
    public String errorDetail;

    public NXToyResult() {
        this(NXToyErrorCode.SUCCESS.getCode(), "", "");
    }

    public NXToyResult(int errorCode, String errorText, String errorDetail) {
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.errorDetail = errorDetail;
    }
}
