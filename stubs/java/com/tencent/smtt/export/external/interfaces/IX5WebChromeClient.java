// Plain stand-in for the Tencent X5 web view SDK, which no package registry serves.
package com.tencent.smtt.export.external.interfaces;

public interface IX5WebChromeClient {
    interface CustomViewCallback {
        void onCustomViewHidden();
    }
}
