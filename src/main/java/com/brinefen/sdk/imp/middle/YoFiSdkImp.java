/*
 * Implements the ISDKApi entry point. It reads app settings from the manifest metadata and caches
 * them in the "YoFiSdk" SharedPreferences, starts AppLog analytics and registers the IWXAPI, then
 * runs the login, payment, update, float-button and contact flows by starting ContainerActivity,
 * VerticalContainerActivity or WebPayView with a FUNCTION_CODE extra. instance() returns the
 * object the constructor last stored. initialize must run first, because it sets mainActivity and
 * settings, which most getters and flows read, and login refuses to start until initialized is
 * true. Server calls go through WebAPI and LittleApiImp with RPC.Callback results, user data is
 * read from UserManager, and a non-empty accessToken marks a logged-in user.
 */
package com.brinefen.sdk.imp.middle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.OnHasNotchCallback;
import com.brinefen.sdk.OnLoginCallback;
import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.activity.VerticalContainerActivity;
import com.brinefen.sdk.activity.WebPayView;
import com.brinefen.sdk.crash.YoFiHandler;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.data.GameData;
import com.brinefen.sdk.imp.middle.data.Message;
import com.brinefen.sdk.imp.middle.data.PayInfo;
import com.brinefen.sdk.imp.middle.dialog.FloatDialog;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.imp.middle.manager.LittleApiImp;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.ISDKApi;
import com.brinefen.sdk.notchlib.INotchScreen;
import com.brinefen.sdk.notchlib.NotchScreenManager;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.utils.ToastUtils;
import com.brinefen.sdk.web.RPC;
import com.brinefen.sdk.web.WebResult;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoFiSdkImp implements ISDKApi {
    static final String LOG_TAG = "YoFiSdkImp";

    /**
     * Static handle returned by instance(). It is null until the first constructor call, and each
     * later constructor call replaces it.
     */
    private static YoFiSdkImp imp = null;

    /**
     * Created and registered in initThirdLogin. The refresh receiver reaches it through
     * instance(), so it must be set before that broadcast arrives.
     */
    public IWXAPI wxApi					= null;

    /**
     * The "YoFiSdk" preferences. getServerState, initialize and setAccessToken create them lazily,
     * and the getters that read them need one of those calls to have run first.
     */
    private SharedPreferences settings 	= null;
    /**
     * Set by initializeAnyway. login checks it, and a repeat initialize returns early once it is
     * true.
     */
    private boolean initialized 		= false;
    /**
     * Set by login to turn away a second login while the first is open. In this class only
     * resetLoginProcessing clears it.
     */
    private boolean isLoginProcessing 	= false;
    /**
     * Set by initializeAnyway to a folder inside the app-private "tmp" directory from getDir, not
     * to external storage.
     */
    private String externalStorageDirectory = "";

    /**
     * Created or reused by execute with code 4, and dropped by execute with code 5 or by hideFloat
     * while it is showing.
     */
    private FloatDialog floatWindow = null;

    private OnLoginCallback loginCallback = null;
    /**
     * Stored by pay only after the age and authentication checks have passed.
     */
    private IFlashCallback payCallback = null;

    /**
     * Set to true when checkUpdate opens the update screen. While it is true, login returns
     * without calling its callback.
     */
    private boolean isCheckUpdate = false;
    /**
     * Value set from outside through setIsForceAuthen. isForceAuthen() returns true if either this
     * flag or the stored manifest FORCE_AUTHEN is true.
     */
    private boolean isForceAuthen = false;
    private boolean isDebug = false;
    private boolean showThirdLogin = false;
    private boolean showLoginLogo = true;
    private boolean isShowFloatButton = true;

    private Activity mainActivity = null;
    private String nickname = "";
    /**
     * An empty token means not logged in. getPhoneNum, getAge and isTourist then return empty
     * defaults instead of asking UserManager.
     */
    private String accessToken = "";

    private String uuid;

    /**
     * Login time in seconds, written by login(userId, gameId, cb). logout(userId, gameId, cb)
     * subtracts it to get the elapsed session length.
     */
    private long currentTime;

    private String userId = "";
    public void setUserId(String userId)
    {
        this.userId = userId;
    }
    public String getUserId(){ return userId;}

    private String phone = "";
    public void setPhone(String phone)
    {
        this.phone = phone;
    }
    public String getPhone(){ return this.phone;}

    @Override
    public String getAppId()
    {
        return settings.getString("YOFI_APPID", "");
    }

    @Override
    public String getAppKey()
    {
        return settings.getString("YOFI_APPKEY", "");
    }

    @Override
    public String getPhoneNum()
    {
        // A null or empty token returns "" without reading UserManager. getAge and isTourist below
        // apply the same gate and return 0 and false.
        if (this.accessToken != null && this.accessToken.length() > 0) {
            return UserManager.instance().getPhoneNumber();
        } else {
            return "";
        }
    }

    @Override
    public int getAge()
    {
        if (this.accessToken != null && this.accessToken.length() > 0) {
            return UserManager.instance().getAge();
        } else {
            return 0;
        }
    }

    @Override
    public Boolean isTourist()
    {
        if (this.accessToken != null && this.accessToken.length() > 0) {
            return UserManager.instance().isTourist();
        } else {
            return false;
        }
    }

    public Boolean getIsDebug()
    {
        return isDebug;
    }

    public Boolean getShowThirdLogin() { return showThirdLogin;}

    public Boolean getShowLoginLogo() { return showLoginLogo;}

    public Boolean getIsShowFloatButton() { return isShowFloatButton;}

    @Override
    public String getWechatAppId()
    {
        return settings.getString("WECHAT_APPID", "");
    }

    public String getWeiboAppId()
    {
        return settings.getString("WEIBO_APPID", "");
    }

    public String getQQAppId() { return settings.getString("QQ_APPID", "");}

    @Override
    public String getAppPrivateKey()
    {
        return settings.getString("YOFI_PRIVATEKEY", "");
    }

    @Override
    public int getAppChannel()
    {
        return settings.getInt("YOFI_CHANNEL", 0);
    }

    @Override
    public String getImei() {
        return settings.getString("YOFI_IMEI", "");
    }

    public String getPackageName()
    {
        return settings.getString("YOFI_PACKAGENAME", "");
    }

    /**
     * The manifest flag saved on first initialize wins. If it is stored as true the result is true
     * whatever setIsForceAuthen set; otherwise the in-memory flag decides.
     */
    public boolean isForceAuthen()
    {
        if (settings.getBoolean("FORCE_AUTHEN", false)) {
            return true;
        }
        return isForceAuthen;
    }

    @Override
    public String getModel()
    {
        return Build.MODEL;
    }

    @Override
    public String getOS()
    {
        return Build.VERSION.RELEASE;
    }

    public Activity getMainActivity()
    {
        return mainActivity;
    }

    public String getNickname()
    {
        return nickname;
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    /**
     * Keeps the token in memory and saves it under "YoFI_AccessToken" with a synchronous commit.
     * If settings is still null, mainActivity must already be set, so initialize has to run first.
     */
    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
        if (settings == null) {
            settings = mainActivity.getSharedPreferences("YoFiSdk", Activity.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("YoFI_AccessToken", accessToken);
        editor.commit();
    }

    public void setIsCheckUpdate(boolean value)
    {
        this.isCheckUpdate = value;
    }

    public void setIsForceAuthen(boolean value)
    {
        this.isForceAuthen = value;
    }

    public OnLoginCallback getLoginCallback()
    {
        return this.loginCallback;
    }

    public IFlashCallback getPayCallback()
    {
        return this.payCallback;
    }

    public void setLoginCallback(OnLoginCallback loginCallback)
    {
        this.loginCallback = loginCallback;
    }

    public void resetLoginProcessing()
    {
        this.isLoginProcessing = false;
    }

    /**
     * Each new instance makes itself the one returned by instance().
     */
    public YoFiSdkImp()
    {
        imp = this;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Reads a string saved in the preferences under the given key, or "" when the key is absent.
     * settings must already exist.
     */
    public String getError(String errorKey) {
        return this.settings.getString(errorKey, "");
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return this.uuid;
    }

    @Override
    public String getSDKName() {
        return "YoFiSDK";
    }

    @Override
    public String getVersion() {
        return "1.0.23";
    }

    @Override
    public void getServerState(Activity ctx, IFlashCallback cb) {
        CommonUtils.instance().init(ctx);
        if(!CommonUtils.instance().isNetWorkActive()) {
            Log.v(LOG_TAG, "network is bad");
            cb.onFailed(WebResult.NETWORK_NOT_ALLOWED.code);
            return;
        }

        // Stays 0 when the package lookup fails, and that 0 is sent to the server.
        int appChannel = 0;
        if (this.settings == null) {
            this.settings = ctx.getSharedPreferences("YoFiSdk", Activity.MODE_PRIVATE);
        }
        final SharedPreferences.Editor editor = this.settings.edit();
        String packageName = ctx.getPackageName();
        String appVersion = CommonUtils.instance().getAppVersionName(ctx);
        try {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            appChannel = appInfo.metaData.getInt("YOFI_CHANNEL");
            // YOFI_APPID must exist in the manifest metadata, because trim is called on the value
            // directly. These writes refresh the app id and key even after the first-run block in
            // initialize has been skipped.
            String appId = appInfo.metaData.getString("YOFI_APPID").trim();
            editor.putString("YOFI_APPID", appId);
            String appKey = appInfo.metaData.getString("YOFI_APPKEY");
            editor.putString("YOFI_APPKEY", appKey);

            editor.commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        WebAPI.getServerState(packageName, appChannel, appVersion, new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject obj, Header[] headers) {
                // For data {"state":2} the caller gets {"code":0,"state":2}. If "data" is missing,
                // the JSONException is logged and the object is passed on with whatever was put
                // before the failure.
                JSONObject retObj = new JSONObject();
                try {
                    JSONObject dataObj = obj.getJSONObject("data");
                    retObj.put("code", 0);
                    retObj.put("state", dataObj.getInt("state"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cb.onSuccess(retObj.toString());
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                // A failed request is reported as a normal state 0 result, so the caller's
                // onFailed is not used here.
                JSONObject retObj = new JSONObject();
                try {
                    retObj.put("code", 0);
                    retObj.put("state", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cb.onSuccess(retObj.toString());
            }
        });
    }

    @Override
    public int initialize(Activity ctx) {
        mainActivity = ctx;

        String packageName = ctx.getPackageName();
        int manifestChannel;
        try
        {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo == null) {
                return 64534;
            }
            if (appInfo.metaData == null) {
                return 64533;
            }
            // These manifest flags are read before the initialized check, so they are refreshed on
            // every call, including repeat calls that return early.
            manifestChannel = appInfo.metaData.getInt("YOFI_CHANNEL");
            // Compared as the string "1", and the default is "1", so a missing key shows the float
            // button.
            String isShowFloatButtonVal = appInfo.metaData.getString("YOFI_SHOW_FLOAT_BUTTON", "1").trim();
            isShowFloatButton = isShowFloatButtonVal.equals("1");
            Log.d("isShowFloatButton:", isShowFloatButtonVal);

            showThirdLogin = appInfo.metaData.getBoolean("YOFI_SHOW_THIRDLOGIN", true);
            showLoginLogo = appInfo.metaData.getBoolean("YOFI_SHOW_LOGIN_LOGO", true);
            isDebug = appInfo.metaData.getBoolean("IS_DEBUG", false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 64532;
        }

        // A repeat call after a full initialize only shows the float window again, if one exists,
        // and returns success.
        if (initialized) {
            maybeShowFloat();

            return 0;
        }

        // UserManager, the SQL table and CommonUtils are set up before the network check, so they
        // are ready even when the call then fails for lack of network.
        UserManager.instance().init(ctx);
        SQLFunction.initTable(ctx);

        CommonUtils.instance().init(ctx);

        //检测网络状态
        Log.v(LOG_TAG, "init start");
        // A network failure returns before initialized is set, so a later call runs the full
        // initialization again.
        if(!CommonUtils.instance().isNetWorkActive()) {
            Log.v(LOG_TAG, "network is bad");
            return WebResult.NETWORK_NOT_ALLOWED.code;
        } else {
            Log.v(LOG_TAG, "network is good");
        }

        if (settings == null) {
            settings = ctx.getSharedPreferences("YoFiSdk", Activity.MODE_PRIVATE);
        }


        ctx.getResources().getString(ctx.getResources().getIdentifier("app_name", "string", ctx.getPackageName()));
        // Before the first run has copied the manifest's channel, analytics takes it from the manifest.
        String channel = settings.getInt("YOFI_CHANNEL", manifestChannel)+"";
        // The string resource toutiao_id must exist and is the analytics app id. Integer.valueOf
        // in the log line below throws NumberFormatException unless it is a decimal integer, which
        // aborts initialize.
        String aid = ctx.getResources().getString(ctx.getResources().getIdentifier("toutiao_id", "string", ctx.getPackageName()));
        Log.d("toutiaoAid:", aid);
        Log.d("intValue", Integer.valueOf(aid)+"");
        String deviceId = CommonUtils.instance().getUniqueID(ctx);
        String deviceImei = CommonUtils.instance().getIMEI();

        // Configures AppLog with the analytics id and channel and starts it automatically. This
        // runs on every full initialize, whether or not this is the first run.
        InitConfig config = new InitConfig(aid, channel);
        config.setUriConfig(0);
        config.setImeiEnable(true);
        config.setAppImei(deviceImei);
        config.setEnablePlay(true);
        config.setAbEnable(true);
        config.setAutoStart(true);

        AppLog.init(ctx, config);

        // YOFI_INITIALIZED separates the first run from later ones. Later runs keep the stored
        // WECHAT_APPID, QQ_APPID, channel and device id and do not read those manifest keys again.
        if (settings.getBoolean("YOFI_INITIALIZED", false)) {
            Log.v(LOG_TAG, "second init resource");

            initThirdLogin(ctx);

            return initializeAnyway(ctx, false);
        } else {
            SharedPreferences.Editor editor = settings.edit();
            Log.v(LOG_TAG, "meta init start");
            try
            {
                // First-run path: the metadata is read again and every value goes into one editor,
                // which is committed further down.
                ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (appInfo == null) {
                    return 64534;
                }
                if (appInfo.metaData == null) {
                    return 64533;
                }

                //app id
                String AppID = appInfo.metaData.getString("YOFI_APPID").trim();
                editor.putString("YOFI_APPID", AppID);
                String appKey = appInfo.metaData.getString("YOFI_APPKEY");
                editor.putString("YOFI_APPKEY", appKey);

                //channel id
                int channelId = appInfo.metaData.getInt("YOFI_CHANNEL");
                editor.putInt("YOFI_CHANNEL", channelId);

                //wechat app id
                String wechatAppId = appInfo.metaData.getString("WECHAT_APPID");
                editor.putString("WECHAT_APPID", wechatAppId);

                //weibo app id
                String weiboAppId = appInfo.metaData.getString("WEIBO_APPID", "").trim();
                editor.putString("WEIBO_APPID", weiboAppId);

                //QQAppID
                String QQAppId = appInfo.metaData.getString("QQ_APPID", "").trim();
                editor.putString("QQ_APPID", QQAppId);
                Log.d("AppID", QQAppId);

                //force authen
                Boolean forceAuthen = appInfo.metaData.getBoolean("FORCE_AUTHEN");
                if (forceAuthen != null) {
                    editor.putBoolean("FORCE_AUTHEN", forceAuthen);
                }
                Log.d("forceAuthen", forceAuthen ? "true" : "false");

                // The value from getUniqueID, not the one from getIMEI, is stored under YOFI_IMEI,
                // and getImei() returns it.
                if (deviceId != null) {
                    editor.putString("YOFI_IMEI", deviceId);
                }
                Log.d("imei", deviceId);

                // Saved in the same editor as the other values, so an early return before the
                // commit below leaves the first-run flag unset and the next call repeats this
                // path.
                editor.putBoolean("YOFI_INITIALIZED", true);

                //store package name
                editor.putString("YOFI_PACKAGENAME", packageName);
                Log.d("packageName", packageName);

                // In this class the crash handler is installed only on the first-run path.
                YoFiHandler.getInstance().init(ctx);
                Log.d("crashHandler", "crashHandler");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return 64532;
            }

            Log.d("LogQQAppID:", "test");
            // The commit has to come before initThirdLogin, because initThirdLogin reads
            // WECHAT_APPID back from settings.
            editor.commit();
            Log.d("LogAQQppID:", "isCommited");
            Log.d("LogQQAppID:", getQQAppId());
            initThirdLogin(ctx);


            Log.v(LOG_TAG, "meta init success");


            Log.v(LOG_TAG, "init resource");
            //init resources
            return initializeAnyway(ctx, true);
        }
    }

    /**
     * Creates the IWXAPI with the stored WeChat app id and registers it. It then swaps in a new
     * receiver that registers again when the ACTION_REFRESH_WXAPP broadcast arrives. An earlier
     * receiver is first unregistered from ctx, which assumes it was registered on that same
     * context.
     */
    public void initThirdLogin(Activity ctx)
    {
        this.wxApi = WXAPIFactory.createWXAPI(ctx, getWechatAppId());
        Log.d("wxAppId:", getWechatAppId());
        Boolean wxReg = this.wxApi.registerApp(getWechatAppId());
        Log.d("wxReg:", wxReg ? "true" : "false");

        if (this.receiver != null) {
            ctx.unregisterReceiver(this.receiver);
        }
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                YoFiSdkImp.instance().wxApi.registerApp(getWechatAppId());
            }
        };
        ctx.registerReceiver(this.receiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    BroadcastReceiver receiver;

    /**
     * Unregisters through mainActivity rather than the ctx argument, so the receiver must have
     * been registered on mainActivity.
     */
    public void unregisterReceiver(Activity ctx) {
        if (this.receiver != null) {
            this.mainActivity.unregisterReceiver(this.receiver);
        }
    }

    /**
     * Builds the path <app-private tmp dir>/YoFi Created/, creates the folder with a single-level
     * mkdir (getDir has already created its parent), marks the SDK initialized and starts the
     * update check. It returns 0 whether or not mkdir succeeds.
     */
    private int initializeAnyway(Activity ctx, boolean isFirstInit)
    {
        externalStorageDirectory = ctx.getDir("tmp", Activity.MODE_PRIVATE).getAbsolutePath() + "/YoFi Created/";

        File file = new File(externalStorageDirectory);
        if (!file.exists())
        {
            file.mkdir();
        }

        Log.v(LOG_TAG, "resource init 1");

        initialized = true;
        Log.v(LOG_TAG, "resource init success");

        checkUpdate(ctx);
        return 0;
    }

    /**
     * Puts the app id, stored device id, channel, model and OS release into a JSONObject. A
     * JSONException is only printed.
     */
    protected void uploadInstall(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("app_id", getAppId());
            jsonObject.put("imei", getImei());
            jsonObject.put("channel", getAppChannel());
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("os", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void uploadUninstall(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("app_id", getAppId());
            jsonObject.put("imei", getImei());
            jsonObject.put("channel", getAppChannel());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static YoFiSdkImp instance() {
        return imp;
    }

    /**
     * Does nothing until execute with code 4 has created the float window. Otherwise it shows the
     * window if it is hidden.
     */
    public void maybeShowFloat() {
        if (floatWindow != null) {
            if (!floatWindow.isShowing()) {
                floatWindow.show();
            }
        }
    }

    public void release() {

    }

    @Override
    public void destory(Context ctx) {
        if (this.receiver != null) {
            this.mainActivity.unregisterReceiver(this.receiver);
        }

        if (floatWindow != null) {
            floatWindow.dismiss();
        }
    }

    @Override
    public void login(Activity activity, OnLoginCallback callback) {
        if (isCheckUpdate) {
            return;
        }
        if (!this.initialized) {
            callback.onLoginFailed(64532);
            return;
        }

        if (isLoginProcessing) {
            callback.onLoginFailed(64523);
            return;
        }
        isLoginProcessing = true;
        loginCallback = callback;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", 1);
        intent.putExtras(bundle);
        intent.setClass(activity, ContainerActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void logout() {
        logout(accessToken, new IFlashCallback() {
            @Override
            public void onSuccess(String result) {
                YoFiSdkImp.instance().hideFloat();
                YoFiSdkImp.instance().getLoginCallback().onLogoutSuccess(result);
                UserManager.instance().clearSession();
            }

            @Override
            public void onFailed(int errCode) {
                if (errCode == WebResult.TOKEN_ERROR_111.code) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("type", "2");
                    } catch (JSONException e) {

                    }
                    YoFiSdkImp.instance().getLoginCallback().onLogoutSuccess(result.toString());
                }
            }
        });
    }

    /**
     * Passes the request straight to LittleApiImp.logout with the given token and callback.
     */
    public void logout(String accessToken, IFlashCallback cb) {
        LittleApiImp.logout(accessToken, cb);
    }

    @Override
    public void pay(final Context context,  final PayInfo payInfo, final IFlashCallback payCallback) {
        // Authenticated users younger than 8 are stopped before any order is created and shown the
        // addiction notice (FUNCTION_CODE 15). Unauthenticated tourists are sent to the
        // authentication screen (FUNCTION_CODE 12), but only when force authentication is on
        // (manifest or server).
        if (UserManager.instance().isAuthened() && UserManager.instance().getAge() < 8) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("FUNCTION_CODE", 15);
            bundle.putInt("ADDICITION", Constants.ADDICITION_TYPE.PAY.getValue());
            String addiction_alert_5 = context.getResources().getString(
                    context.getResources().getIdentifier("addiction_alert_5", "string", context.getPackageName()));
            bundle.putString("CONTENT", addiction_alert_5);
            intent.putExtras(bundle);
            intent.setClass(context, ContainerActivity.class);
            context.startActivity(intent);
            return;
        } else if (!UserManager.instance().isAuthened() && UserManager.instance().isTourist() && isForceAuthen()) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("FUNCTION_CODE", 12);
            bundle.putBoolean("SHOW_BACK", true);
            bundle.putBoolean("DIRECT_LOGIN", false);
            bundle.putString("ACCESS_TOKEN", this.accessToken);
            intent.putExtras(bundle);
            intent.setClass(context, ContainerActivity.class);
            context.startActivity(intent);
            return;
        }
        // From here on an order is created, so the callback is kept for the payment screens to
        // report back.
        this.payCallback = payCallback;

        CommonUtils.instance().getAppVersionName(context);
        String resName = "paying";
        String strLoading = context.getResources().getString(
                context.getResources().getIdentifier(resName, "string", context.getPackageName()));
        // The loading dialog stays up until either RPC callback dismisses it.
        final LoadingDialog loading = new LoadingDialog(context, strLoading);
        loading.show();
        LittleApiImp.createOrder(accessToken, payInfo, "1.0.13", new RPC.Callback() {

            @Override
            public void onSuccess(JSONObject jsonObject, Header[] headers) {
                // Defaults apply when a key is missing. With no orderId the order id is "", and
                // with no alipayH5 or isSandbox the value is 0, which chooses the in-app pay
                // screen in non-sandbox mode.
                JSONObject obj = null;
                int errCode = 0;
                String orderId = "";
                int alipayH5 = 0;
                int isSandbox = 0;
                try {
                    errCode = jsonObject.getInt("code");
                    obj = jsonObject.getJSONObject("data");
                    if(obj.has("orderId")){
                        orderId = obj.getString("orderId");
                    }
                    if (obj.has("alipayH5")) {
                        alipayH5 = obj.getInt("alipayH5");
                    }
                    if (obj.has("isSandbox")) {
                        isSandbox = obj.getInt("isSandbox");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                loading.dismiss();
                // Code 0 opens a screen. For example,
                // {"code":0,"data":{"orderId":"A1","alipayH5":1}} opens WebPayView with
                // APP_ORDER_ID "A1" and BOTH_H5. With alipayH5 0, ContainerActivity opens with
                // code 3, the SANDBOX flag, the PayInfo parcel and the order id.
                if (errCode == 0) {
                    if (alipayH5 == 1 ) {
                        Intent intent = new Intent();
                        Bundle data = new Bundle();
                        intent.setClass(context, WebPayView.class);
                        data.putString("APP_ORDER_ID", orderId);
                        data.putBoolean("BOTH_H5", true);
                        intent.putExtras(data);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("FUNCTION_CODE", 3);
                        bundle.putInt("SANDBOX", isSandbox);
                        bundle.putParcelable("PAY_INFO", payInfo);
                        bundle.putString("APP_ORDER_ID", orderId);
                        intent.putExtras(bundle);
                        intent.setClass(context, ContainerActivity.class);
                        context.startActivity(intent);
                    }

                } else if (errCode == WebResult.TOKEN_ERROR_111.code) {
                    YoFiSdkImp.instance().hideFloat();
                    ToastUtils.show(mainActivity, "登录过期，请重新登录");
                    JSONObject result = new JSONObject();
                    try {
                        result.put("type", "2");
                    } catch (JSONException e) {

                    }
                    YoFiSdkImp.instance().getLoginCallback().onLogoutSuccess(result.toString());
                } else
                {
                    try {
                        // context is cast to Activity here, so pay must be given an Activity.
                        ToastUtils.show((Activity) context, jsonObject.getString("msg"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int errCode, String errorMessage) {
                loading.dismiss();
                if (errCode == WebResult.ORDER_ERROR_900.code
                        || errCode == WebResult.ORDER_ERROR_901.code
                        || errCode == WebResult.ORDER_ERROR_902.code
                        || errCode == WebResult.ORDER_ERROR_905.code
                        || errCode == WebResult.ORDER_ERROR_906.code
                        || errCode == WebResult.ORDER_ERROR_907.code
                        || errCode == WebResult.ORDER_ERROR_908.code) {

                    String alertText = context.getResources().getString(
                            context.getResources().getIdentifier("addiction_alert_5", "string", context.getPackageName()));
                    if (errCode == WebResult.ORDER_ERROR_901.code) {
                        alertText = context.getResources().getString(
                                context.getResources().getIdentifier("addiction_alert_1", "string", context.getPackageName()));
                    } else if (errCode == WebResult.ORDER_ERROR_902.code) {
                        alertText = context.getResources().getString(
                                context.getResources().getIdentifier("addiction_alert_2", "string", context.getPackageName()));
                    } else if (errCode == WebResult.ORDER_ERROR_905.code || errCode == WebResult.ORDER_ERROR_906.code) {
                        alertText = context.getResources().getString(
                                context.getResources().getIdentifier("addiction_alert_4", "string", context.getPackageName()));
                    } else if (errCode == WebResult.ORDER_ERROR_907.code) {
                        alertText = context.getResources().getString(
                                context.getResources().getIdentifier("addiction_alert_14", "string", context.getPackageName()));
                    } else if (errCode == WebResult.ORDER_ERROR_908.code) {
                        alertText = context.getResources().getString(
                                context.getResources().getIdentifier("addiction_alert_15", "string", context.getPackageName()));
                    }
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("FUNCTION_CODE", 15);
                    bundle.putInt("ADDICITION", Constants.ADDICITION_TYPE.PAY.getValue());
                    bundle.putString("CONTENT", alertText);
                    intent.putExtras(bundle);
                    intent.setClass(context, ContainerActivity.class);
                    context.startActivity(intent);
                } else if (errCode == WebResult.TOKEN_ERROR_111.code) {
                    ToastUtils.show(mainActivity, "登录过期，请重新登录");
                    YoFiSdkImp.instance().hideFloat();
                    JSONObject result = new JSONObject();
                    try {
                        result.put("type", "2");
                    } catch (JSONException e) {

                    }
                    YoFiSdkImp.instance().getLoginCallback().onLogoutSuccess(result.toString());
                } else
                {
                    // Any other failure only shows the error message. The stored payCallback is
                    // not called from here.
                    ToastUtils.show((Activity) context, errorMessage);
                }
            }
        });
    }

    @Override
    public void submitGameData(GameData gameData, int stage) {
        if (stage == Constants.SUBMIT_TYPE.CREATE.getValue()) {
            LittleApiImp.createRole(this.accessToken, gameData);
        } else if (stage == Constants.SUBMIT_TYPE.LOGIN.getValue()) {
            LittleApiImp.roleLogin(this.accessToken, gameData);
        } else if (stage == Constants.SUBMIT_TYPE.LEVELUP.getValue()) {
            LittleApiImp.roleLevel(this.accessToken, gameData);
        }
    }

    @Override
    public void gameStage(int stage) {
        if (mainActivity == null) {
            return;
        }
        if (stage <= UserManager.instance().getGameStage()) {
            return;
        }
        LittleApiImp.gameStage(stage, CommonUtils.instance().getAppVersionCode(mainActivity), CommonUtils.instance().getAppVersionName(mainActivity));
        UserManager.instance().setGameStage(stage);
    }

    /**
     * Same forward-only rule as gameStage, kept in a separate UserManager counter for SDK stages.
     */
    public void sdkStage(int stage) {
        if (mainActivity == null) {
            return;
        }
        if (stage <= UserManager.instance().getSdkStage()) {
            return;
        }
        LittleApiImp.sdkStage(stage, CommonUtils.instance().getAppVersionCode(mainActivity), CommonUtils.instance().getAppVersionName(mainActivity));
        UserManager.instance().setSdkStage(stage);
    }

    @Override
    public void eventRecord(String event) {
        eventRecord(event, new Bundle());
    }

    @Override
    public void eventRecord(String event, Bundle params) {
        if (event.equals("Complete_Registration")) {
            GameReportHelper.onEventRegister("method", true);
        } else if (event.equals("Purchase")) {
            GameReportHelper.onEventPurchase(null, null, null, 1, null, null, true, params.getInt("amount"));
        }
    }

    @Override
    public void execute(final Activity activity, final Intent intent, final IFlashCallback cb) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = intent.getExtras();
                int functionCode = bundle.getInt("FUNCTION_CODE");
                if (functionCode == 4) {

                    if (floatWindow == null) {
                        floatWindow = new FloatDialog(activity, 1, 0.55f);
                    }
                    floatWindow.setAccessToken(bundle.getString("ACCESS_TOKEN"));
                    int gravity = bundle.getInt("GRAVITY");
                    if (gravity != 0 && !floatWindow.isShowing()) {
                        floatWindow.show();
                    }
                    cb.onSuccess("");
                } else if (functionCode == 5) {
                    if (floatWindow != null) {
                        if (floatWindow.isShowing()) {
                            floatWindow.dismiss();
                        }
                        floatWindow = null;
                    }
                    cb.onSuccess("");
                }
            }
        });
    }

    /**
     * The reference is cleared only if the window was showing. A hidden window is kept and reused
     * by execute with code 4.
     */
    public void hideFloat() {
        if (floatWindow != null) {
            if (floatWindow.isShowing()) {
                floatWindow.dismiss();
                floatWindow = null;
            }
        }
    }

    @Override
    public void loading(IFlashCallback cb) {
        try {
            JSONObject params = new JSONObject();
            params.put("app_id", getAppId());
            params.put("imei", getImei());
            params.put("channel", getAppChannel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void active(String userId, String gameId, IFlashCallback cb) {
        try {
            JSONObject params = new JSONObject();
            params.put("app_id", getAppId());
            params.put("imei", getImei());
            params.put("channel", getAppChannel());
            params.put("user_id", userId);
            params.put("gateway", gameId);
            params.put("timestamp", System.currentTimeMillis() / 1000);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void createRole(String userId, String gameId, IFlashCallback cb) {
        try {
            JSONObject params = new JSONObject();
            params.put("app_id", getAppId());
            params.put("imei", getImei());
            params.put("channel", getAppChannel());
            params.put("user_id", userId);
            params.put("gateway", gameId);
            params.put("timestamp", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void login(String userId, String gameId, IFlashCallback cb) {
        try {
            // Saved for the elapsed time in logout. For example, a login at 1000 and a logout at
            // 1600 give elapse 600. With no earlier login, currentTime is 0 and elapse equals the
            // logout timestamp.
            currentTime = System.currentTimeMillis() / 1000;

            JSONObject params = new JSONObject();
            params.put("app_id", getAppId());
            params.put("imei", getImei());
            params.put("channel", getAppChannel());
            params.put("user_id", userId);
            params.put("gateway", gameId);
            params.put("timestamp", currentTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logout(String userId, String gameId, IFlashCallback cb) {
        try {
            long timestamp = System.currentTimeMillis() / 1000;
            long elapse = timestamp - currentTime;
            JSONObject params = new JSONObject();
            params.put("app_id", getAppId());
            params.put("imei", getImei());
            params.put("channel", getAppChannel());
            params.put("user_id", userId);
            params.put("gateway", gameId);
            params.put("timestamp", timestamp);
            params.put("elapse",elapse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void level(String userId, String gameId, String level, IFlashCallback cb) {
        try {
            JSONObject params = new JSONObject();
            params.put("app_id", getAppId());
            params.put("imei", getImei());
            params.put("channel", getAppChannel());
            params.put("user_id", userId);
            params.put("gateway", gameId);
            params.put("timestamp", System.currentTimeMillis() / 1000);
            params.put("level", level);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void error(Context context, String errorMsg, IFlashCallback cb) {
        String appId = null;
        String packageName = context.getPackageName();
        try
        {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo == null) {
                Log.v(LOG_TAG, "meta init 2");
            }
            if (appInfo.metaData == null) {
                Log.v(LOG_TAG, "meta init 3");
            }

            //app id
            appId = appInfo.metaData.getString("YOFI_APPID").trim();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String deviceName = Build.MODEL;
        String phoneVersion = Build.VERSION.RELEASE;
        String equipment = Build.MODEL;
        try {
            JSONObject params = new JSONObject();
            params.put("appId", appId);
            params.put("deviceName", deviceName);
            params.put("phoneVersion", phoneVersion);
            params.put("phoneModel", equipment);
            params.put("log", errorMsg);
            params.put("timestamp", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(Activity context) {
        AppLog.onResume(context);

        NotchScreenManager.getInstance().setDisplayInNotch(context);
    }

    @Override
    public void onPause(Activity context) {
        AppLog.onPause(context);
    }

    /**
     * Uses mainActivity for the version name, so initialize must have set it. If the server's
     * "need" is NONE, the block on login is cleared. Any other value opens ContainerActivity code
     * 17 with the update type and download URL and blocks login. A failed request clears the
     * block; a malformed answer leaves the flag as it was.
     */
    private void checkUpdate(final Context context) {
        String appVersion = CommonUtils.instance().getAppVersionName(mainActivity);
        WebAPI.checkUpdate(getAppChannel(), appVersion, new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject jsonObject, Header[] headers) {
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    int flag = data.getInt("need");
                    if (flag == Constants.UPDATE_TYPE.NONE.getValue()) {
                        setIsCheckUpdate(false);
                    } else {
                        String url = data.getString("url");
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("FUNCTION_CODE", 17);
                        bundle.putInt("UPDATE_TYPE", flag);
                        bundle.putString("DOWNLOAD_URL", url);
                        intent.putExtras(bundle);
                        intent.setClass(context, ContainerActivity.class);
                        context.startActivity(intent);
                        setIsCheckUpdate(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                setIsCheckUpdate(false);
            }
        });
    }


    @Override
    public void showUserCenter() {
        // Only null stops this call. accessToken and userId start as "", so the user center can
        // open before a login.
        if(accessToken == null)
            return;
        if(userId == null)
            return;
        Activity ctx = YoFiSdkImp.instance().getMainActivity();
        if (ctx != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("FUNCTION_CODE", 8);
            bundle.putString("ACCESS_TOKEN", accessToken);
            intent.putExtras(bundle);
            intent.setClass(ctx, ContainerActivity.class);
            ctx.startActivity(intent);
            ctx.overridePendingTransition(0, 0);
        }
    }

    @Override
    public void showContact(final String roleId, final String roleName, final String serverId) {
        Log.d("showContact", "SQLFunction.content != null");
        Log.d("showContact", "SQLFunction.content.getFlag() == 1");
        Log.d("showContact", "queryMessage");
        final long contentId = SQLFunction.getContentId(mainActivity);
        WebAPI.queryMessage(accessToken, contentId, SQLFunction.MAX_MSG_ID, new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject jsonObject, Header[] headers) {
                int flag = 0;
                ArrayList<Message> msgs = null;
                try {
                    jsonObject.getInt("code");
                    jsonObject.getString("msg");
                    JSONObject object = jsonObject.getJSONObject("data");
                    if (object.has("list")) {
                        JSONArray list = object.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject obj = list.getJSONObject(i);
                            String content = obj.getString("content");
                            int msgType = obj.getInt("msgType");
                            long receiverId = obj.getLong("receiverId");
                            long createTime = obj.getLong("createTime");
                            long id = obj.getLong("contentId");
                            long msgId = obj.getLong("id");

                            Message message = new Message(content, Constants.MESSAGE_TYPE.RECEIVE.getValue(),
                                    msgType, 0L, receiverId, createTime);
                            message.setMsgId(msgId);
                            message.setContentId(id);

                            // The array order must match the column order that SQLFunction.insert
                            // expects. The END marker below is built in the same order.
                            Object[] values = new Object[]{message.getId(), YoFiSdkImp.this.uuid,
                                    message.getContentId(), message.getContent(), message.getData(), message.getPath(),
                                    message.getType(), message.getMsgType(), message.getSenderId(), message.getReceiverId(),
                                    message.getCreateTime(), message.getFlag(), message.getMsgId(), message.getUploaded()};
                            SQLFunction.insert(mainActivity, values);

                            // Keeps the highest id seen, so the next query asks only for newer
                            // messages. For example, with MAX_MSG_ID 4 and ids 5, 9 and 7, it ends
                            // at 9.
                            if (msgId > SQLFunction.MAX_MSG_ID) {
                                SQLFunction.MAX_MSG_ID = msgId;
                            }
                        }
                    }
                    final String uuid = YoFiSdkImp.instance().getUuid();
                    msgs = SQLFunction.query(mainActivity, uuid);

                    // the conversation is still open if its last message is not an END marker
                    Boolean isOpen = false;
                    if (msgs.size() > 0 && msgs.get(msgs.size() - 1).getMsgType() != Constants.MESSAGE_CONTENT_TYPE.END.getValue()) {
                        isOpen = true;
                    }

                    // closeFlag counts only while the conversation is open. A value of 1 adds a
                    // local END marker stamped with the current time in seconds, so the next call
                    // treats the conversation as closed. The flag is also passed to the chat
                    // screen as CONTENT_CLOSED.
                    if (object.has("closeFlag") && isOpen) {
                        flag = object.getInt("closeFlag");
                        if (flag == 1) {
                            final long time = System.currentTimeMillis() / 1000;
                            Message message = new Message("", Constants.MESSAGE_TYPE.RECEIVE.getValue(),
                                    Constants.MESSAGE_CONTENT_TYPE.END.getValue(), 0L, 0L, time);
                            Object[] values = new Object[]{message.getId(), uuid, message.getContentId(),
                                    message.getContent(), message.getData(), message.getPath(), message.getType(),
                                    message.getMsgType(), message.getSenderId(), message.getReceiverId(),
                                    message.getCreateTime(), message.getFlag(), message.getMsgId(), message.getUploaded()};
                            SQLFunction.insert(mainActivity, values);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // msgs is still null if a JSONException came before the local query, and that case
                // also falls back to the contact form.
                if (msgs != null && msgs.size() != 0) {
                    showChat(flag, roleId, roleName, serverId);
                } else {
                    toContactView(roleId, roleName, serverId);
                }
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                JSONObject retObj = new JSONObject();
                try {
                    retObj.put("code", 0);
                    retObj.put("state", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A failed request goes straight to the contact form.
                toContactView(roleId, roleName, serverId);
            }
        });
    }

    /**
     * Opens VerticalContainerActivity with code 19 from mainActivity. The role name, server id and
     * role id are added only when non-null.
     */
    private void toContactView(String roleId, String roleName, String serverId) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", 19);
        if (roleName != null) {
            bundle.putString("roleName", roleName);
        }
        if (serverId != null) {
            bundle.putString("serverId", serverId);
        }
        if (roleId != null) {
            bundle.putString("roleId", roleId);
        }
        intent.putExtras(bundle);
        intent.setClass(mainActivity, VerticalContainerActivity.class);
        mainActivity.startActivity(intent);
        mainActivity.overridePendingTransition(0, 0);
    }

    /**
     * Opens VerticalContainerActivity with code 20. CONTENT_CLOSED is 1 only when this fetch
     * closed the conversation, and 0 otherwise.
     */
    private void showChat(int contentClosed, String roleId, String roleName, String serverId) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", 20);
        bundle.putInt("CONTENT_CLOSED", contentClosed);
        if (roleName != null) {
            bundle.putString("roleName", roleName);
        }
        if (serverId != null) {
            bundle.putString("serverId", serverId);
        }
        if (roleId != null) {
            bundle.putString("roleId", roleId);
        }
        intent.putExtras(bundle);
        intent.setClass(mainActivity, VerticalContainerActivity.class);
        mainActivity.startActivity(intent);
        mainActivity.overridePendingTransition(0, 0);
    }

    @Override
    public void  openCommunity(Activity act, Intent in) {

    }

    @Override
    public void bindPhone(Activity activity, Intent intent, IFlashCallback callback)
    {

    }

    @Override
    public void checkFcm(Activity activity, Intent intent, IFlashCallback callback) {

    }

    @Override
    public void checkRight(Activity activity)
    {

    }

    @Override
    public void submitName(Activity activity, Intent intent, IFlashCallback callback)
    {

    }

    /**
     * Asks NotchScreenManager about mainActivity's screen and passes only the hasNotch result to
     * the callback.
     */
    private void hasNotch(final OnHasNotchCallback cb)
    {
        NotchScreenManager.getInstance().getNotchInfo(this.mainActivity, new INotchScreen.NotchScreenCallback(){
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo)
            {
                cb.onHasNotchSuccess(notchScreenInfo.hasNotch);
            }
        });
    }
}
