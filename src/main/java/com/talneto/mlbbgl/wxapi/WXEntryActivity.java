package com.talneto.mlbbgl.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat opens this activity with its answer. An accepted sign-in (SendAuth.Resp, ERR_OK) is
 * handed on to LoginView as the app's own "WECHAT_BROADCAST" with extra "code".
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    static final String LOG_TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YoFiSdkImp.instance().wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        YoFiSdkImp.instance().wxApi.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(LOG_TAG, "onResp type " + resp.getType() + " errCode " + resp.errCode);
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent("WECHAT_BROADCAST");
            intent.putExtra("code", ((SendAuth.Resp) resp).code);
            // LoginView's receiver is not exported: only a broadcast naming this package reaches it.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }
}
