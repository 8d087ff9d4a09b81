// Plain stand-in for ByteDance's AppLog analytics SDK, which no package registry serves: it only
// logs the game events it would report.
package com.bytedance.applog;

import android.util.Log;

public class GameReportHelper {
    public static void onEventRegister(String method, boolean success) {
        Log.d(AppLog.LOG_TAG, "register method=" + method + " success=" + success);
    }

    public static void onEventPurchase(String type, String name, String id, int count, String channel,
                                       String currency, boolean success, int amount) {
        Log.d(AppLog.LOG_TAG, "purchase amount=" + amount + " success=" + success);
    }
}
