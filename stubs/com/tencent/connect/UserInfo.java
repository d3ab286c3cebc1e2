/*
 * Stand-in for the QQ open SDK: the signed-in user's profile. It answers with the nickname and
 * avatar the QQ app handed over at login, or an error when the session holds none.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * This answers from the login profile. The real SDK fetches the profile from QQ's servers.
     */
    public void getUserInfo(final IUiListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject profile = token.getProfile();
                if (!token.isSessionValid() || profile == null || !profile.has("nickname")) {
                    listener.onError(new UiError(100030, "no session", null));
                } else {
                    listener.onComplete(profile);
                }
            }
        }).start();
    }
}
