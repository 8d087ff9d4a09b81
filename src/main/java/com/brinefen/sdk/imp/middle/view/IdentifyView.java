/*
 * Collects a name and ID number and submits them, with the bundle's ACCESS_TOKEN, to
 * LittleApiImp.identify behind a loading dialog. On success it reads the age from data.age, marks
 * UserManager authenticated with that age and sets the result before finishing. SHOW_BACK, true by
 * default, decides both whether btn_back is visible and whether the system back closes the screen.
 * finishLogin, and the showNotice screens it may open, run only when DIRECT_LOGIN is set.
 */
package com.brinefen.sdk.imp.middle.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.YoFiSDK;
import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.imp.middle.manager.LittleApiImp;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.ToastUtils;
import com.brinefen.sdk.web.RPC;
import com.brinefen.sdk.widget.WidgetUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证页面UI
 * Name and ID number through LittleApiImp.identify. Without DIRECT_LOGIN it ends with result 12;
 * with DIRECT_LOGIN it finishes the login that LoginView/RegisterView left open (the game's login
 * callback, the float button) and ends with result 1201, or with 12 when an age rule stops it.
 */
public class IdentifyView implements IContainerView {
    static final String LOG_TAG = "IdentifyView";

    /**
     * Kept for onBackPressed and showNotice, which run outside the constructor.
     */
    private ContainerActivity containerActivity;
    /**
     * Read once from SHOW_BACK; governs both the button's visibility and the system back.
     */
    private boolean showBack;

    public IdentifyView(final ContainerActivity activity, Bundle bundle) {
        containerActivity = activity;
        // The token goes to the identify call and, with DIRECT_LOGIN, into the login data and the
        // float-button request.
        final String accessToken = bundle.getString("ACCESS_TOKEN");
        final boolean directLogin = bundle.getBoolean("DIRECT_LOGIN", false);
        showBack = bundle.getBoolean("SHOW_BACK", true);
        activity.setContentView(activity.getResources().getIdentifier("yofi_identify", "layout", activity.getPackageName()));

        final EditText nameEditText = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_name", "id", activity.getPackageName()));
        final EditText idCardEditText = (EditText) activity.findViewById(activity.getResources().getIdentifier("edit_id_card", "id", activity.getPackageName()));

        Button backButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_back", "id", activity.getPackageName()));
        if (showBack) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.setResult(12);
                    activity.finish();
                }
            });
        } else {
            backButton.setVisibility(View.GONE);
        }

        Button submitButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_submit", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name and ID are only trimmed; no local check is made, so empty values are sent
                // as they are.
                String name = nameEditText.getText().toString().trim();
                final String idCard = idCardEditText.getText().toString().trim();
                final LoadingDialog dialog = new LoadingDialog(activity, activity.getResources().getString(activity.getResources().getIdentifier("identifying", "string", activity.getPackageName())));
                dialog.show();
                LittleApiImp.identify(name, idCard, accessToken, new RPC.Callback() {
                    @Override
                    public void onSuccess(JSONObject res, Header[] headers) {
                        dialog.dismiss();
                        // 18 is the fallback when data has no age or parsing throws, e.g. data {}
                        // gives 18, which finishLogin then treats as an adult.
                        int age = 18;
                        try {
                            JSONObject data = res.getJSONObject("data");
                            if (data.has("age")) {
                                age = data.getInt("age");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Authentication and age are stored before the result is chosen, so they
                        // are kept even when finishLogin stops the login.
                        UserManager.instance().setAuthen(true);
                        UserManager.instance().setAge(age);
                        if (directLogin) {
                            // 1201 only when finishLogin logged the game in; an age stop still
                            // finishes this screen, with 12.
                            activity.setResult(finishLogin(accessToken, age, idCard) ? 1201 : 12);
                        } else {
                            activity.setResult(12);
                        }
                        activity.finish();
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        dialog.dismiss();
                        // On failure the form stays open for another try.
                        ToastUtils.show(activity, msg);
                    }
                });
            }
        });
    }

    /**
     * What LoginView.loginSuccess does for a checked account: under 8, the notice and no login;
     * under 18 with force authentication, the minor's timer from the ID number, and the notice once
     * the day's time is used up; else the game's login callback, then the float button over the
     * game. Returns whether the game was logged in.
     */
    private boolean finishLogin(String accessToken, int age, String idCard) {
        // Under 8 no login happens at all, e.g. age 7 shows addiction_alert_6 and returns false.
        if (age < 8) {
            showNotice("addiction_alert_6");
            return false;
        }
        // Minors are timed only when force authentication is on; every other case stops the timer.
        if (age < 18 && YoFiSdkImp.instance().isForceAuthen()) {
            UserManager.instance().startTimer(idCard);
            // The limit is 3*3600 = 10800 on a holiday, otherwise 1.5*3600 = 5400, in the same
            // unit as getOnlineTime; reaching it exactly already blocks the login.
            double limit = UserManager.instance().isHoliday() ? 3 * 3600 : 1.5 * 3600;
            if (UserManager.instance().getOnlineTime() >= limit) {
                showNotice("addiction_alert_9");
                return false;
            }
        } else {
            UserManager.instance().stopTimer();
        }
        // Payload passed to the game's login callback; authened is true because identification has
        // just succeeded.
        JSONObject loginData = new JSONObject();
        try {
            loginData.put("code", 0);
            loginData.put("accessToken", accessToken);
            loginData.put("authened", true);
            loginData.put("msg", "ok");
            loginData.put("userId", YoFiSdkImp.instance().getUserId());
            loginData.put("phone", UserManager.instance().getPhoneNumber());
            loginData.put("age", age);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "direct login done");
        // The stage is recorded before the game's callback runs.
        YoFiSdkImp.instance().sdkStage(80);
        YoFiSdkImp.instance().getLoginCallback().onLoginSuccess(loginData.toString());
        Activity mainActivity = YoFiSdkImp.instance().getMainActivity();
        Boolean isShowFloatButton = YoFiSdkImp.instance().getIsShowFloatButton();
        // The float button is requested only with a main activity present and the flag set;
        // FUNCTION_CODE 4 carries the token and GRAVITY 7, and the callback ignores both outcomes.
        if (mainActivity != null && isShowFloatButton) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("FUNCTION_CODE", 4);
            bundle.putString("ACCESS_TOKEN", accessToken);
            bundle.putInt("GRAVITY", 7);
            intent.putExtras(bundle);
            YoFiSDK.execute(mainActivity, intent, new IFlashCallback() {
                @Override
                public void onSuccess(String objectString) {

                }

                @Override
                public void onFailed(int errorCode) {

                }
            });
        }
        // Reached only after the game's login callback has been called.
        return true;
    }

    /**
     * Starts a new ContainerActivity as a PRELOGIN addiction notice with the named string as
     * CONTENT; the identify screen still finishes after starting it.
     */
    private void showNotice(String content) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", 15);
        bundle.putInt("ADDICITION", Constants.ADDICITION_TYPE.PRELOGIN.getValue());
        bundle.putString("CONTENT", containerActivity.getResources().getString(containerActivity.getResources().getIdentifier(content, "string", containerActivity.getPackageName())));
        intent.putExtras(bundle);
        intent.setClass(containerActivity, ContainerActivity.class);
        containerActivity.startActivity(intent);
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
     * The system back does what btn_back does; while btn_back is hidden it does nothing.
     */
    @Override
    public boolean onBackPressed() {
        if (showBack) {
            containerActivity.setResult(12);
            containerActivity.finish();
        }
        // Returns true in both branches, so back is consumed even while btn_back is hidden.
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
