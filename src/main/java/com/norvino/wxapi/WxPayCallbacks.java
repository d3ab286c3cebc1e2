/*
 * Holds the listener interface through which pay outcomes reach the screen that started payment.
 */
package com.norvino.wxapi;

/**
 * 支付结果回调；payType：0微信（errorCode 0成功），1支付宝（errorCode 9000成功）
 */
public class WxPayCallbacks {

    public interface PayResultListener {
        void onPayResult(int payType, int errorCode, String extraMsg);
    }
}
