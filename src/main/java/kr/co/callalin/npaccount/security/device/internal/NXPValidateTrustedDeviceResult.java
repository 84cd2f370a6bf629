/*
 * Holds the server's numeric device status. It is initialised, so result is never null before the
 * reply fills it.
 */
package kr.co.callalin.npaccount.security.device.internal;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * The account server's answer to NXPValidateTrustedDeviceRequest.
 */
public class NXPValidateTrustedDeviceResult extends NXToyResult {
    public static class ResultSet {
        public int status;
    }

    public ResultSet result = new ResultSet();
}
