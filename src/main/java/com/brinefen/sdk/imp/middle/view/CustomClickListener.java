package com.brinefen.sdk.imp.middle.view;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that tells repeated taps apart: a click coming less than one second after the
 * previous click goes to onFastClick, any other to onSingleClick. The time is taken from
 * SystemClock.elapsedRealtime().
 */
public abstract class CustomClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_DELAY_TIME = 1000;

    private long mLastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long time = SystemClock.elapsedRealtime();
        long elapsed = time - mLastClickTime;
        mLastClickTime = time;
        if (elapsed < MIN_CLICK_DELAY_TIME) {
            onFastClick();
        } else {
            onSingleClick();
        }
    }

    protected abstract void onSingleClick();

    protected abstract void onFastClick();
}
