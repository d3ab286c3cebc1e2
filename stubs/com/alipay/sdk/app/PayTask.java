/*
 * Stand-in for Alipay's pay call (billing can't be had here). It always answers unpaid
 * (resultStatus 6001, cancelled) unless a test's own call sets another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the status the next payments answer with. */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        // The payment answers at once without showing anything; showLoading is ignored here,
        // whereas Alipay's SDK shows a loading view.
        if (orderInfo == null || orderInfo.length() == 0) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单信息错误");
        } else {
            result.put("resultStatus", resultStatus);
            result.put("memo", "9000".equals(resultStatus) ? "支付成功" : "用户中途取消");
        }
        result.put("result", "");
        return result;
    }
}
