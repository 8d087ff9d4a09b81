/*
 * Runs a phone-number registration screen inside a ContainerActivity. The constructor binds every
 * widget by resource name and wires its click handlers. The user first requests an SMS
 * verification code, which disables the code button behind a one-second countdown, and then
 * submits the account, code and password after local checks. When the server accepts the
 * registration, the returned profile and token are stored in UserManager and the SDK singleton,
 * the next container screen opens, and this one finishes. The handlers and the background timer
 * thread share the fields, so the timer's UI changes go through runOnUiThread, and onDestory stops
 * any countdown still running.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.imp.middle.manager.LittleApiImp;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.utils.ToastUtils;
import com.brinefen.sdk.web.RPC;
import com.brinefen.sdk.widget.WidgetUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted by a ContainerActivity through IContainerView. Widgets are looked up once in the
 * constructor and then kept either in fields or in final locals that the click handlers capture.
 */
public class RegisterView implements IContainerView {
    private ContainerActivity activity;
    /**
     * Tracks the agreement checkbox. It is only flipped by the btn_check handler, which always
     * enables or disables the register button to match.
     */
    private boolean isChecked;
    private EditText editUser;
    private EditText editPassword;
    private EditText editVerify;
    private Button btnVerify;
    private boolean passwordVisible;
    /**
     * Countdown timer from the most recent successful code request. It stays null until a request
     * succeeds, and onDestory cancels it.
     */
    private Timer timer;

