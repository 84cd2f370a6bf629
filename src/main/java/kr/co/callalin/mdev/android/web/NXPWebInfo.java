package kr.co.callalin.mdev.android.web;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a web dialog shows: the URL, whether it has a title bar, and the actions run instead of
 * loading a URL that starts with one of the schemes.
 */
public class NXPWebInfo {
    public interface SchemeAction {
        void onAction(String loadedUrl, String queryString);
    }

    private final String url;
    private boolean titleBar = true;
    private final Map<String, SchemeAction> schemeActions = new LinkedHashMap<>();

    public NXPWebInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasTitleBar() {
        return titleBar;
    }

    public void setTitleBar(boolean titleBar) {
        this.titleBar = titleBar;
    }

    public void addSchemeAction(String scheme, SchemeAction action) {
        schemeActions.put(scheme, action);
    }

    /**
     * Runs the action of the first scheme that the URL starts with, handing it the URL's query
     * string, and tells whether one ran.
     */
    public boolean runSchemeAction(String loadedUrl) {
        for (Map.Entry<String, SchemeAction> entry : schemeActions.entrySet()) {
            if (loadedUrl.startsWith(entry.getKey())) {
                entry.getValue().onAction(loadedUrl, Uri.parse(loadedUrl).getEncodedQuery());
                return true;
            }
        }
        return false;
    }
}
