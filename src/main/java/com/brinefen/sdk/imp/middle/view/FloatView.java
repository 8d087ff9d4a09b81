/*
 * Builds the floating-menu screen: it shows the user's nickname, channel id, version and an
 * optional ad-tracking id, and wires buttons that each open another ContainerActivity page for a
 * result. Each launch passes a FUNCTION_CODE plus the current function code as PRE_FUNCTION_CODE,
 * and most also pass the ACCESS_TOKEN this view received in its bundle. The phone, password,
 * real-name and service buttons hide this activity after launching. onResult later makes it
 * visible again for result codes 9, 12, 13 and 16, or finishes it for 10.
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
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.ToastUtils;
import com.brinefen.sdk.widget.WidgetUtil;

/**
 * 悬浮窗页面UI
 */
public class FloatView implements IContainerView {
    /**
     * Kept so that onResult, which runs after the constructor has returned, can hide, show or
     * finish the host activity.
     */
    private ContainerActivity containerActivity;

    public FloatView(final ContainerActivity activity, Bundle bundle) {
        containerActivity = activity;
        // The token is captured once here and forwarded to the phone, password, real-name and
        // switch pages; the service page gets none.
        final String accessToken = bundle.getString("ACCESS_TOKEN");
        activity.setContentView(activity.getResources().getIdentifier("yofi_float_main", "layout", activity.getPackageName()));
        TextView userTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("txt_user", "id", activity.getPackageName()));
        // The label is the localized "user_name" string, a colon and the nickname from YoFiSdkImp.
        userTextView.setText(activity.getResources().getString(activity.getResources().getIdentifier("user_name", "string", activity.getPackageName())) + ":"
            + YoFiSdkImp.instance().getNickname());

