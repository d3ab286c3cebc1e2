/*
 * Receives WeChat authorisation answers. The launching intent, or a later one from onNewIntent, is
 * handed to the shared wxApi, which calls back onResp. A successful SendAuth answer with one of
 * two known state strings starts a background request. That request either logs in and stores the
 * user in SettingsManager, or binds WeChat to the stored user id. Both paths broadcast a result
 * limited to this package and then finish. Any other answer finishes at once.
 */
package com.norvino.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.json.UserGson;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.util.BackgroundTask;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信授权的回调界面：state为xiqudashi_wx_login时用code登录，为xiqudashi_wx_bangding时绑定到当前用户
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest answer before that answer is handled.
        setIntent(intent);
        MainApplication.wxApi.handleIntent(intent, this);
    }

    /**
     * Requests from WeChat are ignored; only responses are handled here.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Failed or cancelled answers, non-auth responses and unknown states all fall through to
        // finish without any broadcast.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            if ("xiqudashi_wx_login".equals(authResp.state)) {
                login(authResp.code);
                return;
            }
            if ("xiqudashi_wx_bangding".equals(authResp.state)) {
                bind(authResp.code);
                return;
            }
        }
        finish();
    }

    private void login(final String code) {
        new BackgroundTask<Void, Void, UserGson>() {
            @Override
            protected UserGson doInBackground(Void... params) {
                // Runs off the main thread. A null JSON answer becomes a null result, which
                // onPostExecute turns into the error toast.
                JsonObject jsonObject = ResponseParser.fetchJson(ApiUrls.buildWxLoginUrl(code));
                if (jsonObject == null) {
                    return null;
                }
                return MainApplication.getGson().fromJson(jsonObject, UserGson.class);
            }

            @Override
            protected void onPostExecute(UserGson result) {
                super.onPostExecute(result);
                // A user id of zero or below counts as a failed login, the same as a missing
                // answer.
                if (result == null || result.getUserid() <= 0) {
                    Toast.makeText(WXEntryActivity.this, "登录出错，请稍后重试.", Toast.LENGTH_SHORT).show();
                } else {
                    SettingsManager settings = SettingsManager.getInstance(MainApplication.appContext);
                    settings.setLoginSuccess(true);
                    // The numeric id is stored as text, so 12345 becomes "12345".
                    settings.setUserId(result.getUserid() + "");
                    settings.setHeadImg(StringUtils.nullToEmpty(result.getHeadimg()));
                    // A blank nickname is stored as "-".
                    settings.setNickname(StringUtils.isEmpty(result.getNickname()) ? "-" : StringUtils.nullToEmpty(result.getNickname()));
                    settings.setVip(result.getIsvip() == 1);
                    settings.setVipDate(result.getVipdate());
                    Intent intent = new Intent("com.norvino.userloginchanged");
                    // setPackage keeps the login-changed broadcast inside this app.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
                finish();
            }
        }.execute();
    }

    private void bind(final String code) {
        new BackgroundTask<Void, Void, JsonObject>() {
            @Override
            protected JsonObject doInBackground(Void... params) {
                // Binds to the user id already held in settings, so binding applies to whoever is
                // logged in.
                return ResponseParser.fetchJson(ApiUrls.bindWxUrl(SettingsManager.getInstance(MainApplication.appContext).getUserId(), code));
            }

            @Override
            protected void onPostExecute(JsonObject answer) {
                super.onPostExecute(answer);
                Intent intent = new Intent("com.norvino.userweixinbangding");
                intent.setPackage(getPackageName());
                // A missing answer or field maps to result "f" and an empty wxname, so receivers
                // always get both extras.
                intent.putExtra("result", answer == null || !answer.has("result") ? "f" : answer.get("result").getAsString());
                intent.putExtra("wxname", answer == null || !answer.has("wxname") ? "" : answer.get("wxname").getAsString());
                sendBroadcast(intent);
                // Finishes whether or not binding succeeded; the outcome travels only in the
                // broadcast.
                finish();
            }
        }.execute();
    }
}
