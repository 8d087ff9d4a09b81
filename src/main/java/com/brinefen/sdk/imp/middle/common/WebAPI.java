/*
 * Builds and sends the SDK's signed JSON requests to its backend: registration, SMS codes, login
 * and token login, logout, identity checks, password and phone changes, order creation, role and
 * stage reports, config lookups and customer-service messages. Every method but alipay fills a
 * fresh JSONObject with its arguments and a millisecond timestamp, then adds a sign that
 * CommonUtils computes from the object as filled so far. The object then goes to RPC.post, and any
 * reply goes to the caller's callback. The endpoint is one of two fixed addresses, chosen on each
 * call by YoFiSdkImp's debug flag, so that flag must be set before requests are built. The class
 * holds no state, and any exception while building or posting is logged and returned as a null
 * task.
 */
package com.brinefen.sdk.imp.middle.common;

import android.util.Log;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.data.GameData;
import com.brinefen.sdk.imp.middle.data.PayInfo;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.web.RPC;
import com.brinefen.sdk.web.RPC.Callback;
import com.brinefen.sdk.web.RPC.RPCTask;

import org.json.JSONObject;

public class WebAPI {
    /**
     * Tag under which every caught exception message in this class is logged.
     */
    private final static String LOG_TAG = "WebAPI";

