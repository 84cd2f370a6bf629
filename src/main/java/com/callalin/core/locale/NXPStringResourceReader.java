/*
 * Looks up a string by its resource id.
 */
package com.callalin.core.locale;

public interface NXPStringResourceReader {
    String getString(int resId);
}
