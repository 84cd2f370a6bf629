package com.callalin.core.util;

import android.content.Context;

public final class NXApplicationUtil {
    private NXApplicationUtil() {
    }

    /**
     * The application's label, as the launcher shows it.
     */
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
