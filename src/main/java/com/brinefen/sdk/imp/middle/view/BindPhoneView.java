/*
 * Drives the bind-phone screen. The constructor finds the views by name, decides once from the
 * saved login type whether the password field shows, and wires three buttons. The code button
 * checks the phone field and passes the full number to codeButton.request. The confirm button
 * repeats that check, validates the code and password, then calls LittleApiImp.bindPhone with the
 * bundle's ACCESS_TOKEN while a LoadingDialog shows. On success the full number goes to both
 * UserManager's session and YoFiSdkImp before the activity finishes with 9; on failure the server
 * message is toasted and the screen stays.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.imp.middle.manager.LittleApiImp;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.utils.ToastUtils;
import com.brinefen.sdk.web.RPC;
import com.brinefen.sdk.widget.VerifyCodeButton;
import com.brinefen.sdk.widget.WidgetUtil;


import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 绑定手机页面UI. Phone, SMS code and, for an account that has no password (one not logged in by
 * phone), a password. Bound or left by back, it finishes with result 9.
 */
public class BindPhoneView implements IContainerView {
    private ContainerActivity activity;
    private EditText editUser;
    private EditText editVerify;
    private EditText editPassword;
    private Button btnVerify;
    private boolean needPassword;
    private VerifyCodeButton codeButton;

    public BindPhoneView(final ContainerActivity activity, Bundle bundle) {
        this.activity = activity;
        final String accessToken = bundle.getString("ACCESS_TOKEN");
        // An account logged in by phone already has a password; any other has none to keep.
        needPassword = UserManager.instance().getLoginType() != Constants.LOGIN_TYPE.PHONE.getValue();

        activity.setContentView(activity.getResources().getIdentifier("yofi_bind_phone", "layout", activity.getPackageName()));
        editUser = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_user", "id", activity.getPackageName()));
        editVerify = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_verify", "id", activity.getPackageName()));
        editPassword = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_pwd", "id", activity.getPackageName()));
        // GONE takes the field out of the layout, and the confirm handler then sends "" as the
        // password.
        editPassword.setVisibility(needPassword ? View.VISIBLE : View.GONE);

        btnVerify = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_verify", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(btnVerify);
        codeButton = new VerifyCodeButton(activity, btnVerify);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPhone()) {
                    return;
                }
                // The request gets the region-prefixed number built by phoneNumber(), not the raw
                // field text.
                codeButton.request(phoneNumber(), 3);
            }
        });

        Button btnOk = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_ok", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPhone()) {
                    return;
                }
                // The code is trimmed but the password is not, so spaces count toward the
                // password's length and validity check.
                String verifyCode = editVerify.getText().toString().trim();
                String password = needPassword ? editPassword.getText().toString() : "";
                if (verifyCode.length() == 0) {
                    showString("yofi_no_verifycode");
                    return;
                }
                if (needPassword) {
                    if (password.length() == 0) {
                        showString("yofi_no_password");
                        return;
                    } else if (password.length() < 6 || password.length() > 20) {
                        showString("yofi_password_length_too_short");
                        return;
                    } else if (!CommonUtils.instance().isValidPassword(password)) {
                        showString("login_password_hint");
                        return;
                    }
                }

                final String phoneNumber = phoneNumber();
                // An empty text makes the dialog show the spinner alone.
                final LoadingDialog dialog = new LoadingDialog(activity, "");
                dialog.show();
                // When needPassword is false, password is "" here because the field was never
                // read.
                LittleApiImp.bindPhone(accessToken, phoneNumber, password, verifyCode, new RPC.Callback() {
                    @Override
                    public void onSuccess(JSONObject json, Header[] headers) {
                        // The dialog is dismissed first on both paths, so the spinner never stays
                        // over the screen after the answer.
                        dialog.dismiss();
                        // Both stores get the same prefixed value, "+" followed by the region_code
                        // string and the trimmed 11 digits.
                        UserManager.instance().setPhoneNumber(phoneNumber);
                        YoFiSdkImp.instance().setPhone(phoneNumber);
                        activity.setResult(9);
                        activity.finish();
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        dialog.dismiss();
                        // The activity stays open with the entered values, so the player can
                        // correct them and confirm again.
                        ToastUtils.show(activity, message);
                    }
                });
            }
        });

        Button btnBack = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_back", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by this button reports the same result 9 as a successful bind.
                activity.setResult(9);
                activity.finish();
            }
        });
    }

    /**
     * The phone checks of the register screen: not empty, 11 characters after trimming.
     */
    private boolean checkPhone() {
        // Only the length is checked after trimming, not that the characters are digits; a
        // 12-character entry with one leading space passes.
        String user = editUser.getText().toString().trim();
        if (user.length() == 0) {
            showString("yofi_no_account");
            return false;
        } else if (user.length() != 11) {
            showString("yofi_account_length_too_short");
            return false;
        }
        return true;
    }

    private String phoneNumber() {
        // Trims the field the same way as checkPhone, so the digits that were checked are the
        // digits that are sent.
        return "+" + activity.getResources().getString(activity.getResources().getIdentifier("region_code", "string", activity.getPackageName()))
                + editUser.getText().toString().trim();
    }

    private void showString(String name) {
        // The message is looked up by resource name in the app's strings at run time.
        ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName())));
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
        // This is the view's only cleanup; codeButton is always set in the constructor, so it is
        // never null here.
        codeButton.cancel();
    }
}
