/*
 * Singleton that reads every value from string resources through the context held by
 * NXPApplicationManager, so it works only after NXPApplication.onCreate has handed over the
 * application.
 */
package com.callalin.core.android;

import com.callalin.npaccount.R;

/**
 * Reads the service id and the servers' URLs from the SDK's settings (res/values/nxp_settings.xml).
 */
public class NXPApplicationConfigManager implements NXPApplicationConfigInterface {
    private static final NXPApplicationConfigManager instance = new NXPApplicationConfigManager();

    public static NXPApplicationConfigManager getInstance() {
        return instance;
    }

    @Override
    public String getServiceId() {
        return getString(R.string.nxp_service_id);
    }

    @Override
    public String getServerURL(ServerType serverType) {
        switch (serverType) {
            case Account:
                return getString(R.string.nxp_server_url_account);
            case InSign:
                return getString(R.string.nxp_server_url_insign);
            default:
                // TrustedDevice falls here, as would any type added later to the enum.
                return getString(R.string.nxp_server_url_trusted_device);
        }
    }

    private String getString(int resId) {
        // Throws NullPointerException if no application has been set yet.
        return NXPApplicationManager.getInstance().getApplicationContext().getString(resId);
    }
}
