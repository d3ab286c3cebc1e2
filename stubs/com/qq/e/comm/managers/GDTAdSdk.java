/*
 * Stand-in for the GDT ad SDK: init and start. Nothing goes to a network; ads are plain
 * placeholders. Loads fail until initWithoutStart has run with an app id, or when the device is
 * offline or the placement id is blank.
 */
package com.qq.e.comm.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class GDTAdSdk {
    private static String appId;

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(final OnStartListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.length() == 0) {
                    listener.onStartFailed(new IllegalStateException("sdk not init"));
                } else {
                    listener.onStartSuccess();
                }
            }
        });
    }

    /** The reason a load is refused, or null when a placeholder ad can be delivered. */
    public static String refusal(Context context, String posId) {
        if (appId == null || appId.length() == 0) {
            return "sdk not init";
        }
        if (posId == null || posId.length() == 0) {
            return "no placement id";
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "no network";
        }
        return null;
    }
}