        Button closeButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_close", "id", activity.getPackageName()));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing finishes the menu without setting a result.
                activity.finish();
            }
        });

        Button phoneButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_phone", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(phoneButton);
        // Opens page 9 with a back button and DIRECT_LOGIN false, then hides this menu until
        // onResult gets code 9 back.
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("FUNCTION_CODE", 9);
                bundle.putInt("PRE_FUNCTION_CODE", activity.getFunctionCode()); // 标示这个跳转的上级忒
                bundle.putInt("ADDICITION", -1);
                bundle.putBoolean("SHOW_BACK", true);
                bundle.putBoolean("DIRECT_LOGIN", false);
                bundle.putString("ACCESS_TOKEN", accessToken);
                intent.putExtras(bundle);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivityForResult(intent, 0);
                activity.setVisible(false);
            }
        });

        Button passButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_pass", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(passButton);
        passButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The password page needs a bound phone. With none, the user sees the
                // "bind_phone_first" toast and is sent to page 9 with the same extras as the phone
                // button.
                String phoneNumber = UserManager.instance().getPhoneNumber();

                // Only the empty string counts as unbound; a null phone number falls through to
                // the password page.
                if ("".equals(phoneNumber)) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("bind_phone_first","string",activity.getPackageName())));

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("FUNCTION_CODE", 9);
                    bundle.putInt("PRE_FUNCTION_CODE", activity.getFunctionCode()); // 标示这个跳转的上级忒
                    bundle.putInt("ADDICITION", -1);
                    bundle.putBoolean("SHOW_BACK", true);
                    bundle.putBoolean("DIRECT_LOGIN", false);
                    bundle.putString("ACCESS_TOKEN", accessToken);
                    intent.putExtras(bundle);
                    intent.setClass(activity, ContainerActivity.class);
                    activity.startActivityForResult(intent, 0);
                    activity.setVisible(false);
                    // Returning here keeps the password page from also being launched.
                    return;
                }

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // A bound phone opens page 13 with only the token and the caller code.
                bundle.putInt("FUNCTION_CODE", 13);
                bundle.putInt("PRE_FUNCTION_CODE", activity.getFunctionCode()); // 标示这个跳转的上级忒
                bundle.putString("ACCESS_TOKEN", accessToken);
                intent.putExtras(bundle);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivityForResult(intent, 0);
                activity.setVisible(false);

            }
        });

        Button realButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_real", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(realButton);
        realButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An already verified user gets the "identited" toast and no page is opened.
                if (UserManager.instance().isAuthened()) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("identited","string",activity.getPackageName())));
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Unverified users go to page 12 with a back button, and the menu is hidden until
                // code 12 returns.
                bundle.putInt("FUNCTION_CODE", 12);
                bundle.putInt("PRE_FUNCTION_CODE", activity.getFunctionCode()); // 标示这个跳转的上级忒
                bundle.putBoolean("SHOW_BACK", true);
                bundle.putBoolean("DIRECT_LOGIN", false);
                bundle.putString("ACCESS_TOKEN", accessToken);
                intent.putExtras(bundle);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivityForResult(intent, 0);
                activity.setVisible(false);
            }
        });

        Button serviceButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_service", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(serviceButton);
        serviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The service page gets no token, and this menu is hidden until code 16 returns.
                bundle.putInt("FUNCTION_CODE", 16);
                bundle.putInt("PRE_FUNCTION_CODE", activity.getFunctionCode()); // 标示这个跳转的上级忒
                intent.putExtras(bundle);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivityForResult(intent, 0);
                activity.setVisible(false);
            }
        });

        Button switchButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_switch", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(switchButton);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Unlike the other buttons, switching leaves the menu visible and suppresses the
                // transition animation; onResult finishes the menu when code 10 comes back.
                bundle.putInt("FUNCTION_CODE", 10);
                bundle.putInt("PRE_FUNCTION_CODE", activity.getFunctionCode()); // 标示这个跳转的上级忒
                bundle.putString("ACCESS_TOKEN", accessToken);
                intent.putExtras(bundle);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivityForResult(intent, 0);
                activity.overridePendingTransition(0, 0);
            }
        });

        TextView channelIDTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("text_channel_id", "id", activity.getPackageName()));
        // The channel label uses a fixed Chinese prefix followed by the SDK's app channel.
        channelIDTextView.setText("渠道号:" + YoFiSdkImp.instance().getAppChannel());

        TextView versionTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("text_version", "id", activity.getPackageName()));
        // Debug builds prefix the version text with a test-build marker.
        if (YoFiSdkImp.instance().getIsDebug()) {
            versionTextView.setText("测试版本 " + "Version:" + YoFiSdkImp.instance().getVersion());
        } else {
            versionTextView.setText("Version:" + YoFiSdkImp.instance().getVersion());
        }

        //头条广告监测数据id
        TextView toutiaoIDTextView = (TextView) activity.findViewById(activity.getResources().getIdentifier("t_text", "id", activity.getPackageName()));
        // The "toutiao_id" string must parse as an integer, since Integer.valueOf throws
        // NumberFormatException on anything else. The label shows only for values above zero, so
        // "0" hides it and "123" shows "123".
        String tid=activity.getResources().getString(activity.getResources().getIdentifier("toutiao_id", "string", activity.getPackageName()));
        if (tid!=null && Integer.valueOf(tid)>0){
        	toutiaoIDTextView.setVisibility(View.VISIBLE);
        	toutiaoIDTextView.setText(tid);
        }else{
        	toutiaoIDTextView.setVisibility(View.GONE);
        }
        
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
     * Result codes from the pages this menu launched decide its next state; any other code leaves
     * it as it is.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // Code 10 comes from the switch page and closes the whole menu.
        if (resultCode == 10) {
            containerActivity.finish();
        } else if (resultCode == 13 || resultCode == 9
            || resultCode == 12 || resultCode == 16) {
            // Codes 9, 12, 13 and 16 match the pages that hid the menu, so it reappears on return.
            containerActivity.setVisible(true);
        }
    }

	/**
	 * Resuming and destroying need no extra work here: no timers, threads or listeners are held
	 * beyond the views.
	 */
	@Override
	public void onResume() {
		
	}


    @Override
    public void onDestory() {
        
    }
}
