/*
 * Shows a "logging in" screen with the user's nickname and a spinning circle, then reports back
 * after a short wait. A Timer fires once after 2 seconds and posts to mHandler, which sets result
 * 1801 with the LOGIN_TYPE from the bundle and finishes the activity. The switch button ends the
 * screen early with result 18. onDestory cancels the timer.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.widget.WidgetUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 登录中页面UI
 */
public class LogingView implements IContainerView {
    /**
     * Created with the instance, so posts run on the looper of the constructing thread rather than
     * on the Timer's own thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Held as a field so onDestory can cancel it.
     */
    private Timer timer;

    public LogingView(final ContainerActivity activity, Bundle bundle) {
        activity.setContentView(activity.getResources().getIdentifier("loging", "layout", activity.getPackageName()));
        // getInt returns 0 when the bundle has no LOGIN_TYPE; the value is passed back unchanged
        // in the 1801 result.
        final int loginType = bundle.getInt("LOGIN_TYPE");

        TextView textView = (TextView) activity.findViewById(activity.getResources().getIdentifier("tv_nickname", "id", activity.getPackageName()));
        textView.setText(UserManager.instance().getNickname());

        ImageView imageView = (ImageView) activity.findViewById(activity.getResources().getIdentifier("img_circle", "id", activity.getPackageName()));
        Animation animation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("rotate_repeat", "anim", activity.getPackageName()));
        imageView.startAnimation(animation);

        Button button = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_switch", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 18 lets the caller tell a user-chosen switch apart from the automatic
                // 1801 completion.
                activity.setResult(18);
                activity.finish();
            }
        });

        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer thread, so the result and finish are posted to
                // mHandler.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("LOGIN_TYPE", loginType);
                        activity.setResult(1801, intent);
                        activity.finish();
                    }
                });
            }
        };

        // A single run, 2000 ms after construction.
        timer.schedule(task, 2000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {

    }

	@Override
	public void onResume() {
		
	}


    @Override
    public void onDestory() {
        // Stops the task if it has not fired yet, so a screen torn down early does not report
        // 1801.
        timer.cancel();
    }

}
