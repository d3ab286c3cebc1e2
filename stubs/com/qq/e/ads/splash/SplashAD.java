/*
 * Stand-in for the GDT ad SDK: a splash ad. fetchAdOnly loads it; showAd puts a plain
 * placeholder in the container and dismisses it after a few seconds.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

public class SplashAD {
    private static final long SHOW_MILLIS = 3000;
    private final Activity activity;
    private final String posId;
    private final SplashADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * fetchDelay is ignored in this stub; in the GDT SDK it caps how long the fetch may wait.
     */
    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAdOnly() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String refusal = GDTAdSdk.refusal(activity, posId);
                if (refusal != null) {
                    listener.onNoAD(new AdError(5004, refusal));
                } else {
                    // The expiry is fixed at thirty minutes ahead, whereas the GDT SDK takes it
                    // from the ad it loaded.
                    listener.onADLoaded(System.currentTimeMillis() + 30 * 60 * 1000);
                }
            }
        });
    }

    public void showAd(final ViewGroup container) {
        final TextView view = new TextView(container.getContext());
        view.setText("广告");
        view.setTextSize(32);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF1E88E5);
        view.setGravity(Gravity.CENTER);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onADPresent();
        listener.onADExposure();
        // onADTick is never called, while the GDT SDK uses it to report the countdown while the ad
        // is shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.removeView(view);
                listener.onADDismissed();
            }
        }, SHOW_MILLIS);
    }
}
