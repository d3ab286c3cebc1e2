/*
 * Runs the coin-for-ad flow. checkCoinsInsufficient compares the stored coin balance of the
 * signed-in user or guest against a cost and, when the balance is short, opens a dialog whose
 * confirm button starts loadRewardAd. loadRewardAd picks the CSJ or GDT network from the ad
 * configuration string. A failed load may switch once to the other network, and when no ad
 * arrives, showNoAdToast may grant coins anyway. Coins are added when an ad is shown or rendered,
 * and a reward dialog appears when it closes.
 */
package com.norvino.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.norvino.R;
import com.norvino.net.NetworkUtils;
import com.norvino.widget.SafeClickListener;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

/**
 * @desc 广告管理工具
 */

public class RewardAdManager {

    private TTAdNative ttAdNative;
    /**
     * Overwritten on each getInstance call and cast to Activity for dialogs and ad display, so
     * callers must pass an Activity.
     */
    private static Context appContext;
    private static RewardAdManager instance = null;
    private static final int COIN_REWARD = 30;
    private UnifiedInterstitialAD gdtAd;
    /**
     * Reset to false at the start of each load and set to true once an ad is shown (CSJ) or
     * rendered (GDT). The close callbacks show the reward dialog only when it is true.
     */
    private boolean adShown;
    // Each request falls back to the other network at most once, so two failing networks end.
    private boolean fallbackTried;

    private RewardAdManager() {
    }

