/*
 * Maps numeric device statuses to public values that reuse TrustedDeviceStatusType's numbers, so
 * an internal status converts through its int.
 */
package kr.co.callalin.npaccount.security.device.result.model;

import kr.co.callalin.npaccount.security.device.internal.TrustedDeviceStatusType;

/**
 * The status that the game sees: UNKNOWN, or one for each TrustedDeviceStatusType by its value.
 */
public enum NXPTrustedDeviceStatus {
    UNKNOWN(-1),
    NOT_REGISTERED_DEVICE(TrustedDeviceStatusType.NOT_REGISTERED_DEVICE.value),
    REGISTERED(TrustedDeviceStatusType.REGISTERED.value),
    CAN_NOT_REGISTER_ANYMORE(TrustedDeviceStatusType.CAN_NOT_REGISTER_ANYMORE.value);

    public final int value;

    NXPTrustedDeviceStatus(int value) {
        this.value = value;
    }

    /**
     * Unlike TrustedDeviceStatusType.valueOf, an unknown number gives UNKNOWN, never null. For
     * example, 1 gives REGISTERED, 5 gives UNKNOWN, and -1 also gives UNKNOWN.
     */
    public static NXPTrustedDeviceStatus valueOf(int value) {
        for (NXPTrustedDeviceStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
