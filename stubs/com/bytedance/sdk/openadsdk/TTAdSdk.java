/*
 * Stand-in for the CSJ ad SDK: init and start. Nothing goes to a network; ads are plain
 * placeholders (see TTAdNative). Loads fail until init has run with an app id.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdSdk {
    static TTAdConfig config;
    private static final TTAdManager manager = new TTAdManager();

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static void start(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (config == null || config.appId == null || config.appId.length() == 0) {
                    callback.fail(4000, "sdk not init");
                } else {
                    callback.success();
                }
            }
        });
    }

    public static TTAdManager getAdManager() {
        return manager;
    }
}
