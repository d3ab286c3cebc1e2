/*
 * Login screen offering QQ and WeChat sign-in, each allowed only with network access and the
 * privacy checkbox ticked. For QQ, loginQq starts a Tencent login with QqLoginListener, whose
 * result stores the openid and token and then requests the QQ profile. userInfoHandler passes that
 * profile to requestServerLogin on the main looper. That background task fetches the app's user
 * record, saves it through SettingsManager and broadcasts the user-login-changed action.
 * BaseActivity's receiver routes that broadcast back to onUserLoginChanged, which closes the
 * screen. loginWeChat only sends the auth request.
 */
package com.norvino.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.json.UserGson;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.provider.MainPlayJumpActionProvider;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.SafeClickListener;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginInnerActivity extends BaseActivity {
    private ActionBar actionBar;
    private Context context;
    private CheckBox privacyCheckBox;
    public MainPlayJumpActionProvider playJumpProvider;
    /**
     * Built on the main looper, so requestServerLogin and its task start from the main thread.
     * Message what 0 carries the profile JSONObject. A profile without nickname is ignored, and a
     * missing figureurl_qq_2 throws, is printed, and abandons the login.
     */
    Handler userInfoHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                JSONObject response = (JSONObject) msg.obj;
                if (response.has("nickname")) {
                    try {
                        LoginInnerActivity.this.requestServerLogin(MainApplication.tencent.getOpenId(), response.getString("nickname"), response.getString("figureurl_qq_2"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    private LinearLayout qqLoginLayout;
    private QqLoginListener qqListener;
    private Toolbar toolbar;
    private TextView userAgreementView;
    private TextView privacyPolicyView;
    private LinearLayout wxLoginLayout;

    private class QqLoginListener extends DefaultUiListener {
        private QqLoginListener() {
        }

        /**
         * Any missing key throws, and the empty catch swallows it. In that case the profile is
         * never requested and the user sees no message.
         */
        protected void onQqLoginResult(JSONObject json) {
            try {
                String openId = json.getString("openid");
                String accessToken = json.getString("access_token");
                String expiresIn = json.getString("expires_in");
                MainApplication.tencent.setOpenId(openId);
                MainApplication.tencent.setAccessToken(accessToken, expiresIn);
                LoginInnerActivity.this.requestQqUserInfo();
            } catch (Exception e) {
            }
        }

        /**
         * Both a null result and an empty JSON object produce the same failure toast.
         */
        public void onComplete(Object value) {
            if (value == null) {
                Toast.makeText(LoginInnerActivity.this, "登录失败,返回为空", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject json = (JSONObject) value;
            if (json.length() == 0) {
                Toast.makeText(LoginInnerActivity.this, "登录失败,返回为空", Toast.LENGTH_SHORT).show();
            } else {
                onQqLoginResult(json);
            }
        }

        /**
         * Errors are only printed to standard output. The user sees nothing.
         */
        public void onError(UiError e) {
            System.out.println("aaaa onError=" + e.errorDetail);
        }

        public void onCancel() {
        }
    }

    /**
     * The listener is created before the null checks, so onActivityResult has one to pass results
     * to. Logging out first ends any stored session, and login runs only if the session is
     * reported invalid afterwards.
     */
    private void loginQq() {
        this.qqListener = new QqLoginListener();
        if (MainApplication.tencent != null) {
            Tencent.setIsPermissionGranted(true);
        }
        if (MainApplication.tencent != null) {
            MainApplication.tencent.logout(this);
        }
        if (MainApplication.tencent != null && !MainApplication.tencent.isSessionValid()) {
            MainApplication.tencent.login(this, "all", this.qqListener);
        }
    }

    /**
     * The scope asks for the user's profile. The state string is returned with the WeChat response
     * so the reply can be matched to this request.
     */
    private void loginWeChat() {
        if (!MainApplication.wxApi.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端!", Toast.LENGTH_SHORT).show();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "xiqudashi_wx_login";
        MainApplication.wxApi.sendReq(req);
    }

    /**
     * BaseActivity.finish already sets this transition, and this call sets it again.
     */
    public void onUserLoginChanged(Intent intent) {
        finish();
        overridePendingTransition(R.anim.slide_no_anim, R.anim.slide_out_right);
    }

    /**
     * doInBackground returns null when no JSON comes back or when parsing yields nothing.
     * onPostExecute treats null or a userid of 0 or less as a failure.
     */
    private void requestServerLogin(final String openId, final String nickName, final String avatarUrl) {
        new BackgroundTask<Void, Void, UserGson>() {
            protected UserGson doInBackground(Void... params) {
                JsonObject jsonObject = ResponseParser.fetchJson(ApiUrls.buildUserLoginUrl(openId, nickName, avatarUrl));
                if (jsonObject == null) {
                    return null;
                }
                UserGson userGson = MainApplication.getGson().fromJson(jsonObject, UserGson.class);
                if (userGson != null) {
                    return userGson;
                }
                return null;
            }

            protected void onPostExecute(UserGson result) {
                super.onPostExecute(result);
                if (result == null || result.getUserid() <= 0) {
                    Toast.makeText(LoginInnerActivity.this, "登录出错，请稍后重试.", Toast.LENGTH_SHORT).show();
                    return;
                }
                SettingsManager.getInstance(MainApplication.appContext).setLoginSuccess(true);
                // The numeric id is stored as text, so a userid of 42 becomes "42".
                SettingsManager.getInstance(MainApplication.appContext).setUserId(result.getUserid() + "");
                SettingsManager.getInstance(MainApplication.appContext).setHeadImg(StringUtils.nullToEmpty(result.getHeadimg()));
                // An empty or null nickname is saved as "-". The avatar is saved as an empty
                // string when null.
                SettingsManager.getInstance(MainApplication.appContext).setNickname(StringUtils.isEmpty(result.getNickname()) ? "-" : StringUtils.nullToEmpty(result.getNickname()));
                // VIP is true only when isvip equals exactly 1.
                SettingsManager.getInstance(MainApplication.appContext).setVip(result.getIsvip() == 1);
                SettingsManager.getInstance(MainApplication.appContext).setVipDate(result.getVipdate());
                Intent intent = new Intent("com.norvino.userloginchanged");
                // Restricting the broadcast to this package means only the app's own receivers,
                // such as BaseActivity's, get the login change.
                intent.setPackage(LoginInnerActivity.this.getPackageName());
                LoginInnerActivity.this.sendBroadcast(intent);
            }
        }.execute(new Void[0]);
    }

    private void initToolbar() {
        setSupportActionBar(this.toolbar);
        this.actionBar = getSupportActionBar();
        this.actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        this.actionBar.setDisplayShowTitleEnabled(false);
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setTitle("");
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoginInnerActivity.this.onBackPressed();
            }
        });
    }

    private void requestQqUserInfo() {
        try {
            // Any exception, such as one caused by a null tencent instance, is only printed.
            // onError and onCancel are empty, so a failed profile fetch leaves the screen with no
            // feedback.
            new UserInfo(this, MainApplication.tencent.getQQToken()).getUserInfo(new DefaultUiListener() {
                public void onComplete(Object o) {
                    Message msg = new Message();
                    msg.obj = o;
                    msg.what = 0;
                    LoginInnerActivity.this.userInfoHandler.sendMessage(msg);
                }

                public void onError(UiError uiError) {
                }

                public void onCancel() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 11101: QQ login request code
        if (requestCode == 11101 && resultCode == RESULT_OK) {
            // Only OK results reach the listener. Cancelled or failed results are dropped here.
            Tencent.handleResultData(intent, this.qqListener);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_login_inner);

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();
        this.privacyCheckBox = (CheckBox) findViewById(R.id.cb_yszc);
        this.userAgreementView = (TextView) findViewById(R.id.tv_yhxy);
        this.userAgreementView.setOnClickListener(new SafeClickListener() {
            public void onSafeClick(View v) {
                if (NetworkUtils.isNetworkAvailable(LoginInnerActivity.this)) {
                    YinsiActivity.start(LoginInnerActivity.this, "用户协议", AppUtils.getYhxyUrl(LoginInnerActivity.this));
                } else {
                    Toast.makeText(LoginInnerActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                }
            }
        });
        this.privacyPolicyView = (TextView) findViewById(R.id.tv_yszc);
        this.privacyPolicyView.setOnClickListener(new SafeClickListener() {
            public void onSafeClick(View v) {
                if (NetworkUtils.isNetworkAvailable(LoginInnerActivity.this)) {
                    YinsiActivity.start(LoginInnerActivity.this, "隐私政策", AppUtils.getYstkUrl(LoginInnerActivity.this));
                } else {
                    Toast.makeText(LoginInnerActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The network check comes before the consent check, so without network the consent
        // reminder is never shown.
        this.wxLoginLayout = (LinearLayout) findViewById(R.id.wx_login);
        this.wxLoginLayout.setOnClickListener(new SafeClickListener() {
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(LoginInnerActivity.this)) {
                    Toast.makeText(LoginInnerActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                } else if (LoginInnerActivity.this.privacyCheckBox.isChecked()) {
                    LoginInnerActivity.this.loginWeChat();
                } else {
                    Toast.makeText(LoginInnerActivity.this, "请先勾选 同意<用户协议>和<隐私政策>", Toast.LENGTH_LONG).show();
                }
            }
        });
        this.qqLoginLayout = (LinearLayout) findViewById(R.id.qq_login);
        this.qqLoginLayout.setOnClickListener(new SafeClickListener() {
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(LoginInnerActivity.this)) {
                    Toast.makeText(LoginInnerActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                } else if (LoginInnerActivity.this.privacyCheckBox.isChecked()) {
                    LoginInnerActivity.this.loginQq();
                } else {
                    Toast.makeText(LoginInnerActivity.this, "请先勾选 同意<用户协议>和<隐私政策>", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The action provider becomes the state callback that refreshPlayState drives. This happens
     * only once the menu is created, so broadcasts before then reach no provider.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_playjump, menu);
        MenuItem playJumpItem = menu.findItem(R.id.main_play_audio_jump);
        this.playJumpProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(playJumpItem);
        this.playJumpProvider.setContext(this.context);
        setStateCallbacks(this.playJumpProvider);
        return true;
    }

    /**
     * Only delegates to BaseActivity, which handles the receiver, the callbacks and the service
     * unbinding.
     */
    protected void onDestroy() {
        super.onDestroy();
    }
}