    /**
     * Creates the instance on first use; later calls keep that instance but swap in the new
     * context.
     */
    public static RewardAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new RewardAdManager();
        }
        appContext = context;
        return instance;
    }

    public void showCoinShortageDialog() {
        // 解决重复弹窗问题
        if (dialog != null) {
            // Dismissing the previous dialog first keeps repeated calls from stacking several
            // shortage dialogs.
            dialog.dismiss();
            dialog = null;
        }
        dialog = new AlertDialog.Builder(appContext).create();
        dialog.setCancelable(true);
        dialog.setOwnerActivity((Activity) appContext);
        if (dialog.getOwnerActivity() != null && !dialog.getOwnerActivity().isFinishing()) {
            dialog.show();
        }
        // The content is replaced after show(), because an AlertDialog installs its own window
        // content when first shown; the views below come from the custom layout.
        dialogWindow = dialog.getWindow();
        dialogWindow.setContentView(R.layout.alertdialog_getcoin);
        contentView = dialogWindow.findViewById(R.id.tv_content);
        message = new SpannableString("您当前金币不足，可通过浏览AD，免费领取金币。");
        // The span [3, 7) covers the four characters that state the shortage.
        message.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFF9800")), 3, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.setText(message);
        sureView = dialogWindow.findViewById(R.id.tv_sure);
        cancelView = dialogWindow.findViewById(R.id.tv_cancle);
        cancelView.setText("下次提醒");
        cancelView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismissDialog();
            }
        });
        sureView.setText("去领金币");
        sureView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // While offline, the dialog stays open with a toast; otherwise it closes and an ad
                // load begins.
                if (!NetworkUtils.isNetworkAvailable(appContext)) {
                    Toast.makeText(appContext, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                } else {
                    dismissDialog();
                    loadRewardAd();
                }
            }
        });
    }

    public boolean checkCoinsInsufficient(int coinsRequired) {

        // Coins are not checked when the ad requirement flag is off or the cost is 0. A user id
        // above 0 means a signed-in account, whose balance comes from getMyCoin; otherwise the
        // guest balance is used. For example, a cost of 10 against a balance of 5 opens the dialog
        // and returns true.
        if (!SettingsManager.getInstance(appContext).isHuaweiAdRequired() || coinsRequired == 0) {
            return false;
        }

        int availableCoins;
        if (StringUtils.toInt(SettingsManager.getInstance(appContext).getUserId()) > 0) {
            availableCoins = StringUtils.toInt(SettingsManager.getInstance(appContext).getMyCoin());
        } else {
            availableCoins = StringUtils.toInt(SettingsManager.getInstance(appContext).getGuestCoin());
        }

        if (availableCoins < coinsRequired) {
            showCoinShortageDialog();
            return true;
        }

        return false;
    }

    public void loadRewardAd() {
        // Clearing the flag gives each new request its own single fallback.
        fallbackTried = false;
        // CSJ is checked first, so it wins when both tags are present. When neither tag is
        // present, nothing loads and no toast appears.
        if (SettingsManager.getInstance(appContext).adConfigContains("reward_video=CSJ-Y")) {
            loadCsjAd();
        } else if (SettingsManager.getInstance(appContext).adConfigContains("reward_video=GDT-Y")) {
            loadGdtAd();
        }
    }

    private void loadGdtAd() {
        adShown = false;

        UnifiedInterstitialADListener adListener = new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onNoAD(AdError adError) {
                // 自己广告源不可用时，使用其他源广告
                if (!fallbackTried && SettingsManager.getInstance(appContext).adConfigContains("reward_video=GDT-Y")) {
                    fallbackTried = true;
                    loadCsjAd();
                } else {
                    showNoAdToast();
                }
            }

            @Override
            public void onADOpened() {
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADClicked() {
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADClosed() {
                // 免费送 COIN_REWARD 金币
                if (adShown) {
                    showRewardDialog("恭喜您获得 " + COIN_REWARD + " 金币! ", "" + COIN_REWARD);
                }
            }

            @Override
            public void onRenderSuccess() {
                // Coins are granted as soon as rendering succeeds, before the ad is displayed, and
                // adShown lets onADClosed show the reward dialog.
                adShown = true;
                addCoins();
                gdtAd.show();
            }

            @Override
            public void onRenderFail() {
            }
        };

        // The placement id comes from resources, and the constructor receives appContext cast to
        // Activity.
        gdtAd = new UnifiedInterstitialAD((Activity) appContext, appContext.getResources().getString(R.string.gdt_home_chaping), adListener);

        // 视频设置
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayMuted(true)
                .setDetailPageMuted(true)
                .build();
        // The video starts muted, both inline and on the detail page.
        gdtAd.setVideoOption(videoOption);
        gdtAd.loadAD();
    }

    private void loadCsjAd() {
        adShown = false;

        AdSlot.Builder adSlotBuilder = new AdSlot.Builder()
                .setCodeId(appContext.getResources().getString(R.string.csj_home_chaping))
                .setSupportDeepLink(true);

        // A fresh TTAdNative is created from AdManager on every CSJ load.
        ttAdNative = AdManager.getAdManager().createAdNative(appContext);
        AdSlot adSlot = adSlotBuilder
                .setOrientation(TTAdConstant.VERTICAL)
                .setAdLoadType(TTAdLoadType.LOAD)
                .setExpressViewAcceptedSize(500f, 500f)
                .build();
        ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {

            @Override
            public void onError(int i, String s) {

                // 自己广告源不可用时，使用其他源广告
                if (!fallbackTried && SettingsManager.getInstance(appContext).adConfigContains("reward_video=CSJ-Y")) {
                    fallbackTried = true;
                    loadGdtAd();
                } else {
                    showNoAdToast();
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        // On this network, coins are granted when the ad is shown, not when it
                        // finishes.
                        adShown = true;
                        addCoins();
                    }

                    @Override
                    public void onAdVideoBarClick() {

                    }

                    @Override
                    public void onAdClose() {
                        // 免费送 COIN_REWARD 金币
                        if (adShown) {
                            showRewardDialog("恭喜您获得 " + COIN_REWARD + " 金币! ", "" + COIN_REWARD);
                        }
                    }

                    @Override
                    public void onVideoComplete() {

                    }

                    @Override
                    public void onSkippedVideo() {
                    }
                });
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        // The downloading flag tracks whether an app download started from the ad
                        // is in progress.
                        downloading = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        if (!downloading) {
                            downloading = true;
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                    }
                });
            }

            @Override
            public void onFullScreenVideoCached() {

            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                // The ad is displayed as soon as its video is cached, using the GAME_GIFT_BONUS
                // scene.
                ad.showFullScreenVideoAd((Activity) appContext, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
            }
        });
    }

    /**
     * These dialog fields are shared by the shortage and reward dialogs, so each new dialog
     * overwrites the last one's references.
     */
    private AlertDialog dialog;
    private Window dialogWindow;
    private TextView contentView, sureView, cancelView;
    private SpannableString message;

    private void dismissDialog() {
        // Dismisses only a dialog that is still showing and whose owner activity is alive.
        if (dialog != null && dialog.isShowing()) {
            Activity activity = dialog.getOwnerActivity();
            if (null != activity && !activity.isFinishing()) {
                dialog.dismiss();
            }
        }
    }

    private void showRewardDialog(String msg, String coins) {
        dialog = new AlertDialog.Builder(appContext).create();
        // Not cancelable, so only the confirm button closes the reward dialog.
        dialog.setCancelable(false);
        dialog.setOwnerActivity((Activity) appContext);
        if (dialog != null) {
            Activity activity = dialog.getOwnerActivity();
            if (null != activity && !activity.isFinishing()) {
                dialog.show();
            }
        }

        dialogWindow = dialog.getWindow();
        dialogWindow.setContentView(R.layout.alertdialog_happycoin);
        contentView = dialogWindow.findViewById(R.id.tv_content);
        message = new SpannableString(msg);
        // The message starts with six fixed characters, so the span covers the coin count: for
        // "30", it is [6, 8).
        message.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFF9800")), 6, 6 + coins.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The coin number is drawn at 24sp, converted to pixels by AppUtils.spToPx.
        message.setSpan(new AbsoluteSizeSpan(AppUtils.spToPx(24)), 6, 6 + coins.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setSpan(new StyleSpan(Typeface.BOLD), 6, 6 + coins.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.setText(message);
        sureView = dialogWindow.findViewById(R.id.tv_sure);
        sureView.setText("确定");
        sureView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismissDialog();
            }
        });
    }

    private void addCoins() {
        // Adds COIN_REWARD to the signed-in or guest balance, which is stored as a string; for
        // example, 70 becomes "100". Both branches then broadcast the refresh action.
        if (StringUtils.toInt(SettingsManager.getInstance(appContext).getUserId()) > 0) {
            int coins = StringUtils.toInt(SettingsManager.getInstance(appContext).getMyCoin());
            SettingsManager.getInstance(appContext).setMyCoin("" + (coins + COIN_REWARD));
            Intent refreshActivity = new Intent("com.norvino.refreshmycoin");
            // setPackage limits the broadcast to this app's own receivers.
            refreshActivity.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(refreshActivity);
        } else {
            int coins = StringUtils.toInt(SettingsManager.getInstance(appContext).getGuestCoin());
            SettingsManager.getInstance(appContext).saveGuestCoin("" + (coins + COIN_REWARD));
            Intent refreshActivity = new Intent("com.norvino.refreshmycoin");
            refreshActivity.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(refreshActivity);
        }
    }

    private void showNoAdToast() {
        int availableCoins;
        if (StringUtils.toInt(SettingsManager.getInstance(appContext).getUserId()) > 0) {
            availableCoins = StringUtils.toInt(SettingsManager.getInstance(appContext).getMyCoin());
        } else {
            availableCoins = StringUtils.toInt(SettingsManager.getInstance(appContext).getGuestCoin());
        }

        // A balance above 25 only gets a toast. At 25 or fewer, COIN_REWARD coins are granted
        // anyway, so 20 becomes 50.
        if (availableCoins > 25) {
            Toast.makeText(appContext, "未获取到AD，请晚点再试试", Toast.LENGTH_SHORT).show();
        } else {
            addCoins();
            Toast.makeText(appContext, "未获取到AD，友情赠送 " + COIN_REWARD + " 金币", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean downloading = false;
}
