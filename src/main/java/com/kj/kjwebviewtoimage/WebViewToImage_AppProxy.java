/*
 * Calls WebView.enableSlowWholeDocumentDraw when the app process or a sub-process starts, so
 * drawing a WebView renders its whole document, not only the visible part.
 */
package com.kj.kjwebviewtoimage;

import android.app.Application;
import android.webkit.WebView;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class WebViewToImage_AppProxy implements UniAppHookProxy {
    @Override
    public void onSubProcessCreate(Application application) {
        WebView.enableSlowWholeDocumentDraw();
    }

    @Override
    public void onCreate(Application application) {
        WebView.enableSlowWholeDocumentDraw();
    }
}
