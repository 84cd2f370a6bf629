/*
 * Keeps a per-install device id in private shared preferences, which are reached through the
 * application context, and reports the device model.
 */
package com.callalin.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.callalin.core.android.NXPApplicationManager;

import java.util.UUID;

public class NXToyCommonPreferenceController {
    private static final String PREFERENCE_NAME = "NXToyCommonPreference";
    private static final String KEY_UUID = "uuid";
    private static final NXToyCommonPreferenceController instance = new NXToyCommonPreferenceController();

    public static NXToyCommonPreferenceController getInstance() {
        return instance;
    }

    /**
     * This device's id: made on first use and kept.
     */
    public synchronized String getUUID() {
        SharedPreferences preferences = NXPApplicationManager.getInstance().getApplicationContext()
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk later, but the in-memory preferences hold the new id at once,
            // so the next call reads the same id.
            preferences.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }
}
