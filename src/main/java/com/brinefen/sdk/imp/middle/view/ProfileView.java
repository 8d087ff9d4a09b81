/*
 * Shows either the user agreement or the privacy policy, choosing a title and content string pair
 * by the bundle's PROFILE int. btn_back ends the screen with result 11, and the system back is
 * left unhandled.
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
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.widget.WidgetUtil;

/**
 * The user agreement (PROFILE = PROFILE_TYPE.USER) or the privacy policy (PROFILE_TYPE.PRIVATE),
 * opened from the registration screen. The back button closes it.
 */
public class ProfileView implements IContainerView {

    public ProfileView(final ContainerActivity activity, Bundle bundle) {
        activity.setContentView(activity.getResources().getIdentifier("yofi_profile", "layout", activity.getPackageName()));

        String title = "profile_user_title";
        String content = "profile_user_content";
        // getInt returns 0 when PROFILE is absent, so only a value equal to PROFILE_TYPE.PRIVATE
        // picks the privacy pair; any other value shows the user agreement.
        if (bundle.getInt("PROFILE") == Constants.PROFILE_TYPE.PRIVATE.getValue()) {
            title = "profile_private_title";
            content = "profile_private_content";
        }

        TextView titleTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("tv_title", "id", activity.getPackageName()));
        // Both texts come from string resources by name, so a new profile type needs a new name
        // pair here and in the resources.
        titleTextView.setText(activity.getResources().getString(activity.getResources().getIdentifier(title, "string", activity.getPackageName())));
        TextView contentTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("tv_content", "id", activity.getPackageName()));
        contentTextView.setText(activity.getResources().getString(activity.getResources().getIdentifier(content, "string", activity.getPackageName())));

        Button backButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_back", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 11 is the only result this screen sets.
                activity.setResult(11);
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
        // Returns false: this view does not handle back itself.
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
