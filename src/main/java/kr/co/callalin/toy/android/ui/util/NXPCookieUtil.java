package kr.co.callalin.toy.android.ui.util;

import android.webkit.CookieManager;

public final class NXPCookieUtil {
    private NXPCookieUtil() {
    }

    /**
     * Removes the web views' session cookies, then runs the callback.
     */
    public static void removeSessionCookies(Runnable callback) {
        CookieManager.getInstance().removeSessionCookies(removed -> callback.run());
    }
}
