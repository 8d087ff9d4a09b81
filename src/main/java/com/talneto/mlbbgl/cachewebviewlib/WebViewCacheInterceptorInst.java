/*
 * Keeps one lazily created instance for the whole process, which owns the WebViewCacheInterceptor
 * that init builds from a Builder. Asset loading, URL loading, request interception, cache path
 * lookup and cache clearing are all forwarded to that interceptor.
 */
package com.talneto.mlbbgl.cachewebviewlib;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

/**
 * The process-wide interceptor: init builds it from a Builder, and every other call is handed to it.
 */
public class WebViewCacheInterceptorInst {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile WebViewCacheInterceptorInst instance;

    /**
     * Null until init gets a non-null builder, and every forwarding method below needs it set. A
     * later init replaces it, while a null builder keeps the current one.
     */
    private volatile WebViewCacheInterceptor mInterceptor;

    private WebViewCacheInterceptorInst() {
    }

    public static WebViewCacheInterceptorInst getInstance() {
        if (instance == null) {
            synchronized (WebViewCacheInterceptorInst.class) {
                if (instance == null) {
                    instance = new WebViewCacheInterceptorInst();
                }
            }
        }
        return instance;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        if (builder != null) {
            mInterceptor = new WebViewCacheInterceptor(builder);
        }
    }

    public void initAssetsData() {
        mInterceptor.initAssetsData();
    }

    public void loadUrl(WebView webView, String url) {
        mInterceptor.loadUrl(webView, url);
    }

    public WebResourceResponse interceptRequest(String url) {
        return mInterceptor.interceptRequest(url);
    }

    public File getCachePath() {
        return mInterceptor.getCachePath();
    }

    public void clearCache() {
        mInterceptor.clearCache();
    }
}
