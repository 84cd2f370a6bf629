package kr.co.callalin.npaccount.security.device.internal;

/**
 * The status codes that the account server answers for a device.
 */
public enum TrustedDeviceStatusType {
    NOT_REGISTERED_DEVICE(0),
    REGISTERED(1),
    CAN_NOT_REGISTER_ANYMORE(2);

    public final int value;

    TrustedDeviceStatusType(int value) {
        this.value = value;
    }

    /**
     * Null for a value that the SDK doesn't know.
     */
    public static TrustedDeviceStatusType valueOf(int value) {
        for (TrustedDeviceStatusType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
