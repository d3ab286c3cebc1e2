/*
 * Robolectric tests for the coin shortage flow, reward and interstitial ads, and sharing. launch
 * marks privacy as not pending and runs SplashActivity until it finishes. It returns the next
 * started intent, which startFromLauncher uses to build MainActivity. tapPaidVideo opens the video
 * tab, scans for the first row whose coin price is visible and returns the shortage dialog that
 * tapping it opens. The coin tests differ only in the channel, login state and ad config stored in
 * SettingsManager before MainActivity is built. The helpers waitUntil, latestDialog, fragment,
 * rows, row and tap come from AppTest.
 */
package com.norvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norvino.activity.AudioPlayActivity;
import com.norvino.activity.MainActivity;
import com.norvino.activity.OneSeriesDetailActivity;
import com.norvino.activity.SplashActivity;
import com.norvino.activity.VideoPlayActivity;
import com.norvino.fragment.ShareFragment;
import com.norvino.fragmentnet.MyFragment;
import com.norvino.fragmentnet.VideoFragment;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.service.MusicPlayerService;
import com.norvino.util.SettingsManager;
import com.tencent.connect.share.QQShare;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class CoinsAdsShareTest extends AppTest {

    /** The launcher starts the app: privacy agreed, config fetched, ad SDKs set up, splash ad shown. */
    private Intent launch() {
        // The settings instance is created for the app before the static setPrivacyPending is
        // used.
        SettingsManager.getInstance(app);
        SettingsManager.setPrivacyPending(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The splash finishes itself once startup is done, and the activity it started is what
        // launch returns.
        waitUntil(splash::isFinishing);
        return nextStartedActivity();
    }

    private MainActivity startFromLauncher() {
        return Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
    }

    private static MyFragment meTab(MainActivity main) {
        main.findViewById(R.id.main_bottom_rb_me).performClick();
        // Switching tabs may attach the fragment later, so this waits for both the fragment and
        // its view.
        waitUntil(() -> fragment(main, MyFragment.class) != null && fragment(main, MyFragment.class).getView() != null);
        return fragment(main, MyFragment.class);
    }

    /** Taps the first video of the video tab whose row shows a coin price; the shortage dialog opens. */
    private static Dialog tapPaidVideo(MainActivity main) {
        main.findViewById(R.id.main_bottom_rb_video).performClick();
        VideoFragment videos = fragment(main, VideoFragment.class);
        // Waiting for all 11 rows ensures the loop below scans a fully bound list, from index 0 up
        // to the first row whose coin view is visible.
        waitUntil(() -> rows(videos, R.id.story_list_recyclerview) == 11);
        int i = 0;
        while (row(videos, R.id.story_list_recyclerview, i).findViewById(R.id.coin).getVisibility() != View.VISIBLE) {
            i++;
        }
        tap(row(videos, R.id.story_list_recyclerview, i));
        Dialog shortage = latestDialog();
        // Only the start of the message is checked, so the rest of the text may vary with the
        // price.
        assertTrue(((TextView) shortage.findViewById(R.id.tv_content)).getText().toString().startsWith("您当前金币不足"));
        return shortage;
    }

    @Test
    public void notEnoughCoinsOffersAQqUserARewardAdThatAddsThirty() {
        useChannel("huawei");
        SettingsManager settings = SettingsManager.getInstance(app);
        settings.setLoginSuccess(true);
        // The saved user info is whatever the login URL returns for the qq-coins account, which
        // makes this a logged-in QQ user.
        settings.saveUserInfo(ResponseParser.fetchJson(ApiUrls.buildUserLoginUrl("qq-coins", "戏迷庚", "")).toString());
        MainActivity main = startFromLauncher();
        TextView coins = meTab(main).getView().findViewById(R.id.mycoin);
        Dialog shortage = tapPaidVideo(main);

        tap(shortage.findViewById(R.id.tv_sure));
        // Confirming plays the reward ad, the stored coins become 30, and the Me tab opened
        // earlier shows the new balance.
        waitUntil(() -> "30".equals(settings.getMyCoin()));
        assertEquals("30 金币", coins.getText().toString());
        Dialog ad = latestDialog();
        waitUntil(() -> !ad.isShowing());
        // The message must come from a different dialog than the ad, after the ad has closed.
        waitUntil(() -> latestDialog() != ad && latestDialog().isShowing());
        assertEquals("恭喜您获得 30 金币! ", ((TextView) latestDialog().findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void withNoAdAPoorUserIsGivenThirtyCoins() {
        useChannel("huawei");
        SettingsManager settings = SettingsManager.getInstance(app);
        // No one is logged in here, so the 30 coins given when no ad loads are stored as guest
        // coins.
        settings.saveAdOpenConfig(ResponseParser.fetchString(ApiUrls.buildConfigUrl(1, "0")));
        settings.setShowAd(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(tapPaidVideo(main).findViewById(R.id.tv_sure));
        waitUntil(() -> "未获取到AD，友情赠送 30 金币".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("30", settings.getGuestCoin());
    }

    @Test
    public void withBothRewardNetworksOnAndFailingEachIsTriedOnce() {
        useChannel("huawei");
        SettingsManager settings = SettingsManager.getInstance(app);
        // Both reward networks are switched on by name, and each fails in this test setup.
        settings.saveAdOpenConfig("reward_video=CSJ-Y;reward_video=GDT-Y");
        settings.setShowAd(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(tapPaidVideo(main).findViewById(R.id.tv_sure));
        // At most 50 main-looper tasks are run, and the looper must then be idle. If the failures
        // kept retrying each other, tasks would keep coming and the assert would fail.
        for (int i = 0; i < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        waitUntil(() -> "未获取到AD，友情赠送 30 金币".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void playerShowsAnInterstitialAd() {
        // launch is run only for the startup it performs; its intent is not used and no
        // MainActivity is built.
        launch();
        OneSeriesDetailActivity album = Robolectric.buildActivity(OneSeriesDetailActivity.class,
                new Intent().putExtra("sid", "202")).setup().get();
        waitUntil(() -> ((TextView) album.findViewById(R.id.play_all_number)).getText().length() > 0);
        album.findViewById(R.id.play_all_layout).performClick();
        Intent player = nextStartedActivity();
        waitUntil(MusicPlayerService::isPlaying);
        AudioPlayActivity playing = Robolectric.buildActivity(AudioPlayActivity.class, player).setup().get();
        // The interstitial is recognised as a showing dialog whose base context is the player, so
        // dialogs from earlier screens are ignored.
        waitUntil(() -> latestDialog().isShowing() && ((ContextWrapper) latestDialog().getContext()).getBaseContext() == playing);
        Dialog ad = latestDialog();
        waitUntil(() -> !ad.isShowing());
    }

    @Test
    public void shareSheetOfTheAppSendsToQqAndQzoneAndNeedsWeChatForWeChat() {
        agreedPrivacyEarlier();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View share = meTab(main).getView().findViewById(R.id.share_layout);
        tap(share);
        waitUntil(() -> fragment(main, ShareFragment.class) != null && fragment(main, ShareFragment.class).getView() != null);
        View sheet = fragment(main, ShareFragment.class).getView();
        // No WeChat client is installed, so both WeChat targets only show a toast. The toast is
        // reset between them so the second assert checks a fresh one.
        tap(sheet.findViewById(R.id.weixin));
        assertEquals("您还未安装微信客户端!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tap(sheet.findViewById(R.id.weixinquan));
        assertEquals("您还未安装微信客户端!", ShadowToast.getTextOfLatestToast());

        tap(sheet.findViewById(R.id.qq));
        // QQ sharing starts an activity for result aimed at the QQ package, with a title that
        // starts with the app's name.
        ShadowActivity.IntentForResult qq = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", qq.intent.getPackage());
        assertTrue(qq.intent.getStringExtra(QQShare.SHARE_TO_QQ_TITLE).startsWith("戏曲大师"));
        // The sheet closes after sending, so it is opened again for Qzone.
        waitUntil(() -> fragment(main, ShareFragment.class) == null);

        tap(share);
        waitUntil(() -> fragment(main, ShareFragment.class) != null && fragment(main, ShareFragment.class).getView() != null);
        tap(fragment(main, ShareFragment.class).getView().findViewById(R.id.qzone));
        assertEquals("com.tencent.mobileqq.SHARE_QZONE", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void shareCardDrawsTheVideoCardAndOffersItThroughTheFileProvider() {
        VideoPlayActivity video = Robolectric.buildActivity(VideoPlayActivity.class, new Intent().putExtra("danquId", "5002")).setup().get();
        waitUntil(() -> ((TextView) video.findViewById(R.id.tv_title)).getText().length() > 0);
        tap(video.findViewById(R.id.iv_share));
        // The one-element array lets the lambda store each started intent it pulls until one is a
        // chooser.
        Intent[] chooser = new Intent[1];
        waitUntil(() -> (chooser[0] = nextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri card = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The card is offered through the app's own FileProvider authority, and the image behind
        // it is written to the external cache as shareImage.jpg.
        assertEquals("com.norvino.fileprovider", card.getAuthority());
        File saved = new File(app.getExternalCacheDir(), "shareImage.jpg");
        assertTrue(saved.length() > 0);
    }
}
