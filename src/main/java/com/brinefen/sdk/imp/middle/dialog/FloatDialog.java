package com.brinefen.sdk.imp.middle.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.view.CustomClickListener;

/**
 * The floating user-centre button over the game, shown after login. Tapping it opens the user
 * centre (ContainerActivity, FUNCTION_CODE 8) with the access token last set. The window is not
 * touch-modal, not focusable and not dimmed, so the game keeps every touch and key outside the
 * button.
 *
 * side: 1 puts the button on the left edge of the screen, any other value on the right edge.
 * heightRatio: where the button's top edge sits, as a fraction of the screen height from the top
 * (0.55f: a little below the middle).
 */
public class FloatDialog extends Dialog {
    static final String LOG_TAG = "FloatDialog";

    private Activity activity;
    private int side;
    private float heightRatio;
    private String accessToken = "";

    public FloatDialog(Activity activity, int side, float heightRatio) {
        super(activity);
        this.activity = activity;
        this.side = side;
        this.heightRatio = heightRatio;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(activity.getResources().getIdentifier("yofi_float_button", "layout", activity.getPackageName()));

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = (side == 1 ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
        lp.x = 0;
        lp.y = (int) (activity.getResources().getDisplayMetrics().heightPixels * heightRatio);
        lp.dimAmount = 0f;
        window.setAttributes(lp);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        View button = findViewById(activity.getResources().getIdentifier("yofi_float_btn", "id", activity.getPackageName()));
        button.setOnClickListener(new CustomClickListener() {
            @Override
            protected void onSingleClick() {
                Log.d(LOG_TAG, "open user center");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("FUNCTION_CODE", 8);
                bundle.putString("ACCESS_TOKEN", accessToken);
                intent.putExtras(bundle);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }

            @Override
            protected void onFastClick() {

            }
        });
    }
}
