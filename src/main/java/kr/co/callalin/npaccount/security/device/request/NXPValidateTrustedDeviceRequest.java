/*
 * Builds the call to the validate-trusted-device endpoint. Its reply is read into
 * NXPValidateTrustedDeviceResult.
 */
package kr.co.callalin.npaccount.security.device.request;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import com.callalin.core.requestpostman.request.NXToyRequest;

import kr.co.callalin.npaccount.security.device.internal.NXPValidateTrustedDeviceResult;

/**
 * Asks the account server for this device's trusted-device status for the signed-in user.
 */
public class NXPValidateTrustedDeviceRequest extends NXToyRequest {
    private final NXPAuthRequestCredential credential;
    private final String uuid;

    public NXPValidateTrustedDeviceRequest(NXPAuthRequestCredential credential) {
        // Hands the endpoint path and the reply's class to the base request.
        super("/trusteddevice/validate", NXPValidateTrustedDeviceResult.class);
        this.credential = credential;
        // The device UUID is read once, at construction. A request built before the UUID changes
        // therefore carries the older value.
        this.uuid = NXToyCommonPreferenceController.getInstance().getUUID();
    }
}
