package com.brinefen.sdk.imp.middle.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.data.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's saved accounts and session. Saved accounts, the tourist account, the login type,
 * the third-party token, the online times and the stage counters live in the private "YoFiUser"
 * preferences. The session (tourist, authenticated, age, phone) and the holidays are kept in
 * memory only. init must run before any other call.
 */
public class UserManager {
    static final String LOG_TAG = "UserManager";

    private static final String PREFS_NAME = "YoFiUser";
    private static final String KEY_USER_LIST = "user_list";
    private static final String KEY_DEFAULT_USER = "default_user";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOURIST_USER = "tourist_user";
    private static final String KEY_TOURIST_PASSWORD = "tourist_password";
    private static final String KEY_ONLINE_TIME = "online_time_";
    private static final String KEY_TOURIST_ONLINE_TIME = "tourist_online_time_";
    private static final String KEY_GAME_STAGE = "game_stage";
    private static final String KEY_SDK_STAGE = "sdk_stage";

    private static UserManager instance = null;

    private SharedPreferences settings = null;

    // session
    private boolean tourist = false;
    private boolean authened = false;
    private int age = 0;
    private String phoneNumber = "";

    // holidays as yyyyMMdd, given by the server with every login
    private Set<Integer> holidays = new HashSet<Integer>();

    // Running timers. Durations are measured on SystemClock.elapsedRealtime(); the wall clock only
    // names the day that a piece of online time is booked to. A start of -1 means stopped.
    private String timerIdCard = "";
    private long timerStart = -1;
    private long touristTimerStart = -1;

    public static UserManager instance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public void init(Context context) {
        settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
    }

    //---------------------saved accounts---------------------

