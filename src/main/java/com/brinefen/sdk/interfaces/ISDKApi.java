/*
 * Declares the contract an SDK implementation offers the game: lifecycle hooks (initialize,
 * destory, onPause, onResume), getters for app credentials, device and account details, and
 * actions such as login, pay, event and game-data reporting, phone binding and server checks. Many
 * actions report back asynchronously through an IFlashCallback, while the first login overload
 * uses an OnLoginCallback. The abstract modifiers change nothing, because every method declared in
 * an interface is already implicitly public and abstract.
 */
package com.brinefen.sdk.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.OnLoginCallback;
import com.brinefen.sdk.imp.middle.data.GameData;
import com.brinefen.sdk.imp.middle.data.PayInfo;

public interface ISDKApi {

    abstract int initialize(Activity activity);

    abstract void destory(Context context);

    abstract String getSDKName();

    abstract String getVersion();

    abstract String getAppId();

    abstract String getAppKey();

    abstract String getAppPrivateKey();

    abstract String getModel();

    abstract String getOS();

    abstract String getImei();

    abstract int getAppChannel();

    abstract String getPhoneNum();

    abstract int getAge();

    /**
     * Returns the boxed Boolean rather than boolean, so an implementation may return null, and a
     * caller that unboxes that null into a boolean gets a NullPointerException.
     */
    abstract Boolean isTourist();

    abstract String getWechatAppId();

    /**
     * This login overload takes the hosting Activity and reports through OnLoginCallback. The
     * login(String, String, IFlashCallback) overload further down takes a user and pass directly.
     */
    abstract void login(Activity activity, OnLoginCallback loginCallback);

    abstract void logout();

    abstract void showUserCenter();

    abstract void pay(Context context, PayInfo payInfo, IFlashCallback callback);

    abstract void active(String userId, String gameId, IFlashCallback callback);

    abstract void error(Context context, String errorMsg, IFlashCallback callback);

    /**
     * Two overloads: an event name alone, or a name with a Bundle of extras. Implementations must
     * provide both.
     */
    abstract void eventRecord(String event);

    abstract void eventRecord(String event, Bundle params);

    abstract void gameStage(int stage);

    abstract void createRole(String userId, String gameId, IFlashCallback callback);

    abstract void level(String userId, String gameId, String level, IFlashCallback callback);

    /**
     * This overload takes userId, gameId and a callback, unlike the no-argument logout(). Both must
     * be implemented.
     */
    abstract void logout(String userId, String gameId, IFlashCallback callback);

    abstract void submitGameData(GameData gameData, int type);

    abstract void loading(IFlashCallback callback);

    abstract void bindPhone(Activity activity, Intent intent, IFlashCallback callback);

    abstract void submitName(Activity activity, Intent intent, IFlashCallback callback);

    abstract void getServerState(Activity activity, IFlashCallback callback);

    abstract void onPause(Activity activity);

    abstract void onResume(Activity activity);

    abstract void openCommunity(Activity activity, Intent intent);

    abstract void checkFcm(Activity activity, Intent intent, IFlashCallback callback);

    abstract void login(String user, String pass, IFlashCallback callback);

    abstract void execute(Activity activity, Intent intent, IFlashCallback callback);

    abstract void checkRight(Activity activity);

    abstract void showContact(String roleId, String roleName, String serverId);
}
