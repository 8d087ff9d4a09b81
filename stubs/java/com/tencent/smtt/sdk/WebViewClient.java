// Plain stand-in for the Tencent X5 web view SDK, which no package registry serves.
package com.tencent.smtt.sdk;

import android.view.KeyEvent;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

/**
 * What the app overrides to watch and steer the X5 web view's loads; WebView hands it
 * android.webkit.WebViewClient's calls.
 */
public class WebViewClient {
    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return false;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;
    }
}
