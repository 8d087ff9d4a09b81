package com.brinefen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.data.GameData;
import com.brinefen.sdk.imp.middle.data.PayInfo;
import com.brinefen.sdk.interfaces.ISDKApi;

/**
 * Static front of the SDK for the game. The first init creates the YoFiSdkImp, and every call is
 * handed on to it unchanged, so init must run before any other call.
 */
public class YoFiSDK {
    static final String LOG_TAG = "YoFiSDK";

    private static ISDKApi sdkApi = null;

    /**
     * initialize's result goes to cb: 0 is reported as onSuccess(""), any other value as
     * onFailed(code). A repeated init reuses the same implementation.
     */
    public static void init(Activity activity, IFlashCallback cb) {
        if (sdkApi == null) {
            sdkApi = new YoFiSdkImp();
        }
        int code = sdkApi.initialize(activity);
        Log.d(LOG_TAG, "initialize: " + code);
        if (code == 0) {
            cb.onSuccess("");
        } else {
            cb.onFailed(code);
        }
    }

    public static void login(Activity activity, OnLoginCallback callback) {
        sdkApi.login(activity, callback);
    }

    public static void logout() {
        sdkApi.logout();
    }

    public static void pay(Context context, PayInfo payInfo, IFlashCallback callback) {
        sdkApi.pay(context, payInfo, callback);
    }

    public static void submitGameData(GameData gameData, int type) {
        sdkApi.submitGameData(gameData, type);
    }

    public static void gameStage(int stage) {
        sdkApi.gameStage(stage);
    }

    public static void getServerState(Activity activity, IFlashCallback callback) {
        sdkApi.getServerState(activity, callback);
    }

    public static String getPhoneNum() {
        return sdkApi.getPhoneNum();
    }

    public static int getAge() {
        return sdkApi.getAge();
    }

    public static Boolean isTourist() {
        return sdkApi.isTourist();
    }

    public static void eventRecord(String event, Bundle params) {
        sdkApi.eventRecord(event, params);
    }

    public static void showUserCenter() {
        sdkApi.showUserCenter();
    }

    public static void showContact(String roleId, String roleName, String serverId) {
        sdkApi.showContact(roleId, roleName, serverId);
    }

    public static void onResume(Activity activity) {
        sdkApi.onResume(activity);
    }

    public static void onPause(Activity activity) {
        sdkApi.onPause(activity);
    }

    public static void execute(Activity activity, Intent intent, IFlashCallback callback) {
        sdkApi.execute(activity, intent, callback);
    }
}
