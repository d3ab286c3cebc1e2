/*
 * Stand-in for the GDT ad SDK: an interstitial ad. It shows a plain placeholder over the
 * activity and closes itself after a few seconds.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final Activity activity;
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * Empty in this stub; the GDT SDK applies these options, such as muted autoplay, to the ad's
     * video.
     */
    public void setVideoOption(VideoOption option) {
    }

    public void loadAD() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String refusal = GDTAdSdk.refusal(activity, posId);
                if (refusal != null) {
                    listener.onNoAD(new AdError(5004, refusal));
                    return;
                }
                listener.onADReceive();
                listener.onVideoCached();
                listener.onRenderSuccess();
            }
        });
    }

    /**
     * The stub never calls onADClicked or onADLeftApplication, while the GDT SDK calls them when
     * the user taps the ad.
     */
    public void show() {
        TextView view = new TextView(activity);
        view.setText("广告");
        view.setTextSize(32);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF1E88E5);
        view.setGravity(Gravity.CENTER);
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onADClosed();
            }
        });
        dialog.show();
        listener.onADOpened();
        listener.onADExposure();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 3000);
    }
}
