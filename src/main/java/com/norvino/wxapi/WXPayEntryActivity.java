/*
 * Receives WeChat pay results. Intents from onCreate or onNewIntent go to wxApi. onResp forwards
 * the error code and message of pay responses to the WxPayHelper singleton, and the activity
 * finishes after every response.
 */
package com.norvino.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norvino.MainApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付结果的回调界面，结果交给WxPayHelper后关闭
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        MainApplication.wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Other response types are dropped, but the screen still closes.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WxPayHelper.getInstance().onPayResp(resp.errCode, resp.errStr);
        }
        finish();
    }
}
