package com.brinefen.sdk.widget;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Pressed look for SDK buttons, and the SMS-code button's countdown.
 */
public class WidgetUtil {

    /**
     * The button dims while a finger is down on it. The touch is not consumed, so the button's
     * own click handling still runs.
     */
    public static void setButtonStateChangeListener(Button button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.6f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The SMS-code button stays disabled for 60 seconds, showing the seconds left, then gets its
     * label back, as on the register screen. The screen cancels the returned timer when it closes.
     */
    public static Timer startCountdown(final Activity activity, final Button btnVerify) {
        btnVerify.setEnabled(false);
        final Timer countdown = new Timer();
        countdown.schedule(new TimerTask() {
            int t = 61;

            @Override
            public void run() {
                t--;
                final int left = t;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (left == 0) {
                            btnVerify.setText(activity.getResources().getString(activity.getResources().getIdentifier("verify_button_text", "string", activity.getPackageName())));
                            btnVerify.setEnabled(true);
                        } else {
                            btnVerify.setText(String.valueOf(left));
                        }
                    }
                });
                if (left == 0) {
                    countdown.cancel();
                }
            }
        }, 0, 1000);
        return countdown;
    }
}
