/*
 * Stand-in for the CSJ ad SDK: the ad loader. Nothing goes to a network. A load fails when the
 * SDK was not initialised, the slot has no code id or the device is offline; otherwise it
 * delivers a plain placeholder ad that shows and then closes by itself.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class TTAdNative {
    static final long SHOW_MILLIS = 3000;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    private String refusal(AdSlot slot) {
        if (TTAdSdk.config == null) {
            return "sdk not init";
        }
        if (slot.codeId == null || slot.codeId.length() == 0) {
            return "no code id";
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "no network";
        }
        return null;
    }

    /**
     * The timeout argument is ignored in this stub, so the answer always comes on the next
     * main-loop turn; in the CSJ SDK it bounds how long the splash load may take before it reports
     * a failure.
     */
    public void loadSplashAd(final AdSlot slot, final CSJSplashAdListener listener, int timeout) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String refusal = refusal(slot);
                if (refusal != null) {
                    listener.onSplashLoadFail(new CSJAdError(-1, refusal));
                    return;
                }
                CSJSplashAd ad = new CSJSplashAd();
                listener.onSplashLoadSuccess(ad);
                listener.onSplashRenderSuccess(ad);
            }
        });
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String refusal = refusal(slot);
                if (refusal != null) {
                    listener.onError(-1, refusal);
                    return;
                }
                TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
                listener.onFullScreenVideoAdLoad(ad);
                listener.onFullScreenVideoCached();
                listener.onFullScreenVideoCached(ad);
            }
        });
    }
}
