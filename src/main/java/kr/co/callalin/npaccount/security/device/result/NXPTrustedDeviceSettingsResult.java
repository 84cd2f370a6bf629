package kr.co.callalin.npaccount.security.device.result;

/**
 * What the settings flow ends with: its error, if any, and the device's status.
 */
public class NXPTrustedDeviceSettingsResult extends NXPTrustedDeviceStatusResult {
    public NXPTrustedDeviceSettingsResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail);
    }
}
