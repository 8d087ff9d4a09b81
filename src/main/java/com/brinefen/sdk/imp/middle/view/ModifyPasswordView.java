/*
 * Builds the change-password form and its submit flow. On OK it reads the three fields and checks
 * them locally in a fixed order, stopping at the first failure with a toast. Only then does it
 * call LittleApiImp.modifyPassword with the token from the bundle. On success the new password is
 * stored through UserManager, and the screen closes with result 13. A token error logs the user
 * out through the SDK login callback.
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
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.imp.middle.manager.LittleApiImp;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.utils.ToastUtils;
import com.brinefen.sdk.web.RPC;
import com.brinefen.sdk.web.WebResult;
import com.brinefen.sdk.widget.WidgetUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码页面UI
 */
public class ModifyPasswordView implements IContainerView {

    /**
     * The bundle is final because the click handler reads ACCESS_TOKEN from it at click time, not
     * at construction.
     */
    public ModifyPasswordView(final ContainerActivity activity, final Bundle bundle) {
        activity.setContentView(activity.getResources().getIdentifier("modify_password", "layout", activity.getPackageName()));
        final EditText oldPasswordEditText = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_old_pass", "id", activity.getPackageName()));
        final EditText newPasswordEditText = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_new_pass", "id", activity.getPackageName()));
        final EditText reNewPasswordEditText = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_renew_pass", "id", activity.getPackageName()));

        Button okButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_ok", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(okButton);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String accessToken = bundle.getString("ACCESS_TOKEN");
                // All three inputs are trimmed, so "  abc123 " is checked and sent as "abc123".
                final String oldPassword = oldPasswordEditText.getText().toString().trim();
                final String newPassword = newPasswordEditText.getText().toString().trim();
                final String reNewPassword = reNewPasswordEditText.getText().toString().trim();

                if (oldPassword.length() == 0) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("old_password_empty","string",activity.getPackageName())));
                    return;
                }

                // The old password is compared against the copy UserManager holds, so a mismatch
                // is rejected before any request.
                if (!oldPassword.equals(UserManager.instance().getPassword())) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("old_password_error","string",activity.getPackageName())));
                    return;
                }

                if (newPassword.length() == 0) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("new_password_empty","string",activity.getPackageName())));
                    return;
                }

                // The bounds are inclusive: 5 characters is rejected, while 6 and 20 pass.
                if (newPassword.length() < 6 || newPassword.length() > 20) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("yofi_password_length_too_short","string",activity.getPackageName())));
                    return;
                }

                // Character rules come from CommonUtils.isValidPassword, and this check runs only
                // after the length check passes.
                if (!CommonUtils.instance().isValidPassword(newPassword)) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("login_password_hint","string",activity.getPackageName())));
                    return;
                }

                // A new password equal to the old one is refused even when every other check
                // passes.
                if (oldPassword.equals(newPassword)) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("new_password_equal_old_password","string",activity.getPackageName())));
                    return;
                }

                // The confirmation is checked last, so users see the earlier rule messages first.
                if (!reNewPassword.equals(newPassword)) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("renew_password_not_equal_new_password","string",activity.getPackageName())));
                    return;
                }

                // The dialog is created only once all checks pass, and both callbacks dismiss it.
                final LoadingDialog dialog = new LoadingDialog(activity, "");
                dialog.show();
                LittleApiImp.modifyPassword(accessToken, oldPassword, newPassword, new RPC.Callback() {

                    @Override
                    public void onSuccess(JSONObject json, Header[] headers) {
                        dialog.dismiss();

                        UserManager.instance().saveUserPassword(newPassword);

                        //关闭界面
                        activity.setResult(13);
                        // Result 13 is set before the delayed finish; FloatView.onResult answers
                        // 13 by showing itself again.
                        ToastUtils.show(activity, "修改成功");
                        // The 1500 ms sleep leaves the success toast on screen before the activity
                        // finishes.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1500);
                                    activity.finish();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();    
                    }
                    @Override
                    public void onFailure(int error, String msg) {
                        dialog.dismiss();
                        // TOKEN_ERROR_111 is handled as a forced logout instead of an ordinary
                        // error message.
                        if (error == WebResult.TOKEN_ERROR_111.code) {
                            String addiction_alert_tip = activity.getResources().getString(activity.getResources().getIdentifier("addiction_alert_16","string",activity.getPackageName()));                         		           
                            ToastUtils.show(activity, addiction_alert_tip);
                            
                            // The logout payload is {"type":"2"}.
                            JSONObject result = new JSONObject();
                            try {
     			               result.put("type", "2");
     		                } catch (JSONException ex) {
                                 }                
                            // This reaches the login callback held by YoFiSdkImp, which must be
                            // non-null here.
                            YoFiSdkImp.instance().getLoginCallback().onLogoutSuccess(result.toString());
                            // The activity is hidden rather than finished, and the return skips
                            // the generic error toast.
                            activity.setVisible(false);                        	
                         	
                            return;                        
                        }
                        // For every other error, the server's message is shown as is.
                        ToastUtils.show(activity, msg);
                    }
                });

            }
        });

        Button backButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_back", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(backButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Backing out uses the same result 13 as a successful change.
                activity.setResult(13);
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
        return false;
    }

    /**
     * This screen starts no pages for a result, so it has nothing to handle here.
     */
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
