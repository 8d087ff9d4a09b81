/*
 * Resets the password of an 11-digit phone account in two steps. btn_verify checks the number and
 * asks VerifyCodeButton for an SMS code of type 2. btn_ok checks number, code and new password and
 * sends them through LittleApiImp.changePassword. Both requests build the number with phoneNumber,
 * so they address the same number. A successful reset may update the stored password, then closes
 * the screen; a failed one only shows the server's message.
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
 * 忘记密码页面UI: a new password for a registered phone, confirmed by an SMS code (type 2).
 * Leaving it, by the back button or after a reset, reports result 6 to the login screen.
 */
public class ForgetPasswordView implements IContainerView {
    /**
     * The container this view draws into; every layout, id and string is looked up by name in its
     * package through getIdentifier.
     */
    private ContainerActivity activity;
    private EditText editUser;
    private EditText editVerify;
    private EditText editPassword;
    private Button btnVerify;
    private VerifyCodeButton codeButton;

    public ForgetPasswordView(final ContainerActivity activity, Bundle bundle) {
        this.activity = activity;
        // getIdentifier resolves names at runtime and returns 0 for a name it cannot find, so
        // resource names here must match the resources exactly.
        activity.setContentView(activity.getResources().getIdentifier("yofi_forget_password", "layout", activity.getPackageName()));

        editUser = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_user", "id", activity.getPackageName()));
        editVerify = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_verify", "id", activity.getPackageName()));
        editPassword = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_pwd", "id", activity.getPackageName()));

        btnVerify = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_verify", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(btnVerify);
        // One VerifyCodeButton wraps btnVerify for the whole screen; the same instance handles
        // every code request and is cancelled in onDestory.
        codeButton = new VerifyCodeButton(activity, btnVerify);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account checks match btn_ok's in the same order: an empty field shows
                // yofi_no_account, and any length but 11 shows yofi_account_length_too_short, e.g.
                // a 10-digit entry.
                String user = editUser.getText().toString().trim();
                if (user.length() == 0) {
                    showString("yofi_no_account");
                    return;
                } else if (user.length() != 11) {
                    showString("yofi_account_length_too_short");
                    return;
                }

                // The number goes out in international form, e.g. entry 12345678901 with
                // region_code 86 becomes +8612345678901.
                codeButton.request(phoneNumber(user), 2);
            }
        });

        Button btnOk = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_ok", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = editUser.getText().toString().trim();
                // The password is not trimmed, so spaces count toward its length and reach
                // isValidPassword; user and code are trimmed.
                String password = editPassword.getText().toString();
                String verifycode = editVerify.getText().toString().trim();
                // Only the first failing check is shown, in this order: account, code, empty
                // password, length outside 6 to 20 inclusive, then isValidPassword; e.g. a
                // 5-character password stops at yofi_password_length_too_short.
                if (user.length() == 0) {
                    showString("yofi_no_account");
                } else if (user.length() != 11) {
                    showString("yofi_account_length_too_short");
                } else if (verifycode.length() == 0) {
                    showString("yofi_no_verifycode");
                } else if (password.length() == 0) {
                    showString("new_password_empty");
                } else if (password.length() < 6 || password.length() > 20) {
                    showString("yofi_password_length_too_short");
                } else if (!CommonUtils.instance().isValidPassword(password)) {
                    showString("login_password_hint");
                } else {
                    changePassword(user, password, verifycode);
                }
            }
        });

        Button btnBack = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_back", "id", activity.getPackageName()));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 6 is also what onBackPressed and a successful reset set.
                activity.setResult(6);
                activity.finish();
            }
        });
    }

    private String phoneNumber(String user) {
        // Concatenates '+', the region_code string and the 11 digits; both the code request and
        // the reset use it.
        return "+" + activity.getResources().getString(activity.getResources().getIdentifier("region_code", "string", activity.getPackageName())) + user;
    }

    private void showString(String name) {
        // Toasts the string resource of that name from the app's package.
        ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName())));
    }

    private void changePassword(final String user, final String password, String verifycode) {
        // The dialog stays up for the whole request; both callbacks dismiss it before anything
        // else.
        final LoadingDialog dialog = new LoadingDialog(activity, "");
        dialog.show();
        LittleApiImp.changePassword(phoneNumber(user), password, verifycode, CommonUtils.instance().getAppVersionName(activity), new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject json, Header[] headers) {
                dialog.dismiss();
                // Compares the bare entry, without the region prefix, with UserManager's default
                // user; only on a match is the saved password replaced with the new one.
                if (user.equals(UserManager.instance().getDefaultUser())) {
                    UserManager.instance().saveUserPassword(password);
                }
                showString("forget_password_success");
                activity.setResult(6);
                activity.finish();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                dialog.dismiss();
                // On failure the screen stays open with its fields filled, so the player can
                // retry.
                ToastUtils.show(activity, message);
            }
        });
    }

    /**
     * Touch and key events are not consumed by this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The system back reports 6 too, so the login screen shows its form again.
     */
    @Override
    public boolean onBackPressed() {
        // Only the result is set here; unlike btnBack this does not call finish, and it returns
        // false.
        activity.setResult(6);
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
        // Cancels the code button when the container is destroyed.
        codeButton.cancel();
    }
}
