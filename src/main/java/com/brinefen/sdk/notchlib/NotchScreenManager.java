package com.brinefen.sdk.notchlib;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Display cutout handling through the platform API (Android 9, API 28, and later). Older systems
 * report no notch and keep their default layout.
 */
public class NotchScreenManager {
    private static NotchScreenManager instance = null;

    public static NotchScreenManager getInstance() {
        if (instance == null) {
            instance = new NotchScreenManager();
        }
        return instance;
    }

    /**
     * Lets the activity's window extend into the cutout on the short edges.
     */
    public void setDisplayInNotch(Activity activity) {
        if (Build.VERSION.SDK_INT >= 28) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }

    /**
     * Reads the cutout from the window's insets. The read is posted to the decor view, so it runs
     * once the view is attached and the callback comes later on the UI thread.
     */
    public void getNotchInfo(Activity activity, final INotchScreen.NotchScreenCallback callback) {
        final INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
        if (Build.VERSION.SDK_INT < 28) {
            callback.onResult(info);
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        decorView.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = decorView.getRootWindowInsets();
                if (insets != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    info.hasNotch = cutout != null && !cutout.getBoundingRects().isEmpty();
                }
                callback.onResult(info);
            }
        });
    }
}