    /**
     * Registers an account from phone, password and SMS code and returns the task for that
     * request; the server reply reaches callback through RPC. Two device identifiers are sent:
     * deviceId from the caller, and realDeviceId read from CommonUtils at call time.
     */
    public static RPCTask register(final String phone, final String password, final String smsCode, final String deviceId, final int appChannel, final String version, final String packageName, Callback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("phone", phone);
            params.put("password", password);
            params.put("smsCode", smsCode);
            params.put("timestamp", System.currentTimeMillis());
            params.put("deviceId", deviceId);
            params.put("channelId", appChannel);
            params.put("packageName", packageName);
            params.put("version", version);
            // realDeviceId must be put before sign so that getSign receives it as part of params.
            params.put("realDeviceId", CommonUtils.instance().getIMEI());
            // Sign is computed from params as filled up to this point, so it must stay the last
            // put; a field added after this line would not be in the object getSign saw.
            params.put("sign", CommonUtils.instance().getSign(params));
            // The debug flag is read on each call, so switching it takes effect on the next
            // request; both branches send the same params and callback and differ only in host.
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/player/register", params, false, callback):RPC.post("https://api.example/sdk/api/v1/player/register", params, false, callback);
        } catch (Exception e) {
            // A JSONException from put, or any exception from getSign, getIMEI or RPC.post, lands
            // here; the method returns null and never invokes callback itself, so callers must
            // handle a null task.
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Asks the server to send an SMS code to phone; type is passed through unchanged and its
     * values are chosen by callers.
     */
    public static RPCTask getVerifyCode(final String phone,
                                        final int type,
                                        final Integer appChannel,
                                        final String version,
                                        final String packageName,
                                        Callback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("phone", phone);
            params.put("type", type);
            // appChannel is a boxed Integer, and Android's JSONObject.put removes the key for a
            // null value, so a null channel means channelId is neither sent nor signed.
            params.put("channelId", appChannel);
            // Platform marker taken from the Constants enum; several requests below send the same
            // value under the same key.
            params.put("system", Constants.SYSTEM_TYPE.ANDROID.getValue());
            params.put("version", version);
            params.put("packageName", packageName);
            params.put("timestamp", System.currentTimeMillis());
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/sms/send", params, false, callback):RPC.post("https://api.example/sdk/api/v1/sms/send", params, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Single entry point for several login kinds: fields a given loginType doesn't use can be
     * passed as null, and JSONObject.put then drops those keys, so they are absent from both the
     * request and the sign.
     */
    public static RPCTask login(final int loginType, final String loginName, final String password, final String accessToken,
                                final String code, final String deviceId,
                                final String uid, final int channelId, final String packageName, final String version, Callback callback) {
        try {
            // Timestamp is read once into a local and then written into params.
            long timestamp = System.currentTimeMillis();
            JSONObject params = new JSONObject();
            params.put("loginType", loginType);
            params.put("timestamp", timestamp);
            params.put("accessToken", accessToken);
            params.put("code", code);
            params.put("deviceId", deviceId);
            params.put("loginName", loginName);
            params.put("password", password);
            params.put("uid", uid);
            params.put("channelId", channelId);
            params.put("version", version);
            // realDeviceId comes from CommonUtils, not from the caller, and sits beside the
            // caller-supplied deviceId.
            params.put("realDeviceId", CommonUtils.instance().getIMEI());
            params.put("packageName", packageName);
            CommonUtils.instance().getIMEI();
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/player/login", params, false, callback):RPC.post("https://api.example/sdk/api/v1/player/login", params, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Logs in again with an existing accessToken instead of credentials; sdkVersion is sent under
     * the key version, matching the key the other methods use.
     */
    public static RPCTask tokenLogin(
            final int channelId,
            final String accessToken,
            final int loginType,
            final String sdkVersion,
            final String deviceId,
            final String packageName,
            Callback callback) {
        try {
            long timestamp = System.currentTimeMillis();
            JSONObject params = new JSONObject();
            params.put("channelId", channelId);
            params.put("loginType", loginType);
            params.put("timestamp", timestamp);
            params.put("accessToken", accessToken);
            params.put("version", sdkVersion);
            // tokenLogin sends the platform marker, while login above does not.
            params.put("system", Constants.SYSTEM_TYPE.ANDROID.getValue());
            params.put("deviceId", deviceId);
            params.put("realDeviceId", CommonUtils.instance().getIMEI());
            params.put("packageName", packageName);
            CommonUtils.instance().getIMEI();
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/player/tokenLogin", params, false, callback):RPC.post("https://api.example/sdk/api/v1/player/tokenLogin", params, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Smallest signed request here: only the token and timestamp go into the sign.
     */
    public static RPCTask logout(final String accessToken, Callback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("accessToken", accessToken);
            params.put("timestamp", System.currentTimeMillis());
            params.put("sign", CommonUtils.instance().getSign(params));

            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/playerCenter/loginOut", params, false, callback):RPC.post("https://api.example/sdk/api/v1/playerCenter/loginOut", params, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Submits a name and ID-card number for the account identified by accessToken; no device or
     * channel fields are sent.
     */
    public static RPCTask identify(final String name, final String idCard, final String accessToken, Callback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("name", name);
            params.put("idCard", idCard);
            params.put("accessToken", accessToken);
            params.put("timestamp", System.currentTimeMillis());
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/playerCenter/verification/idCard", params, false, callback):RPC.post("https://api.example/sdk/api/v1/playerCenter/verification/idCard", params, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            return null;
        }
    }


    /**
     * Same field set as register, posted to the password-retrieval endpoint; the account is
     * identified by phone and SMS code rather than by an access token.
     */
    public static RPCTask changePassword(final String phone, final String password, final String smsCode, final String deviceId, final int appChannel, final String version, final String packageName, Callback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("phone", phone);
            params.put("password", password);
            params.put("smsCode", smsCode);
            params.put("deviceId", deviceId);
            params.put("channelId", appChannel);
            params.put("version", version);
            params.put("packageName", packageName);
            // realDeviceId is put ahead of timestamp and sign, so both are in the object getSign
            // receives.
            params.put("realDeviceId", CommonUtils.instance().getIMEI());
            params.put("timestamp", System.currentTimeMillis());
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/player/retrievePass", params, false, callback):RPC.post("https://api.example/sdk/api/v1/player/retrievePass", params, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Changes the password of a logged-in account; old_password and new_password are sent under
     * the camel-case keys oldPassword and newPassword.
     */
    public static RPCTask modifyPassword(final String accessToken, final String old_password, final String new_password, Callback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("accessToken", accessToken);
            params.put("oldPassword", old_password);
            params.put("newPassword", new_password);
            params.put("timestamp", System.currentTimeMillis());
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/playerCenter/updatePass", params, false, callback):RPC.post("https://api.example/sdk/api/v1/playerCenter/updatePass", params, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            return null;
        }
    }


    /**
     * Binds or changes the phone of the account behind accessToken, verified by smsCode.
     */
    public static RPCTask bindPhone(String accessToken, String phone, String password, String smsCode, String deviceId, Callback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("accessToken", accessToken);
            params.put("phone", phone);
            // An empty password leaves the key out entirely, so the server sees no password field
            // and the sign is computed without it; a non-empty one is sent as given.
            if (password.length() > 0) {
                params.put("password", password);
            }
            params.put("smsCode", smsCode);
            params.put("deviceId", deviceId);
            params.put("timestamp", System.currentTimeMillis());
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/playerCenter/updatePhone", params, false, callback):RPC.post("https://api.example/sdk/api/v1/playerCenter/updatePhone", params, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            return null;
        }
    }


    /**
     * Creates a payment order and maps PayInfo getters to server key names; for example
     * getProductId goes out as goodsId, getProductName as goodsName and getRoleLevel as level.
     */
    public static RPCTask createOrder(String accessToken, PayInfo payParams, String deviceId, String packageName, int channelId, String version, Callback callback){
        try {
            long timestamp = System.currentTimeMillis();

            JSONObject params = new JSONObject();
            params.put("accessToken", accessToken);
            // amount is put with whatever type getAmount returns; JSONObject.put throws for a NaN
            // or infinite double, which would end in the catch below and return null.
            params.put("amount", payParams.getAmount());
            params.put("timestamp", timestamp);
            params.put("cpOrderId", payParams.getCpOrderId());
            params.put("deviceId", deviceId);
            params.put("extraParam", payParams.getExtraParam());
            params.put("goodsId", payParams.getProductId());
            params.put("goodsName", payParams.getProductName());
            params.put("roleId", payParams.getRoleId());
            params.put("roleName", payParams.getRoleName());
            params.put("level", payParams.getRoleLevel());
            params.put("packageName", packageName);
            params.put("serverId", payParams.getServerId());
            params.put("serverName", payParams.getServerName());
            params.put("channelId", channelId);
            params.put("version", version);
            // Platform marker, as in the login and config requests.
            params.put("system", Constants.SYSTEM_TYPE.ANDROID.getValue());
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/pay/createOrder", params, false, callback):RPC.post("https://api.example/sdk/api/v1/pay/createOrder", params, false, callback);
        }catch (Exception ex){
            ex.printStackTrace();
            Log.d(LOG_TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Reports a newly created role from GameData; unlike roleLevel and roleLogin it sends no
     * deviceId.
     */
    public static RPCTask createRole(String accessToken, GameData data, int channelId){
        try {
            JSONObject params = new JSONObject();
            params.put("accessToken", accessToken);
            params.put("roleCreateTime", data.getRoleCreateTime());
            params.put("roleId", data.getRoleId());
            params.put("roleName", data.getRoleName());
            params.put("serverId", data.getServerId());
            params.put("serverName", data.getServerName());
            // getBattlePoint is sent under the key score, here and in the two role reports below.
            params.put("score", data.getBattlePoint());
            params.put("roleLevel", data.getRoleLevel());
            params.put("vipLevel", data.getVipLevel());
            params.put("channelId", channelId);
            params.put("timestamp", System.currentTimeMillis());
            params.put("sign", CommonUtils.instance().getSign(params));
            // A null callback is passed, so no reply is delivered to a caller; the returned task
            // is the only handle on this report.
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/report/createRole", params, false, null):RPC.post("https://api.example/sdk/api/v1/report/createRole", params, false, null);

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(LOG_TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Role level report: the same payload as createRole, plus deviceId, posted to its own endpoint
     * with no callback.
     */
    public static RPCTask roleLevel(String accessToken, GameData data, String deviceId, int channelId){
        try {
            JSONObject params = new JSONObject();
            params.put("accessToken", accessToken);
            params.put("deviceId", deviceId);
            params.put("roleCreateTime", data.getRoleCreateTime());
            params.put("roleId", data.getRoleId());
            params.put("roleName", data.getRoleName());
            params.put("serverId", data.getServerId());
            params.put("serverName", data.getServerName());
            params.put("score", data.getBattlePoint());
            params.put("roleLevel", data.getRoleLevel());
            params.put("vipLevel", data.getVipLevel());
            params.put("channelId", channelId);
            params.put("timestamp", System.currentTimeMillis());
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/report/roleLevel", params, false, null):RPC.post("https://api.example/sdk/api/v1/report/roleLevel", params, false, null);

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(LOG_TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Role login report: a payload identical to roleLevel, differing only in endpoint; keep the
     * two field lists in step when changing either one.
     */
    public static RPCTask roleLogin(String accessToken, GameData data, String deviceId, int channelId){
        try {
            JSONObject params = new JSONObject();
            params.put("accessToken", accessToken);
            params.put("deviceId", deviceId);
            params.put("roleCreateTime", data.getRoleCreateTime());
            params.put("roleId", data.getRoleId());
            params.put("roleName", data.getRoleName());
            params.put("serverId", data.getServerId());
            params.put("serverName", data.getServerName());
            params.put("score", data.getBattlePoint());
            params.put("roleLevel", data.getRoleLevel());
            params.put("vipLevel", data.getVipLevel());
            params.put("channelId", channelId);
            params.put("timestamp", System.currentTimeMillis());
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/report/roleLogin", params, false, null):RPC.post("https://api.example/sdk/api/v1/report/roleLogin", params, false, null);

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(LOG_TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Reports a numeric game stage with three device identifiers: customDeviceId and deviceId from
     * the caller, and realDeviceId from CommonUtils.
     */
    public static RPCTask gameStage(String customDeviceId, int stage, String appBuildVersion,
                                    String appVersion, String bundleId,
                                    String deviceId, int channelId){
        try {
            JSONObject params = new JSONObject();
            params.put("customDeviceId", customDeviceId);
            params.put("stage", stage);
            params.put("deviceId", deviceId);
            params.put("appBuildVersion", appBuildVersion);
            params.put("appVersion", appVersion);
            params.put("bundleId", bundleId);
            params.put("channelId", channelId);
            params.put("system", Constants.SYSTEM_TYPE.ANDROID.getValue());
            params.put("timestamp", System.currentTimeMillis());
            params.put("realDeviceId", CommonUtils.instance().getIMEI());
            params.put("sign", CommonUtils.instance().getSign(params));
            // Fire-and-forget like the role reports: a null callback, so only the returned task
            // reflects the request.
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/report/gameStage", params, false, null):RPC.post("https://api.example/sdk/api/v1/report/gameStage", params, false, null);

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(LOG_TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Same fields and order as gameStage; only the endpoint differs, so edits to one usually
     * belong in both.
     */
    public static RPCTask sdkStage(String customDeviceId, int stage, String appBuildVersion,
                                   String appVersion, String bundleId,
                                   String deviceId, int channelId){
        try {
            JSONObject params = new JSONObject();
            params.put("customDeviceId", customDeviceId);
            params.put("stage", stage);
            params.put("deviceId", deviceId);
            params.put("appBuildVersion", appBuildVersion);
            params.put("appVersion", appVersion);
            params.put("bundleId", bundleId);
            params.put("channelId", channelId);
            params.put("system", Constants.SYSTEM_TYPE.ANDROID.getValue());
            params.put("timestamp", System.currentTimeMillis());
            params.put("realDeviceId", CommonUtils.instance().getIMEI());
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/report/sdkStage", params, false, null):RPC.post("https://api.example/sdk/api/v1/report/sdkStage", params, false, null);

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(LOG_TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Fetches server state for a game build; the bundleId argument is sent under the key
     * packageName.
     */
    public static RPCTask getServerState(final String bundleId, final int channel, final String version, Callback callback) {
        try {
            long timestamp = System.currentTimeMillis();
            JSONObject params = new JSONObject();
            params.put("timestamp", timestamp);
            params.put("packageName", bundleId);
            params.put("channelId", channel);
            params.put("version", version);
            params.put("system", Constants.SYSTEM_TYPE.ANDROID.getValue());
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/gameConfig/getState", params, false, callback):RPC.post("https://api.example/sdk/api/v1/gameConfig/getState", params, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            return null;
        }
    }


    /**
     * Takes no channel argument: channelId is read from YoFiSdkImp at call time, so the request
     * carries whatever channel the SDK holds then.
     */
    public static RPCTask getContact(Callback callback) {
        try {
            long timestamp = System.currentTimeMillis();
            JSONObject params = new JSONObject();
            params.put("timestamp", timestamp);
            params.put("channelId", YoFiSdkImp.instance().getAppChannel());
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/gameConfig/contact", params, false, callback):RPC.post("https://api.example/sdk/api/v1/gameConfig/contact", params, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            return null;
        }
    }


    /**
     * Sends channel, version and platform so the server can answer an update check through
     * callback.
     */
    public static RPCTask checkUpdate(final int appChannel, final String version, Callback callback) {
        try {
            long timestamp = System.currentTimeMillis();
            JSONObject params = new JSONObject();
            params.put("timestamp", timestamp);
            params.put("channelId", appChannel);
            params.put("version", version);
            params.put("system", Constants.SYSTEM_TYPE.ANDROID.getValue());
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/gameConfig/update", params, false, callback):RPC.post("https://api.example/sdk/api/v1/gameConfig/update", params, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Posts only orderId: unlike every other method here, it adds no timestamp and no sign.
     */
    public static RPCTask alipay(String orderId, Callback callback){
        try {
            JSONObject params = new JSONObject();
            params.put("orderId", orderId);
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/pay/alipayApp", params, false, callback):RPC.post("https://api.example/sdk/api/v1/pay/alipayApp", params, false, callback);
        }catch (Exception ex){
            ex.printStackTrace();
            Log.d(LOG_TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Submits a customer-service message with contact details and role info; sdkVersion is read
     * from YoFiSdkImp rather than passed in.
     */
    public static RPCTask createMessage(String accessToken, String content, String name, String mail, int problemType, String roleId, String roleName, String serverId,  Callback callback){
        try {
            long timestamp = System.currentTimeMillis();
            JSONObject params = new JSONObject();
            params.put("accessToken", accessToken);
            params.put("content", content);
            params.put("name", name);
            params.put("sdkVersion", YoFiSdkImp.instance().getVersion());
            // Timestamp is written as a string here, unlike the numeric timestamps above, so it
            // goes out as a JSON string and reaches getSign as a String.
            params.put("timestamp", "" + timestamp);
            params.put("mail", mail);
            // problemType is also converted to text, so for example 3 is sent as "3".
            params.put("problemType", "" + problemType);
            params.put("roleId", roleId);
            params.put("roleName", roleName);
            params.put("serverId", serverId);
            params.put("sign", CommonUtils.instance().getSign(params));
            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/playerCenter/message/personalData", params, false, callback):RPC.post("https://api.example/sdk/api/v1/playerCenter/message/personalData", params, false, callback);
        }catch (Exception ex){
            ex.printStackTrace();
            Log.d(LOG_TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Sends a message within an existing thread; contentId, msgType and timestamp are all
     * converted to strings before signing.
     */
    public static RPCTask sendMessage(String accessToken, String content, long contentId, int msgType,  Callback callback){
        try {
            long timestamp = System.currentTimeMillis();
            JSONObject params = new JSONObject();
            params.put("accessToken", accessToken);
            params.put("content", content);
            // For example, contentId 1024 is sent as the JSON string "1024", not as a number.
            params.put("contentId", "" + contentId);
            params.put("msgType", "" + msgType);
            params.put("sdkVersion", YoFiSdkImp.instance().getVersion());
            params.put("timestamp", "" + timestamp);
            params.put("sign", CommonUtils.instance().getSign(params));

            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/playerCenter/message/send", params, false, callback):RPC.post("https://api.example/sdk/api/v1/playerCenter/message/send", params, false, callback);
        }catch (Exception ex){
            ex.printStackTrace();
            Log.d(LOG_TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Queries messages for contentId; maxId is passed through as text, so 0 goes out as "0".
     */
    public static RPCTask queryMessage(String accessToken, long contentId, long maxId, Callback callback){
        try {
            long timestamp = System.currentTimeMillis();
            JSONObject params = new JSONObject();
            params.put("accessToken", accessToken);
            params.put("contentId", "" + contentId);
            params.put("maxId", "" + maxId);
            params.put("timestamp", "" + timestamp);
            // Sign covers accessToken, contentId, maxId and timestamp, the four fields put before
            // it.
            params.put("sign", CommonUtils.instance().getSign(params));

            return YoFiSdkImp.instance().getIsDebug()?RPC.post("https://test.api.example/sdk/api/v1/playerCenter/message/query", params, false, callback):RPC.post("https://api.example/sdk/api/v1/playerCenter/message/query", params, false, callback);
        }catch (Exception ex){
            ex.printStackTrace();
            Log.d(LOG_TAG, ex.getMessage());
            return null;
        }
    }
}
