// Plain stand-in for ByteDance's AppLog analytics SDK, which no package registry serves: it only
// logs what it would report.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {
    static final String LOG_TAG = "AppLog";

    public static void init(Context context, InitConfig config) {
        Log.d(LOG_TAG, "init aid=" + config.aid + " channel=" + config.channel);
    }

    public static void onResume(Context context) {
        Log.d(LOG_TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(LOG_TAG, "pause " + context.getClass().getSimpleName());
    }
}
