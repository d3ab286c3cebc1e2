/*
 * Sets up the app on every launch: it stores the global context and channel name, starts Fresco,
 * installs the crash handler and registers the WeChat SDK. The QQ instance and Umeng are set up
 * only when no privacy consent is pending. Code that reads tencent must therefore allow for null
 * before consent.
 */
package com.norvino;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.norvino.handler.CrashHandler;
import com.norvino.util.AppUtils;
import com.norvino.util.SettingsManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.umeng.commonsdk.UMConfigure;

/**
 * 应用入口：全局Context、Gson、渠道名、QQ和微信SDK实例
 */
public class MainApplication extends Application {

    public static Context appContext;

    public static String channel;

    public static Tencent tencent;

    public static IWXAPI wxApi;

    /**
     * One shared Gson, handed out by getGson, so callers reuse it instead of building their own.
     */
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        channel = AppUtils.trimOrEmpty(AppUtils.getUmengChannel(this));
        Fresco.initialize(this);
        // Installed before the SDK setup below, so uncaught exceptions thrown during that setup
        // reach the crash handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_appid), true);
        wxApi.registerApp(getString(R.string.wx_appid));
        // The privacy dialog was agreed on an earlier run, so QQ and Umeng are set up again here;
        // SplashActivity only does it on the agree click.
        SettingsManager.getInstance(this);
        if (!SettingsManager.isPrivacyPending()) {
            tencent = Tencent.createInstance(getString(R.string.qq_appid), this, "com.norvino.fileprovider");
            UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "");
        }
    }
}
