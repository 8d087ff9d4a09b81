/*
 * Fills the container activity with the yofi_addiction layout, finding the layout and its views by
 * name at run time. It puts the CONTENT string from the launch bundle into the text view. Tapping
 * the button and pressing back both give the activity result 15, and the view handles no touches,
 * keys or results of its own.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.widget.WidgetUtil;

/**
 * 防沉迷提示页面UI
 * Shows CONTENT; its button (and back) ends the screen with result 15.
 */
public class AddictionView implements IContainerView {
    private ContainerActivity containerActivity;

    public AddictionView(final ContainerActivity activity, Bundle bundle) {
        // Kept in a field so onBackPressed can finish the same activity that the constructor
        // filled.
        containerActivity = activity;
        activity.setContentView(activity.getResources().getIdentifier("yofi_addiction", "layout", activity.getPackageName()));

        TextView contentTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("content", "id", activity.getPackageName()));
        // The "" default leaves the text empty when the bundle has no CONTENT, instead of setting
        // null.
        contentTextView.setText(bundle.getString("CONTENT", ""));

        Button okButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_ok", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setResult(15);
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

    @Override
    public boolean onBackPressed() {
        // Back reports the same result 15 as the button, so the caller cannot tell the two exits
        // apart.
        containerActivity.setResult(15);
        containerActivity.finish();
        return true;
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
