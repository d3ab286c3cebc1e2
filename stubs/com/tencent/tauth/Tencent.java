/*
 * Stand-in for the QQ open SDK. login and the shares hand the request to the QQ app
 * (com.tencent.mobileqq) for a result; the QQ app's answer comes back to the activity's
 * onActivityResult and handleResultData reads it (extra key_response: the JSON answer, or
 * key_error_code / key_error_msg). Nothing goes to a network.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static Tencent instance;
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        if (instance == null || !instance.token.getAppId().equals(appId)) {
            instance = new Tencent(appId);
        }
        return instance;
    }

    /**
     * Empty in this stub, so SDK calls work without it; the QQ open SDK refuses to work until this
     * is called with true.
     */
    public static void setIsPermissionGranted(boolean granted) {
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        if (data == null || listener == null) {
            return false;
        }
        if (data.hasExtra("key_error_code")) {
            listener.onError(new UiError(data.getIntExtra("key_error_code", -1), data.getStringExtra("key_error_msg"), data.getStringExtra("key_error_detail")));
            return true;
        }
        String response = data.getStringExtra("key_response");
        if (response == null) {
            listener.onCancel();
            return true;
        }
        try {
            JSONObject json = new JSONObject(response);
            // Any answer that parses, whether from login or from a share, becomes the token's
            // profile, and UserInfo then serves that profile; the QQ open SDK instead fetches the
            // profile over the network through UserInfo.
            if (instance != null) {
                instance.token.setProfile(json);
            }
            listener.onComplete(json);
        } catch (Exception e) {
            listener.onError(new UiError(-4, "bad answer", response));
        }
        return true;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent("com.tencent.mobileqq.LOGIN").setPackage(QQ_PACKAGE);
        intent.putExtra("client_id", token.getAppId());
        intent.putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, "0");
        token.setProfile(null);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public QQToken getQQToken() {
        return token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent("com.tencent.mobileqq.SHARE").setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent("com.tencent.mobileqq.SHARE_QZONE").setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        activity.startActivityForResult(intent, REQUEST_QZONE_SHARE);
    }
}
