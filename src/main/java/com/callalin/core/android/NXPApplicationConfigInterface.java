/*
 * Names the servers the SDK uses and supplies the service id and each server's URL.
 */
package com.callalin.core.android;

public interface NXPApplicationConfigInterface {
    enum ServerType {
        Account,
        InSign,
        TrustedDevice
    }

    String getServiceId();

    String getServerURL(ServerType serverType);
}
