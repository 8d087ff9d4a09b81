// Plain stand-in for the QQ sign-in SDK, which no package registry serves. It asks the QQ app
// for a sign-in through an Intent and hands QQ's answer (an "access_token" extra) to the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    static final String ACTION_SIGN_IN = QQ_PACKAGE + ".action.SIGN_IN";
    // The request code of QQ's sign-in screen; apart from the SDK screens' codes (0..20, 1201).
    static final int REQUEST_LOGIN = 7070;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // The stand-in keeps no session: every sign-in goes through QQ.
    public boolean isSessionValid() {
        return false;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtra("client_id", appId);
        intent.putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("access_token") == null) {
            listener.onCancel();
            return true;
        }
        try {
            JSONObject response = new JSONObject();
            response.put("access_token", data.getStringExtra("access_token"));
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
        }
        return true;
    }
}
