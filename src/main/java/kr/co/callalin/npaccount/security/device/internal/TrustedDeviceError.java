/*
 * Trusted-device errors, each pairing a numeric code with a string resource. The text is read
 * through any NXPStringResourceReader, such as NXToyLocaleManager, so the message follows the
 * app's current locale.
 */
package kr.co.callalin.npaccount.security.device.internal;

import com.callalin.core.locale.NXPStringResourceReader;
import com.callalin.npaccount.R;

public enum TrustedDeviceError {
    NEED_TO_LOGIN(4001, R.string.nxp_trusted_device_need_to_login),
    GUEST_UNSUPPORTED(4002, R.string.nxp_trusted_device_guest_unsupported),
    CAN_NOT_REGISTER_ANYMORE(4003, R.string.nxp_trusted_device_can_not_register_anymore),
    INTERNAL_ERROR(4999, R.string.nxp_trusted_device_internal_error);

    public final int code;
    private final int messageResId;

    TrustedDeviceError(int code, int messageResId) {
        this.code = code;
        this.messageResId = messageResId;
    }

    /**
     * The reader must be able to resolve resources.
     */
    public String getMessage(NXPStringResourceReader reader) {
        return reader.getString(messageResId);
    }
}