    /**
     * Makes this account the current one (default user, password, login type, nickname) and
     * records it at the top of the saved list.
     */
    public void saveUserInfo(String username, String password, int loginType, String nickname) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_DEFAULT_USER, username);
        editor.putString(KEY_PASSWORD, password);
        editor.putInt(KEY_LOGIN_TYPE, loginType);
        editor.putString(KEY_NICKNAME, nickname);
        editor.commit();
        putUser(new UserInfo(username, password, loginType, nickname));
    }

    /**
     * Records the account at the top of the saved list. An entry already saved under this
     * username keeps its login type and nickname; a new one is a phone account.
     */
    public void put(String username, String password) {
        int loginType = Constants.LOGIN_TYPE.PHONE.getValue();
        String nickname = "";
        for (UserInfo info : getUserInfoList()) {
            if (info.getUsername().equals(username)) {
                loginType = info.getLoginType();
                nickname = info.getNickname();
                break;
            }
        }
        putUser(new UserInfo(username, password, loginType, nickname));
    }

    /**
     * Saved accounts, the most recently saved first, one per username.
     */
    public List<UserInfo> getUserInfoList() {
        List<UserInfo> list = new ArrayList<UserInfo>();
        try {
            JSONArray array = new JSONArray(settings.getString(KEY_USER_LIST, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                list.add(new UserInfo(obj.getString("username"), obj.getString("password"),
                        obj.getInt("loginType"), obj.getString("nickname")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private void putUser(UserInfo userInfo) {
        List<UserInfo> list = getUserInfoList();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getUsername().equals(userInfo.getUsername())) {
                list.remove(i);
            }
        }
        list.add(0, userInfo);
        saveUserList(list);
    }

    private void saveUserList(List<UserInfo> list) {
        JSONArray array = new JSONArray();
        try {
            for (UserInfo info : list) {
                JSONObject obj = new JSONObject();
                obj.put("username", info.getUsername());
                obj.put("password", info.getPassword());
                obj.put("loginType", info.getLoginType());
                obj.put("nickname", info.getNickname() == null ? "" : info.getNickname());
                array.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_USER_LIST, array.toString());
        editor.commit();
    }

    public String getDefaultUser() {
        return settings.getString(KEY_DEFAULT_USER, "");
    }

    public String getPassword() {
        return settings.getString(KEY_PASSWORD, "");
    }

    /**
     * The current account's new password, in the current fields and in its saved-list entry.
     */
    public void saveUserPassword(String newPassword) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_PASSWORD, newPassword);
        editor.commit();

        String username = getDefaultUser();
        List<UserInfo> list = getUserInfoList();
        for (UserInfo info : list) {
            if (info.getUsername().equals(username)) {
                info.setPassword(newPassword);
            }
        }
        saveUserList(list);
    }

    /**
     * -1 when no login has been saved.
     */
    public int getLoginType() {
        return settings.getInt(KEY_LOGIN_TYPE, -1);
    }

    public void setLoginType(int loginType) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_LOGIN_TYPE, loginType);
        editor.commit();
    }

    /**
     * A third-party login (WeChat code, QQ access token). openId is not kept: nothing reads it.
     */
    public void saveToken(int loginType, String token, String openId, String nickname) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_LOGIN_TYPE, loginType);
        editor.putString(KEY_TOKEN, token);
        editor.putString(KEY_NICKNAME, nickname);
        editor.commit();
    }

    public String getToken() {
        return settings.getString(KEY_TOKEN, "");
    }

    /**
     * The tourist account the server made for this device.
     */
    public void saveTouristInfo(String loginName, String password, String nickname) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_TOURIST_USER, loginName);
        editor.putString(KEY_TOURIST_PASSWORD, password);
        editor.putInt(KEY_LOGIN_TYPE, Constants.LOGIN_TYPE.TOURIST.getValue());
        editor.putString(KEY_NICKNAME, nickname);
        editor.commit();
    }

    /**
     * A tourist login whose answer carried no account: the saved tourist account is kept.
     */
    public void saveTouristInfo(String nickname) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_LOGIN_TYPE, Constants.LOGIN_TYPE.TOURIST.getValue());
        editor.putString(KEY_NICKNAME, nickname);
        editor.commit();
    }

    public String getTouristUser() {
        return settings.getString(KEY_TOURIST_USER, "");
    }

    public String getTouristPassword() {
        return settings.getString(KEY_TOURIST_PASSWORD, "");
    }

    public String getNickname() {
        return settings.getString(KEY_NICKNAME, "");
    }

    //---------------------session---------------------

    public void setTourist(boolean tourist) {
        this.tourist = tourist;
    }

    public boolean isTourist() {
        return tourist;
    }

    public void setAuthen(boolean authened) {
        this.authened = authened;
    }

    public boolean isAuthened() {
        return authened;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAge() {
        return age;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * "" when the session has no phone.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * After a logout: the session goes back to its defaults and both online timers stop (the time
     * played so far stays booked).
     */
    public void clearSession() {
        stopTimer();
        stopTouristTimer();
        tourist = false;
        authened = false;
        age = 0;
        phoneNumber = "";
    }

    //---------------------holidays---------------------

    public void addHoliday(int day) {
        holidays.add(day);
    }

    /**
     * Whether today (yyyyMMdd on the device clock) is one of the added holidays.
     */
    public boolean isHoliday() {
        return holidays.contains(Integer.valueOf(today()));
    }

    private String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis()));
    }

    //---------------------anti-addiction timers---------------------

    /**
     * Starts counting online time for this ID card. A timer already running (for any card) is
     * stopped and booked first.
     */
    public void startTimer(String idCard) {
        stopTimer();
        timerIdCard = idCard;
        timerStart = SystemClock.elapsedRealtime();
        Log.d(LOG_TAG, "startTimer");
    }

    public void stopTimer() {
        bookTimer();
        timerStart = -1;
    }

    /**
     * Seconds the last started ID card has played today, the running part included.
     */
    public long getOnlineTime() {
        bookTimer();
        return settings.getLong(KEY_ONLINE_TIME + timerIdCard + "_" + today(), 0);
    }

    /**
     * Adds the time run since timerStart to today's total and restarts the count from now.
     */
    private void bookTimer() {
        if (timerStart == -1) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        timerStart = addOnlineTime(KEY_ONLINE_TIME + timerIdCard + "_" + today(), timerStart, now);
    }

    public void startTouristTimer() {
        stopTouristTimer();
        touristTimerStart = SystemClock.elapsedRealtime();
        Log.d(LOG_TAG, "startTouristTimer");
    }

    public void stopTouristTimer() {
        bookTouristTimer();
        touristTimerStart = -1;
    }

    /**
     * Seconds the tourist account has played today on this device, the running part included.
     */
    public long getTouristOnlineTime() {
        bookTouristTimer();
        return settings.getLong(KEY_TOURIST_ONLINE_TIME + today(), 0);
    }

    private void bookTouristTimer() {
        if (touristTimerStart == -1) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        touristTimerStart = addOnlineTime(KEY_TOURIST_ONLINE_TIME + today(), touristTimerStart, now);
    }

    /**
     * Books the whole seconds between start and now under key and returns the new start, which
     * keeps the leftover milliseconds for the next booking.
     */
    private long addOnlineTime(String key, long start, long now) {
        long seconds = (now - start) / 1000;
        if (seconds > 0) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(key, settings.getLong(key, 0) + seconds);
            editor.commit();
        }
        return start + seconds * 1000;
    }

    //---------------------stages---------------------

    public int getGameStage() {
        return settings.getInt(KEY_GAME_STAGE, 0);
    }

    public void setGameStage(int stage) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_GAME_STAGE, stage);
        editor.commit();
    }

    public int getSdkStage() {
        return settings.getInt(KEY_SDK_STAGE, 0);
    }

    public void setSdkStage(int stage) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_SDK_STAGE, stage);
        editor.commit();
    }
}
