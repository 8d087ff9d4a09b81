/*
 * Builds the pay screen from PAY_INFO and the order id, then pays in three steps.
 * LittleApiImp.alipay fetches data.orderInfo, a new thread runs PayTask.payV2 with it, and its
 * result is posted back to the UI thread. finishPay is the single exit shared by that result,
 * btn_close and the system back. The reported flag lets only the first of them call the pay
 * callback and set result 3. A failed server request leaves the screen open with a toast.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.data.PayInfo;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.imp.middle.manager.LittleApiImp;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.ToastUtils;
import com.brinefen.sdk.web.RPC;
import com.brinefen.sdk.widget.WidgetUtil;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付页面UI: shows the product name and amount of PAY_INFO. The pay button asks the server for
 * the pay data of the order (APP_ORDER_ID) and hands them to the Alipay client on a background
 * thread. Its answer "9000" is reported to the pay callback as success, any other answer, the
 * close button and back as failure; the screen then finishes.
 */
public class PayView implements IContainerView {
    static final String LOG_TAG = "PayView";

    private ContainerActivity activity;
    /**
     * Guard for finishPay; every call comes on the UI thread, from clicks, back or the
     * runOnUiThread post.
     */
    private boolean reported = false;

    public PayView(final ContainerActivity activity, final Bundle bundle) {
        this.activity = activity;
        activity.setContentView(activity.getResources().getIdentifier("yofi_pay", "layout", activity.getPackageName()));

        PayInfo payInfo = bundle.getParcelable("PAY_INFO");
        final String orderId = bundle.getString("APP_ORDER_ID");

        TextView nameText = (TextView) activity.findViewById(activity.getResources().getIdentifier("tv_product_name", "id", activity.getPackageName()));
        nameText.setText(payInfo.getProductName());
        TextView amountText = (TextView) activity.findViewById(activity.getResources().getIdentifier("tv_amount", "id", activity.getPackageName()));
        // pay_amount is a format string filled with getAmount().
        amountText.setText(String.format(activity.getResources().getString(activity.getResources().getIdentifier("pay_amount", "string", activity.getPackageName())), payInfo.getAmount()));

        Button payButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_pay", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(payButton);
        // A tap within one second of the previous one goes to onFastClick, which does nothing, so
        // a double tap starts only one request.
        payButton.setOnClickListener(new CustomClickListener() {
            @Override
            protected void onSingleClick() {
                pay(orderId);
            }

            @Override
            protected void onFastClick() {

            }
        });

        Button closeButton = (Button) activity.findViewById(activity.getResources().getIdentifier("btn_close", "id", activity.getPackageName()));
        WidgetUtil.setButtonStateChangeListener(closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPay(false);
            }
        });
    }

    private void pay(String orderId) {
        final LoadingDialog dialog = new LoadingDialog(activity, "");
        dialog.show();
        LittleApiImp.alipay(orderId, new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject json, Header[] headers) {
                dialog.dismiss();
                // If data.orderInfo is missing, the JSONException is printed and an empty string
                // goes to payV2.
                String orderInfo = "";
                try {
                    orderInfo = json.getJSONObject("data").getString("orderInfo");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String payData = orderInfo;
                // payV2 blocks while the Alipay client runs, so it must not run on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PayTask payTask = new PayTask(activity);
                        // The second argument true asks payV2 to show Alipay's own loading view.
                        final Map<String, String> result = payTask.payV2(payData, true);
                        Log.d(LOG_TAG, "payV2 " + result);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only resultStatus 9000 counts as paid; any other code, or no
                                // resultStatus at all, reports failure.
                                finishPay("9000".equals(result.get("resultStatus")));
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onFailure(int error, String msg) {
                dialog.dismiss();
                // The screen stays open, so the player can tap pay again.
                ToastUtils.show(activity, msg);
            }
        });
    }

    /** Reports once: a close while the Alipay client still runs is the only outcome heard. */
    private void finishPay(boolean paid) {
        if (reported) {
            return;
        }
        reported = true;
        // Error code 1 is the only failure code this screen reports.
        IFlashCallback payCallback = YoFiSdkImp.instance().getPayCallback();
        if (paid) {
            payCallback.onSuccess("");
        } else {
            payCallback.onFailed(1);
        }
        // Result 3 is set for success and failure alike.
        activity.setResult(3);
        activity.finish();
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
        finishPay(false);
        // Back becomes a failed payment unless an outcome was already reported.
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
