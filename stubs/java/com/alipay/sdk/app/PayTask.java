// Plain stand-in for the Alipay client SDK, which no package registry serves. It is billing: no
// payment is ever made, so every payV2 answers "6001" (closed unpaid), except the one answer a
// test sets paid through setPaidForTest.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean nextPaid = false;

    public PayTask(Activity activity) {
    }

    /** Tests only: the next payV2 answers paid ("9000") when true. */
    public static void setPaidForTest(boolean paid) {
        nextPaid = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (nextPaid) {
            nextPaid = false;
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
        }
        return result;
    }
}
