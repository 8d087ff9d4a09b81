/*
 * Turns SDK account, payment and telemetry requests into WebAPI calls. Most methods read one or
 * more of the device IMEI, app channel and package name from the shared SDK instance at call time,
 * so the values sent are whatever that instance holds at that moment. Request-style methods wrap
 * the caller's RPC.Callback in an anonymous one that forwards the result unchanged, sometimes
 * logging first. logout instead maps the outcome onto an IFlashCallback, and the role and stage
 * methods send with no callback at all. Every member is static, so there is no per-instance state.
 */
package com.brinefen.sdk.imp.middle.manager;

import android.util.Log;

import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.data.GameData;
import com.brinefen.sdk.imp.middle.data.PayInfo;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.web.RPC;

import org.apache.http.Header;
import org.json.JSONObject;

public class LittleApiImp {
    
    /**
     * Tag shared by the login, logout and order log lines below.
     */
    final static String LOG_TAG = "LittleApi";
    
    /**
     * cb is only dereferenced inside the forwarding callback, so a null cb does not fail here but
     * throws when the response arrives.
     */
    public static void register(String phone, String password, String smsCode, String version, final RPC.Callback cb) {
        
        String imei = YoFiSdkImp.instance().getImei();
        final int appChannel = YoFiSdkImp.instance().getAppChannel();
        final String pkgName = YoFiSdkImp.instance().getPackageName();
        
        // The password goes through CommonUtils.getPassword before it is sent, while the phone
        // number and SMS code are sent as given.
        WebAPI.register(phone, CommonUtils.instance().getPassword(password), smsCode, imei, appChannel, version, pkgName, new RPC.Callback() {

            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                cb.onSuccess(response, headers);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                cb.onFailure(errorCode, msg);
            }
        });
    }
    
    public static void touristLogin(String openId, String openKey, String version, final RPC.Callback cb) {

        String imei = YoFiSdkImp.instance().getImei();
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        String pkgName = YoFiSdkImp.instance().getPackageName();
        
        // The second and third login arguments carry openId and openKey; phoneLogin reuses those
        // two slots and the other logins use later ones, so the positional order here must match
        // WebAPI.login exactly.
        WebAPI.login(Constants.LOGIN_TYPE.TOURIST.getValue(), openId, openKey, "", "", imei, "", appChannel, pkgName, version,
                new RPC.Callback() {

                    @Override
                    public void onSuccess(JSONObject response, Header[] headers) {
                        Log.e(LOG_TAG, "Tourist Login Success");
                        cb.onSuccess(response, headers);
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        Log.e(LOG_TAG, "Tourist Login Failed");
                        cb.onFailure(errorCode, msg);
                    }
                });
    }
    
    public static void wechatLogin(String openKey, String version, final RPC.Callback cb) {

        String imei = YoFiSdkImp.instance().getImei();
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        String pkgName = YoFiSdkImp.instance().getPackageName();
        
        // openKey goes in the fifth argument here, not the third or fourth used by the other login
        // types, and every other identity slot is an empty string.
        WebAPI.login(Constants.LOGIN_TYPE.WECHAT.getValue(), "", "", "", openKey, imei, "", appChannel, pkgName, version,
                new RPC.Callback() {

                    @Override
                    public void onSuccess(JSONObject response, Header[] headers) {
                        Log.e(LOG_TAG, "Wechat Login Success");
                        cb.onSuccess(response, headers);
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        Log.e(LOG_TAG, "Wechat Login Failed");
                        cb.onFailure(errorCode, msg);
                    }
                });
    }

    public static void weiboLogin(String openKey, String envInfo, String version, final RPC.Callback cb) {

        String imei = YoFiSdkImp.instance().getImei();
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        String pkgName = YoFiSdkImp.instance().getPackageName();
        
        // The only login that puts a caller value, envInfo, in the slot after imei; openKey goes
        // in the fourth argument, the same slot qqLogin uses.
        WebAPI.login(Constants.LOGIN_TYPE.WEIBO.getValue(), "", "", openKey, "", imei, envInfo, appChannel, pkgName, version,
                new RPC.Callback() {

                    @Override
                    public void onSuccess(JSONObject response, Header[] headers) {
                        Log.e(LOG_TAG, "Weibo Login Success");
                        cb.onSuccess(response, headers);
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        Log.e(LOG_TAG, "Weibo Login Failed");
                        cb.onFailure(errorCode, msg);
                    }
                });
    }

    public static void qqLogin(String openKey, String version, final RPC.Callback cb) {

        String imei = YoFiSdkImp.instance().getImei();
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        String pkgName = YoFiSdkImp.instance().getPackageName();

        // Same layout as weiboLogin except that the slot after imei is an empty string.
        WebAPI.login(Constants.LOGIN_TYPE.QQ.getValue(), "", "", openKey, "", imei, "", appChannel, pkgName, version, new RPC.Callback() {

            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                Log.e(LOG_TAG, "QQ Login Success");
                cb.onSuccess(response, headers);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                Log.e(LOG_TAG, "QQ Login Failed");
                cb.onFailure(errorCode, msg);
            }
        });
    }
    
    public static void phoneLogin(String username, String password, String version, final RPC.Callback cb) {
        
        String imei = YoFiSdkImp.instance().getImei();
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        String pkgName = YoFiSdkImp.instance().getPackageName();
        
        // Uses the same two slots as touristLogin, differing only in the type constant and in the
        // password transform.
        WebAPI.login(Constants.LOGIN_TYPE.PHONE.getValue(), username, CommonUtils.instance().getPassword(password), "", "", imei, "", appChannel, pkgName, version,
                new RPC.Callback() {

                    @Override
                    public void onSuccess(JSONObject response, Header[] headers) {
                        Log.e(LOG_TAG, "Phone Login Success");
                        cb.onSuccess(response, headers);
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        Log.e(LOG_TAG, "Phone Login Failed");
                        cb.onFailure(errorCode, msg);
                    }
                });
    }
    
    /**
     * Unlike the other logins, the caller's callback goes to WebAPI directly with no wrapper or
     * logging, and loginType is whatever int the caller passes rather than a LOGIN_TYPE constant.
     */
    public static void tokenLogin(String accessToken, int loginType, String version, RPC.Callback callback) {

        String imei = YoFiSdkImp.instance().getImei();
        int channel = YoFiSdkImp.instance().getAppChannel();
        String pkgName = YoFiSdkImp.instance().getPackageName();
        
        WebAPI.tokenLogin(channel, accessToken, loginType, version, imei, pkgName, callback);
    }
    
    public static void logout(String accessToken, final IFlashCallback cb) {
        WebAPI.logout(accessToken, new RPC.Callback(){

            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                // A reply that reaches onSuccess still counts as a failure if its JSON has an
                // error key, reported with the fixed code -1006; any other reply reports success
                // with an empty string, so the response body never reaches the caller.
                if (response.has("error")) {
                    cb.onFailed(-1006);
                } else {
                    cb.onSuccess("");
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                Log.e(LOG_TAG, "Logout Failed");
                // Only the error code is forwarded; msg is neither passed on nor logged.
                cb.onFailed(errorCode);
            }
        });
    }

    public static void identify(String name, String idCard, String accessToken, final RPC.Callback cb) {
        // No device fields are added; name, idCard and the token go to WebAPI as given.
        WebAPI.identify(name, idCard, accessToken, new RPC.Callback(){

            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                cb.onSuccess(response, headers);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                cb.onFailure(errorCode, msg);
            }
        });
    }

    /**
     * Same argument set and order as register, with the password transformed the same way; only
     * the WebAPI method differs.
     */
    public static void changePassword(String phone, String password, String smsCode, String version, final RPC.Callback cb) {

        String imei = YoFiSdkImp.instance().getImei();
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        String pkgName = YoFiSdkImp.instance().getPackageName();
        WebAPI.changePassword(phone, CommonUtils.instance().getPassword(password), smsCode, imei, appChannel, version, pkgName,
                new RPC.Callback() {
                    @Override
                    public void onSuccess(JSONObject response, Header[] headers) {
                        cb.onSuccess(response, headers);
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        cb.onFailure(errorCode, msg);
                    }
                });
    }

    /**
     * Both passwords go through getPassword, so callers must pass the plain values, since a value
     * already transformed would be transformed twice; no device fields are sent.
     */
    public static void modifyPassword(String authToken, String oldPass, String newPass, final RPC.Callback cb) {
        WebAPI.modifyPassword(authToken, CommonUtils.instance().getPassword(oldPass), CommonUtils.instance().getPassword(newPass), new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                cb.onSuccess(response, headers);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                cb.onFailure(errorCode, msg);
            }
        });
    }

    public static void bindPhone(String authToken, String phoneNum, String password, String validateCode, final RPC.Callback cb) {

        String imei = YoFiSdkImp.instance().getImei();
        // Only the IMEI is added here, not the channel or the package name.
        WebAPI.bindPhone(authToken, phoneNum, CommonUtils.instance().getPassword(password), validateCode, imei, new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                cb.onSuccess(response, headers);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                cb.onFailure(errorCode, msg);
            }
        });
    }

    public static void createOrder(String authToken, PayInfo payInfo, String version, final RPC.Callback cb) {

        String imei = YoFiSdkImp.instance().getImei();
        int channel = YoFiSdkImp.instance().getAppChannel();
        
        // payInfo is passed to WebAPI as is, alongside the device fields.
        WebAPI.createOrder(authToken, payInfo, imei, YoFiSdkImp.instance().getPackageName(), channel, version, new RPC.Callback() {
            
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                Log.e(LOG_TAG, "Create Order Success");    
                cb.onSuccess(response, headers);
            }
            
            @Override
            public void onFailure(int errorCode, String msg) {
                Log.e(LOG_TAG, "Create Order Failed");
                cb.onFailure(errorCode, msg);    
            }
        });
    }

    public static void alipay(String orderId, final RPC.Callback cb) {
        // Sends only the order id, with no token or device fields.
        WebAPI.alipay(orderId, new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                cb.onSuccess(response, headers);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                cb.onFailure(errorCode, msg);
            }
        });
    }
    
    /**
     * No callback is passed, so the caller learns nothing of the result; unlike roleLogin and
     * roleLevel, only the channel is added, not the IMEI.
     */
    public static void createRole(String authToken, GameData data) {
        int channel = YoFiSdkImp.instance().getAppChannel();
        WebAPI.createRole(authToken, data, channel);
    }
    
    public static void roleLogin(String authToken, GameData data) {
        String imei = YoFiSdkImp.instance().getImei();
        int channel = YoFiSdkImp.instance().getAppChannel();
        WebAPI.roleLogin(authToken, data, imei, channel);
    }

    public static void roleLevel(String authToken, GameData data) {
        String imei = YoFiSdkImp.instance().getImei();
        int channel = YoFiSdkImp.instance().getAppChannel();
        WebAPI.roleLevel(authToken, data, imei, channel);
    }
    
    public static void gameStage(int stage, String appBuildVersion, String appVersion) {
        
        String imei = YoFiSdkImp.instance().getImei();
        int channel = YoFiSdkImp.instance().getAppChannel();
        
        // The first WebAPI argument is always the empty string, and with no callback the report
        // gives the caller no result.
        WebAPI.gameStage("", stage, appBuildVersion, appVersion, YoFiSdkImp.instance().getPackageName(), imei, channel);
    }
    
    public static void sdkStage(int stage, String appBuildVersion, String appVersion) {
        
        String imei = YoFiSdkImp.instance().getImei();
        int channel = YoFiSdkImp.instance().getAppChannel();
        
        // Mirrors gameStage, differing only in the WebAPI method called.
        WebAPI.sdkStage("", stage, appBuildVersion, appVersion, YoFiSdkImp.instance().getPackageName(), imei, channel);
    }
}
