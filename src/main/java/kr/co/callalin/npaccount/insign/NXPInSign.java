package kr.co.callalin.npaccount.insign;

import android.net.Uri;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;

public final class NXPInSign {
    private NXPInSign() {
    }

    /**
     * The InSign server's URL that signs the web page in with the token, then opens the target URL.
     */
    public static String createInSignSSOUrlString(String token, String url) {
        String inSignURL = NXPApplicationConfigManager.getInstance()
                .getServerURL(NXPApplicationConfigInterface.ServerType.InSign);
        return Uri.parse(inSignURL).buildUpon()
                .appendQueryParameter("token", token)
                .appendQueryParameter("url", url)
                .build().toString();
    }
}