    /**
     * Every identifier looked up here must exist in the yofi_register_land layout. findViewById
     * returns null for an unknown id, and the setOnClickListener call that follows would then
     * throw a NullPointerException.
     */
    public RegisterView(final ContainerActivity activity, Bundle savedInstanceState) {
        this.activity = activity;

        // Both flags start true. The agreement therefore starts accepted, so the register button
        // works without a tap, and the first eye tap switches the password field to hidden input.
        this.isChecked = true;
        this.passwordVisible = true;

        activity.setContentView(activity.getResources().getIdentifier("yofi_register_land", "layout", activity.getPackageName()));

        editUser = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_user", "id", activity.getPackageName()));
        editVerify = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_verify", "id", activity.getPackageName()));
        editPassword = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_pwd", "id", activity.getPackageName()));
        btnVerify = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_verify", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(btnVerify);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires exactly 11 characters after trimming. No digit check is done here, so
                // 11 letters would pass this step.
                String user = editUser.getText().toString().trim();
                if (user.length() == 0) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("yofi_no_account", "string", activity.getPackageName())));
                    return;
                } else if (user.length() != 11) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("yofi_account_length_too_short", "string", activity.getPackageName())));
                    return;
                }

                // Prefixes '+' and the region_code string to the account. For example, a
                // region_code of 44 and the account 12345678901 give +4412345678901.
                String phoneNumber = "+" + activity.getResources().getString(activity.getResources().getIdentifier("region_code", "string", activity.getPackageName())) + user;
                final LoadingDialog dialog = new LoadingDialog(activity, "");
                dialog.show();
                // Sends the number together with the channel, version name and package name. The
                // loading dialog is dismissed in either callback.
                WebAPI.getVerifyCode(phoneNumber, 1, YoFiSdkImp.instance().getAppChannel(), CommonUtils.instance().getAppVersionName(activity), activity.getPackageName(), new RPC.Callback() {
                    @Override
                    public void onSuccess(JSONObject json, Header[] headers) {
                        dialog.dismiss();
                        // Disables the button before the countdown starts, so further taps cannot
                        // send another request or start another timer while it runs.
                        changeButton(false);
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            // The task first runs with no delay and then once per second. The
                            // first tick turns 61 into 60 and shows "60", so t reaches 0 on the
                            // 61st tick, about 60 seconds later.
                            int t = 61;

                            @Override
                            public void run() {
                                t--;
                                // TimerTask runs on the Timer's own thread, so the label update is
                                // posted to the UI thread. t is read when the runnable executes,
                                // which may be after a later decrement.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnVerify.setText(String.valueOf(t));
                                    }
                                });
                                // At zero, cancel stops further ticks. changeButton(true) posts
                                // its runnable after the one that shows "0", so the button ends up
                                // enabled and showing verify_button_text.
                                if (t == 0) {
                                    timer.cancel();
                                    changeButton(true);
                                }
                            }
                        }, 0, 1000);
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        // On failure the button was never disabled, so the user can retry straight
                        // away after reading the server message.
                        dialog.dismiss();
                        ToastUtils.show(activity, message);
                    }
                });
            }
        });

        final Button btnPassword = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_password_visible", "id", activity.getPackageName()));
        btnPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between password and visible-password input types and swaps the eye
                // drawable to match, using passwordVisible as the only record of the current mode.
                if (passwordVisible) {
                    passwordVisible = false;
                    editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    btnPassword.setBackgroundResource(activity.getResources().getIdentifier("btn_password_close_2x", "drawable", activity.getPackageName()));
                } else {
                    passwordVisible = true;
                    editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    btnPassword.setBackgroundResource(activity.getResources().getIdentifier("btn_password_open_2x", "drawable", activity.getPackageName()));
                }

            }
        });

        final Button btnRegister = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_register", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure, showing one toast: empty
                // account, length not 11, empty code, empty password, length outside 6 to 20
                // inclusive (so 5 or 21 characters fail), then the CommonUtils password rule. The
                // password is not trimmed for these checks.
                String user = editUser.getText().toString().trim();
                String password = editPassword.getText().toString();
                String verifycode = editVerify.getText().toString();
                if (user.length() == 0) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("yofi_no_account", "string", activity.getPackageName())));
                    return;
                } else if (user.length() != 11) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("yofi_account_length_too_short", "string", activity.getPackageName())));
                    return;
                } else if (verifycode.length() == 0) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("yofi_no_verifycode", "string", activity.getPackageName())));
                    return;
                } else if (password.length() == 0) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("yofi_no_password", "string", activity.getPackageName())));
                    return;
                } else if (password.length() < 6 || password.length() > 20) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("yofi_password_length_too_short", "string", activity.getPackageName())));
                    return;
                } else if (!CommonUtils.instance().isValidPassword(password)) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("login_password_hint", "string", activity.getPackageName())));
                    return;
                } else {
                    // startRegister reads the fields again rather than taking these locals.
                    startRegister();
                }
            }
        });

        final  ImageView imgCheck = (ImageView) activity.findViewById(activity.getResources().getIdentifier("img_check", "id", activity.getPackageName()));
        Button btnCheck = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_check", "id", activity.getPackageName()));
        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking hides the tick, disables registration and grays the button text.
                // Checking again restores the tick, the enabled state and the white text.
                if (isChecked) {
                    isChecked = false;
                    imgCheck.setVisibility(View.GONE);
                    btnRegister.setEnabled(false);
                    btnRegister.setTextColor(activity.getResources().getColor(activity.getResources().getIdentifier("gray", "color", activity.getPackageName())));
                } else {
                    isChecked = true;
                    imgCheck.setVisibility(View.VISIBLE);
                    btnRegister.setEnabled(true);
                    btnRegister.setTextColor(activity.getResources().getColor(activity.getResources().getIdentifier("white", "color", activity.getPackageName())));
                }
            }
        });



        Button btnUserNote = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_profile", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(btnUserNote);
        btnUserNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fresh ContainerActivity with FUNCTION_CODE 11, and the PROFILE value
                // picks the USER profile type. overridePendingTransition(0, 0) removes the switch
                // animation.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("FUNCTION_CODE", 11);
                bundle.putInt("PROFILE", Constants.PROFILE_TYPE.USER.getValue());
                intent.putExtras(bundle);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }
        });

        Button btnPrivate = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_private_profile", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(btnPrivate);
        btnPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same launch as the user profile button, except that PROFILE carries the PRIVATE
                // type.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("FUNCTION_CODE", 11);
                bundle.putInt("PROFILE", Constants.PROFILE_TYPE.PRIVATE.getValue());
                intent.putExtras(bundle);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }
        });

        Button btnBack = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_back", "id", activity.getPackageName()));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets result code 200 before finishing, so the calling activity gets 200 rather
                // than the 2 set after a successful registration.
                activity.setResult(200);
                activity.finish();
            }
        });
    }

    /**
     * Posts to the UI thread so the timer thread can call it. The label is reset only when
     * enabling; when disabling, the text stays as it is until the countdown writes digits over it.
     */
    private void changeButton(final boolean state) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state)
                    btnVerify.setText(activity.getResources().getString(activity.getResources().getIdentifier("verify_button_text", "string", activity.getPackageName())));
                btnVerify.setEnabled(state);
            }
        });
    }

    /**
     * Builds the phone number the same way as the code request, so both requests use the same
     * number. username keeps the bare account without the prefix for local storage, and the
     * password is trimmed here.
     */
    private void startRegister() {
        String account = editUser.getText().toString().trim();
        String phoneNumber = "+" + activity.getResources().getString(activity.getResources().getIdentifier("region_code", "string", activity.getPackageName())) + account;
        final String username = account;
        final String password = editPassword.getText().toString().trim();
        String verifyCode = editVerify.getText().toString().trim();
        String appVersionName = CommonUtils.instance().getAppVersionName(activity);
        final LoadingDialog dialog = new LoadingDialog(activity, activity.getResources().getString(activity.getResources().getIdentifier("start_to_register", "string", activity.getPackageName())));
        dialog.show();
        // The dialog created above stays visible until one of the callbacks dismisses it.
        LittleApiImp.register(phoneNumber, password, verifyCode, appVersionName, new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject json, Header[] headers) {

                // The stage value 20 and the Complete_Registration event with method "mobile" are
                // recorded before the response is parsed, so they fire even when the data is
                // malformed.
                YoFiSdkImp.instance().sdkStage(20);
                Bundle bundle = new Bundle();
                bundle.putString("method", "mobile");
                YoFiSdkImp.instance().eventRecord("Complete_Registration", bundle);

                // These defaults are what get stored for any key the response leaves out, for
                // example age 18 when "age" is absent.
                String nickname = "";
                String accessToken = "";
                String phone = "";
                String userId = "";
                boolean isAuthentication = false;
                int age = 18;

                // Each key is read only if present. A JSONException, such as a missing "data"
                // object or a value of the wrong type, stops parsing at that point: earlier values
                // are kept, the rest stay at their defaults, and the success flow still continues.
                try {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("accessToken")) accessToken = data.getString("accessToken");
                    if (data.has("nickname")) nickname = data.getString("nickname");
                    if (data.has("isAuthentication")) isAuthentication = data.getBoolean("isAuthentication");
                    if (data.has("phone")) phone = data.getString("phone");
                    // userId arrives as a number and is stored as text, so 1024 becomes "1024".
                    if (data.has("userId")) userId = "" + data.getLong("userId");
                    if (data.has("age")) age = data.getInt("age");
                    if (data.has("holidays")) {
                        JSONArray holidays = data.getJSONArray("holidays");
                        // Each holiday entry is passed to UserManager one at a time, in array
                        // order.
                        for (int i = 0; i < holidays.length(); i++) {
                            int day = holidays.getInt(i);
                            UserManager.instance().addHoliday(day);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // Marks the session as a non-tourist. The same username and password pair goes to
                // both saveUserInfo, with the PHONE login type and the nickname, and put.
                UserManager.instance().setTourist(false);
                UserManager.instance().saveUserInfo(username, password, Constants.LOGIN_TYPE.PHONE.getValue(), nickname);
                UserManager.instance().put(username, password);
                UserManager.instance().setAuthen(isAuthentication);
                UserManager.instance().setAge(age);
                UserManager.instance().setPhoneNumber(phone);
                YoFiSdkImp.instance().setNickname(nickname);
                // The access token stored here is also sent to the next screen in its extras.
                YoFiSdkImp.instance().setAccessToken(accessToken);
                YoFiSdkImp.instance().setUserId(userId);

                // The dialog is dismissed before the next screen starts, so it does not outlive
                // this activity.
                dialog.dismiss();
                Intent intent = new Intent();
                Bundle bundle1 = new Bundle();
                // FUNCTION_CODE 12 opens the next screen. PRE_FUNCTION_CODE passes on the function
                // this container was opened with, SHOW_BACK hides the back option, and
                // DIRECT_LOGIN together with ACCESS_TOKEN hands over the new session.
                bundle1.putInt("FUNCTION_CODE", 12);
                bundle1.putInt("PRE_FUNCTION_CODE", activity.getFunctionCode());
                bundle1.putBoolean("SHOW_BACK", false);
                bundle1.putBoolean("DIRECT_LOGIN", true);
                bundle1.putString("ACCESS_TOKEN", accessToken);
                intent.putExtras(bundle1);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivity(intent);

                // Result code 2 marks a completed registration for the caller, as distinct from
                // 200 for the back button.
                activity.setResult(2);
                activity.finish();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // Only the dialog is closed; the entered fields are left as they were so the user
                // can correct them and resubmit.
                dialog.dismiss();
                ToastUtils.show(activity, message);
            }
        });
    }

    @Override
    public void onResume() {

    }

    /**
     * Returns false without acting on the back press.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Returns false for every touch event without inspecting it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Returns false for every key event without inspecting it.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        return false;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestory() {
        // timer is null if no code request has succeeded. Cancelling it stops further ticks, so no
        // more label updates are posted to the finishing activity.
        if (timer != null) {
            timer.cancel();
        }
    }
}
