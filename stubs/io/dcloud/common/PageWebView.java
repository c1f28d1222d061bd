// Stand-in for the uni-app runtime's page WebView. No renderer runs here, so it is given the page's
// content height: it reports it through getContentHeight() and answers "document.body.scrollHeight"
// with it on the main thread, reports the display density as its scale, and takes its place in the
// layout as the renderer would.
package io.dcloud.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class PageWebView extends WebView {
    /** The page path with the runtime's bracketed suffix, e.g. "pages/index/index[1]". */
    private String mPageTitle;
    private final int contentHeight;

    public PageWebView(Context context, String pageTitle, int contentHeight) {
        super(context);
        mPageTitle = pageTitle;
        this.contentHeight = contentHeight;
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Override
    public int getContentHeight() {
        return contentHeight;
    }

    @Override
    public float getScale() {
        return getResources().getDisplayMetrics().density;
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        // Answered with the fixed height rather than run in a page, as Android's WebView would do.
        if ("document.body.scrollHeight".equals(script)) {
            new Handler(Looper.getMainLooper()).post(() -> resultCallback.onReceiveValue(String.valueOf(contentHeight)));
        } else {
            super.evaluateJavascript(script, resultCallback);
        }
    }
}
