// Plain stand-in for the Tencent X5 web view SDK, which no package registry serves.
package com.tencent.smtt.export.external.interfaces;

/**
 * The page's pending alert or confirm; it hands the answer to android.webkit.JsResult.
 */
public class JsResult {
    private final android.webkit.JsResult result;

    public JsResult(android.webkit.JsResult result) {
        this.result = result;
    }

    public void confirm() {
        result.confirm();
    }

    public void cancel() {
        result.cancel();
    }
}
