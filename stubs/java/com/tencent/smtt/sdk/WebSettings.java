// Plain stand-in for the Tencent X5 web view SDK, which no package registry serves.
package com.tencent.smtt.sdk;

/**
 * The X5 web view's settings, kept by the android.webkit.WebSettings underneath.
 */
public class WebSettings {
    public static final int LOAD_DEFAULT = android.webkit.WebSettings.LOAD_DEFAULT;

    private final android.webkit.WebSettings settings;

    WebSettings(android.webkit.WebSettings settings) {
        this.settings = settings;
    }

    public void setMediaPlaybackRequiresUserGesture(boolean value) {
        settings.setMediaPlaybackRequiresUserGesture(value);
    }

    public void setJavaScriptEnabled(boolean value) {
        settings.setJavaScriptEnabled(value);
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean value) {
        settings.setJavaScriptCanOpenWindowsAutomatically(value);
    }

    public void setAllowFileAccess(boolean value) {
        settings.setAllowFileAccess(value);
    }

    public void setSupportZoom(boolean value) {
        settings.setSupportZoom(value);
    }

    public void setBuiltInZoomControls(boolean value) {
        settings.setBuiltInZoomControls(value);
    }

    public void setUseWideViewPort(boolean value) {
        settings.setUseWideViewPort(value);
    }

    public void setSupportMultipleWindows(boolean value) {
        settings.setSupportMultipleWindows(value);
    }

    public void setDomStorageEnabled(boolean value) {
        settings.setDomStorageEnabled(value);
    }

    public void setGeolocationEnabled(boolean value) {
        settings.setGeolocationEnabled(value);
    }

    public void setCacheMode(int mode) {
        settings.setCacheMode(mode);
    }

    public void setGeolocationDatabasePath(String path) {
        settings.setGeolocationDatabasePath(path);
    }

    // Android's web view has no application cache any more (gone from the API in 33): nothing to set.
    public void setAppCacheEnabled(boolean value) {
    }

    // As above: no application cache, so no path for it.
    public void setAppCachePath(String path) {
    }
}
