package com.brinefen.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device, version, network and signing helpers. init must run before isNetWorkActive, getIMEI
 * and dpToPx, which use the context given there.
 */
public class CommonUtils {
    static final String LOG_TAG = "CommonUtils";

    private static CommonUtils instance = null;

    private Context context = null;

    public static CommonUtils instance() {
        if (instance == null) {
            instance = new CommonUtils();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isNetWorkActive() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * "" when the package has no version name.
     */
    public String getAppVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pi.versionName != null) {
                return pi.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The version code as text, "" when it cannot be read.
     */
    public String getAppVersionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The telephony device id when the app may read it, else ANDROID_ID, else "".
     */
    public String getIMEI() {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                deviceId = tm.getDeviceId();
            }
        } catch (Exception e) {
            // SecurityException without READ_PHONE_STATE, and always from Android 10 on
            Log.d(LOG_TAG, "device id not readable");
        }
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (deviceId == null) {
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * A random id made on first use and kept in the private "YoFiDevice" preferences, so it stays
     * the same for this installation.
     */
    public String getUniqueID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("YoFiDevice", Activity.MODE_PRIVATE);
        String uniqueId = prefs.getString("unique_id", "");
        if (uniqueId.length() == 0) {
            uniqueId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("unique_id", uniqueId);
            editor.commit();
        }
        return uniqueId;
    }

    /**
     * Lowercase hex MD5 of "k1=v1&k2=v2&...&key=appKey": every key of params but "sign", sorted
     * ascending, each value as its toString(), appKey from YoFiSdkImp.
     */
    public String getSign(JSONObject params) {
        List<String> keys = new ArrayList<String>();
        Iterator<String> it = params.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (!key.equals("sign")) {
                keys.add(key);
            }
        }
        Collections.sort(keys);

        StringBuilder sb = new StringBuilder();
        try {
            for (String key : keys) {
                sb.append(key).append("=").append(params.get(key).toString()).append("&");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append("key=").append(YoFiSdkImp.instance().getAppKey());
        return md5(sb.toString());
    }

    /**
     * What the server stores for a password: "" for "", else its lowercase hex MD5.
     */
    public String getPassword(String password) {
        if (password.length() == 0) {
            return "";
        }
        return md5(password);
    }

    /**
     * Only letters and digits, with at least one of each.
     */
    public boolean isValidPassword(String password) {
        return password.matches("[A-Za-z0-9]*[A-Za-z][A-Za-z0-9]*")
                && password.matches("[A-Za-z0-9]*[0-9][A-Za-z0-9]*");
    }

    public int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private static String md5(String text) {
        char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            char[] str = new char[md.length * 2];
            int k = 0;
            for (byte b : md) {
                str[k++] = hexDigits[b >>> 4 & 0xf];
                str[k++] = hexDigits[b & 0xf];
            }
            return new String(str);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
