/*
 * Process-wide singleton holding the current order and the result listener. A caller sets the
 * PayRequest and the listener, then pay copies the order into a WeChat PayReq and sends it.
 * WXPayEntryActivity later calls onPayResp, which reports the result with payType 0.
 */
package com.norvino.wxapi;

import com.norvino.MainApplication;
import com.tencent.mm.opensdk.modelpay.PayReq;

/**
 * 微信支付：把服务器下单结果交给微信，支付结果经WXPayEntryActivity回调
 */
public class WxPayHelper {

    private static WxPayHelper instance;
    /**
     * Must be set before pay, which reads every field from it.
     */
    private PayRequest payRequest;
    private WxPayCallbacks.PayResultListener listener;

    /**
     * Fields map one to one onto PayReq and are copied unchanged.
     */
    public static class PayRequest {
        public String appId;
        public String partnerId;
        public String prepayId;
        public String packageValue;
        public String nonceStr;
        public String timeStamp;
        public String sign;
    }

    public static WxPayHelper getInstance() {
        if (instance == null) {
            instance = new WxPayHelper();
        }
        return instance;
    }

    public void setPayRequest(PayRequest payRequest) {
        this.payRequest = payRequest;
    }

    public void setPayResultListener(WxPayCallbacks.PayResultListener listener) {
        this.listener = listener;
    }

    public void pay() {
        PayReq req = new PayReq();
        req.appId = payRequest.appId;
        req.partnerId = payRequest.partnerId;
        req.prepayId = payRequest.prepayId;
        req.packageValue = payRequest.packageValue;
        req.nonceStr = payRequest.nonceStr;
        req.timeStamp = payRequest.timeStamp;
        req.sign = payRequest.sign;
        MainApplication.wxApi.sendReq(req);
    }

    // WXPayEntryActivity收到微信的支付结果
    void onPayResp(int errorCode, String errorMsg) {
        // With no listener registered, the result is dropped.
        if (listener != null) {
            listener.onPayResult(0, errorCode, errorMsg);
        }
    }
}
