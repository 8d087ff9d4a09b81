/*
 * Wraps an existing Button. request shows a loading dialog while WebAPI.getVerifyCode runs. On
 * success it starts a once-a-second Timer that counts the label down and then restores the
 * verify_button_text string and re-enables the button. The timer thread only computes the count;
 * every view change is posted to the UI thread. timer holds the most recent countdown so that
 * cancel can stop it.
 */
package com.brinefen.sdk.widget;

import android.app.Activity;
import android.widget.Button;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.utils.ToastUtils;
import com.brinefen.sdk.web.RPC;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * An SMS-code button: it asks the server to send a code, then stays disabled for 60 seconds,
 * showing the seconds left, and gets its label back, as on the register screen. The screen
 * cancels it when it closes.
 */
public class VerifyCodeButton {
    private final Activity activity;
    private final Button button;
    /**
     * The countdown started last; it stays null until the first successful request.
     */
    private Timer timer;

    public VerifyCodeButton(Activity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    /** type: the SMS code's use (2 retrieve password, 3 bind phone); a failure shows the server's message. */
    public void request(String phoneNumber, int type) {
        // The dialog is dismissed on both the success and the failure path, so it never outlives
        // the request.
        final LoadingDialog dialog = new LoadingDialog(activity, "");
        dialog.show();
        WebAPI.getVerifyCode(phoneNumber, type, YoFiSdkImp.instance().getAppChannel(), CommonUtils.instance().getAppVersionName(activity), activity.getPackageName(), new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject json, Header[] headers) {
                dialog.dismiss();
                startCountdown();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                dialog.dismiss();
                ToastUtils.show(activity, message);
            }
        });
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void startCountdown() {
        button.setEnabled(false);
        // Kept in a local as well as in the field, so the task cancels its own Timer even if a
        // later request replaces timer.
        final Timer countdown = new Timer();
        timer = countdown;
        countdown.schedule(new TimerTask() {
            // Starts at 61 and is decremented before use. The first tick runs at once (delay 0)
            // and shows 60; the 61st tick, 60 seconds later, reaches 0.
            int t = 61;

            @Override
            public void run() {
                t--;
                // Copied into a final local because the posted Runnable runs later, by which time
                // t may have moved on.
                final int left = t;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (left == 0) {
                            button.setText(activity.getResources().getString(activity.getResources().getIdentifier("verify_button_text", "string", activity.getPackageName())));
                            button.setEnabled(true);
                        } else {
                            button.setText(String.valueOf(left));
                        }
                    }
                });
                // The timer cancels itself right after posting the 0 tick, so the count never goes
                // below 0 and the label is restored exactly once.
                if (left == 0) {
                    countdown.cancel();
                }
            }
        }, 0, 1000);
    }
}
