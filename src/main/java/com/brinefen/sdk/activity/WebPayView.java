package com.brinefen.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * H5 pay: shows the server's pay page of the order (APP_ORDER_ID) in a web view. The page tells
 * the outcome through the "yofiPay" bridge; when the screen closes the pay callback hears it,
 * unpaid unless the page reported payment.
 */
public class WebPayView extends Activity {
    private WebView webView;
    private boolean paid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String orderId = getIntent().getStringExtra("APP_ORDER_ID");

        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(this, "yofiPay");
        String host = YoFiSdkImp.instance().getIsDebug() ? "https://test.api.example" : "https://api.example";
        webView.loadUrl(host + "/sdk/pay/h5?orderId=" + orderId);
    }

    @android.webkit.JavascriptInterface
    public void paid() {
        paid = true;
        finishPay();
    }

    @android.webkit.JavascriptInterface
    public void close() {
        finishPay();
    }

    private void finishPay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        IFlashCallback payCallback = YoFiSdkImp.instance().getPayCallback();
        if (payCallback != null) {
            if (paid) {
                payCallback.onSuccess("");
            } else {
                payCallback.onFailed(1);
            }
        }
        super.onDestroy();
    }
}
