/*
 * Keeps scheduled local pushes as JSON in one private SharedPreferences file and the receive class
 * name in a second one. save and get convert through NXJsonUtil, while remove and loadIds touch
 * only keys. Because the data file holds nothing but pushes, every key loadIds returns is a push
 * id.
 */
package kr.co.callalin.mdev.android.push.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.callalin.core.util.NXJsonUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the scheduled local pushes, each under the string form of its notificationID, and the
 * receive class's name in SharedPreferences.
 */
public final class GNPersistent {
    private static final String DATA_PREFERENCES = "GNPersistent.data";
    private static final String SETTINGS_PREFERENCES = "GNPersistent.settings";
    private static final String KEY_RECEIVE_CLASS_NAME = "receiveClassName";

    private GNPersistent() {
    }

    public static NPNotificationData get(Context context, String id) {
        String json = data(context).getString(id, null);
        // Gives null when nothing is stored under id.
        return json == null ? null : NXJsonUtil.fromJsonString(json, NPNotificationData.class);
    }

    public static void save(Context context, NPNotificationData data) {
        // The key is String.valueOf(notificationID), so 42 is stored as "42", and get and remove
        // need that same decimal string. Saving an id that is already stored replaces its entry.
        // apply writes to disk in the background.
        data(context).edit().putString(String.valueOf(data.notificationID), NXJsonUtil.toJsonString(data)).apply();
    }

    public static void remove(Context context, String id) {
        data(context).edit().remove(id).apply();
    }

    public static Set<String> loadIds(Context context) {
        // Returns a copy of the keys, so a caller may remove entries while it iterates, as the
        // cancel-all command does.
        return new HashSet<>(data(context).getAll().keySet());
    }

    public static void saveReceiveClassName(Context context, String className) {
        settings(context).edit().putString(KEY_RECEIVE_CLASS_NAME, className).apply();
    }

    /**
     * Empty when no class was registered.
     */
    public static String loadReceiveClassName(Context context) {
        return settings(context).getString(KEY_RECEIVE_CLASS_NAME, "");
    }

    private static SharedPreferences data(Context context) {
        return context.getSharedPreferences(DATA_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
    }
}
