/*
 * Result handed to status listeners: the error fields of NXToyResult plus a result set whose
 * status stays null unless it is assigned.
 */
package kr.co.callalin.npaccount.security.device.result;

import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.npaccount.security.device.result.model.NXPTrustedDeviceStatus;

public class NXPTrustedDeviceStatusResult extends NXToyResult {
    public static class ResultSet {
        public NXPTrustedDeviceStatus status;
    }

    public final ResultSet result = new ResultSet();

    public NXPTrustedDeviceStatusResult() {
    }

    public NXPTrustedDeviceStatusResult(int errorCode, String errorText) {
        // The two-argument form sets the error detail to an empty string.
        this(errorCode, errorText, "");
    }

    public NXPTrustedDeviceStatusResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail);
    }
}
