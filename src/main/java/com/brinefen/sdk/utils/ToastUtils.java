package com.brinefen.sdk.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * Short toasts, posted to the activity's UI thread so that any thread may call show.
 */
public class ToastUtils {

    public static void show(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
