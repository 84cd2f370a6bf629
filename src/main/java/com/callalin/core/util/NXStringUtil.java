/*
 * Null and blank checks, null-to-empty conversion and parsing of URL query strings.
 */
package com.callalin.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class NXStringUtil {
    private NXStringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrBlank(String value) {
        // "  " counts as blank but not as empty.
        return value == null || value.trim().isEmpty();
    }

    public static String getOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Splits a query string such as "key=a%20b&x=1" into its decoded keys and values. A key
     * without "=" gets an empty value.
     */
    public static Map<String, Object> parseQueryString(String queryString) {
        Map<String, Object> result = new HashMap<>();
        if (isNullOrEmpty(queryString)) {
            return result;
        }

        // split drops trailing empty pieces, and the check below skips empty ones in the middle,
        // as in "a=1&&b=2".
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first "=" separates, so "a=b=c" gives key "a" and value "b=c".
            int separator = pair.indexOf('=');
            String key = separator < 0 ? pair : pair.substring(0, separator);
            String value = separator < 0 ? "" : pair.substring(separator + 1);
            try {
                // The decoder also turns "+" into a space; for a repeated key, the last value
                // wins.
                result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this is not expected to throw.
                throw new IllegalStateException(e);
            }
        }
        return result;
    }
}
