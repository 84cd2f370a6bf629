package com.callalin.nexonanalyticssdk.util;

import java.util.Locale;

public final class NxStringUtils {
    private NxStringUtils() {
    }

    /**
     * String.format in the US locale, so numbers in SQL are written with ASCII digits.
     */
    public static String formatWithUSLocale(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
