/*
 * Builds the switch-account confirmation inside a ContainerActivity. The constructor inflates the
 * layout and wires the two buttons. Every IContainerView callback is a no-op that reports events
 * as unhandled, so the activity keeps its default handling of touch, keys and back.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.widget.WidgetUtil;

/**
 * 切换账号页面UI. Confirm logs the user out and forgets the saved login type, so that the next
 * login shows the login form; result 10 closes the user centre. Cancel only closes this screen.
 */
public class SwitchAccountView implements IContainerView {

    public SwitchAccountView(final ContainerActivity activity, Bundle bundle) {
        // The layout and the button ids below are resolved by name in the host package at run
        // time, so those resources must exist there under exactly these names.
        activity.setContentView(activity.getResources().getIdentifier("yofi_switch_account", "layout", activity.getPackageName()));

        Button okButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_ok", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is logout, then reset the login type, then set the result, then
                // finish; setResult has to come before finish for the result to reach the
                // activity's caller.
                YoFiSdkImp.instance().logout();
                UserManager.instance().setLoginType(-1);
                activity.setResult(10);
                activity.finish();
            }
        });

        Button cancelButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_cancel", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Answering false lets ContainerActivity close the screen on back with no result set, the same
     * outcome as Cancel.
     */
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

    }
}
