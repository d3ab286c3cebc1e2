/*
 * Singleton that holds an order string, an activity and a result listener, all set through the
 * setters before pay. pay copies the three values and calls the Alipay SDK's payV2 on a new
 * thread. It then passes the resultStatus (parsed to an int) and the memo text to the listener on
 * the activity's UI thread, with 1 as the first argument.
 */
package com.norvino.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.norvino.util.StringUtils;
import com.norvino.wxapi.WxPayCallbacks;

import java.util.Map;

/**
 * 支付宝支付：在后台线程调用支付宝，结果（resultStatus 9000为成功）回到主线程
 */
public class AlipayHelper {

    private static AlipayHelper instance;
    private String orderInfo;
    private Activity activity;
    private WxPayCallbacks.PayResultListener listener;

    public static AlipayHelper getInstance() {
        if (instance == null) {
            instance = new AlipayHelper();
        }
        return instance;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPayResultListener(WxPayCallbacks.PayResultListener listener) {
        this.listener = listener;
    }

    public void pay() {
        // Copied into finals so that setters called after pay starts do not affect the running
        // payment.
        final Activity payActivity = activity;
        final WxPayCallbacks.PayResultListener payListener = listener;
        final String payOrder = orderInfo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the payment flow returns, which is why it runs off the main
                // thread. The true argument asks the SDK to show its loading view.
                final Map<String, String> result = new PayTask(payActivity).payV2(payOrder, true);
                payActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (payListener != null) {
                            payListener.onPayResult(1, StringUtils.toInt(result.get("resultStatus")), result.get("memo"));
                        }
                    }
                });
            }
        }).start();
    }
}
