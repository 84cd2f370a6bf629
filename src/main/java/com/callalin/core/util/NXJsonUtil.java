/*
 * Converts objects to and from JSON with one shared Gson, which skips transient fields such as a
 * request's path.
 */
package com.callalin.core.util;

import com.google.gson.Gson;

public final class NXJsonUtil {
    private static final Gson GSON = new Gson();

    private NXJsonUtil() {
    }

    public static String toJsonString(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
