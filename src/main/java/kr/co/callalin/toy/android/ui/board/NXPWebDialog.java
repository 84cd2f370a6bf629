package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;

import kr.co.callalin.mdev.android.web.NXPWebInfo;

/**
 * A dialog holding a WebView that loads the web info's URL. A URL that starts with one of the web
 * info's schemes runs that scheme's action instead of loading. Every way of closing the dialog
 * ends in the close listener.
 */
public class NXPWebDialog extends Dialog {
    public interface CloseListener {
        void onClose(NXToyResult result);
    }

    private final NXPWebInfo webInfo;
    private final WebView webView;
    private CloseListener closeListener;

    public static NXPWebDialog newInstance(Activity activity, NXPWebInfo webInfo) {
        return new NXPWebDialog(activity, webInfo);
    }

    private NXPWebDialog(Activity activity, NXPWebInfo webInfo) {
        super(activity);
        this.webInfo = webInfo;
        if (!webInfo.hasTitleBar()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return webInfo.runSchemeAction(url);
            }
        });
        setContentView(webView);
        setOnDismissListener(dialog -> {
            if (closeListener != null) {
                closeListener.onClose(new NXToyResult());
            }
        });
    }

    /**
     * The back key no longer closes the dialog.
     */
    public void hideBackButton() {
        setCancelable(false);
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void showDialog(Activity activity, String tag) {
        if (activity.isFinishing()) {
            ToyLog.e(tag + " not shown: the activity is finishing.");
            return;
        }
        webView.loadUrl(webInfo.getUrl());
        show();
    }
}
