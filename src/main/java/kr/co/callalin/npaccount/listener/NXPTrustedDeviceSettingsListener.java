/*
 * Callback that gets the result when the trusted-device settings flow ends.
 */
package kr.co.callalin.npaccount.listener;

import kr.co.callalin.npaccount.security.device.result.NXPTrustedDeviceSettingsResult;

public interface NXPTrustedDeviceSettingsListener {
    void onResult(NXPTrustedDeviceSettingsResult result);
}
