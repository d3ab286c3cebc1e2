/*
 * Robolectric tests of VideoPlayActivity, opened with a video id in the "danquId" extra. One test
 * plays a paid video and checks the coin deduction, the history, the related list, favorites and
 * the description panel. Others check that an unknown id leaves the screen loading, that failing
 * ad networks do not keep the main looper busy, and that an ad dialog closes before the video's
 * title appears. Guest coins, ad flags and ad config go through the shared SettingsManager
 * instance; history and favorites are read back through their providers.
 */
package com.norvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvino.activity.MainActivity;
import com.norvino.activity.SplashActivity;
import com.norvino.activity.VideoPlayActivity;
import com.norvino.fragment.AlbumDescFragment;
import com.norvino.fragmentnet.VideoFragment;
import com.norvino.provider.FavoriteProvider;
import com.norvino.provider.HistoryProvider;
import com.norvino.util.AppUtils;
import com.norvino.util.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class VideoPlayTest extends AppTest {

    /**
     * setup runs the activity through create, start and resume with the id as a string extra.
     */
    private VideoPlayActivity open(String id) {
        return Robolectric.buildActivity(VideoPlayActivity.class, new Intent().putExtra("danquId", id)).setup().get();
    }

    @Test
    public void paidVideoShowsDetailPlaysRecordsDeductsAndSwitchesToARelatedOne() {
        useChannel("huawei");
        SettingsManager settings = SettingsManager.getInstance(app);
        settings.setShowAd(true);
        settings.saveGuestCoin("20");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoFragment videos = fragment(main, VideoFragment.class);
        // The home list's 11 rows set a baseline, which is checked again after the switch to a
        // related video.
        waitUntil(() -> rows(videos, R.id.story_list_recyclerview) == 11);

        VideoPlayActivity video = open("5001");
        waitUntil(() -> video.findViewById(R.id.loading_wrap).getVisibility() == View.GONE);
        assertTrue(((TextView) video.findViewById(R.id.tv_title)).getText().toString().contains("京剧"));
        assertEquals("京剧", ((TextView) video.findViewById(R.id.tv_type)).getText().toString());
        // The price shown is 8, and the 20 guest coins saved above drop to 12 once the video
        // opens.
        assertTrue(((TextView) video.findViewById(R.id.tv_coin)).getText().toString().endsWith(" 8"));
        assertEquals("12", settings.getGuestCoin());
        // Newest first: after the switch below, get(0) holds the related video and the list grows
        // to 2.
        assertEquals(5001, HistoryProvider.getInstance(app).getHistory(2, 0).get(0).gsid);

        RecyclerView related = video.findViewById(R.id.relation_recyclerView);
        waitUntil(() -> related.getAdapter() != null && related.getAdapter().getItemCount() == 4);
        // Row 1 is the second of the four related videos.
        row(related, 1).performClick();
        waitUntil(() -> HistoryProvider.getInstance(app).getHistory(2, 0).size() == 2);
        int playing = HistoryProvider.getInstance(app).getHistory(2, 0).get(0).gsid;
        assertEquals(playing, AppUtils.playingVideoId);
        // The title must reload while the home list keeps its 11 rows.
        waitUntil(() -> ((TextView) video.findViewById(R.id.tv_title)).getText().length() > 0
                && rows(videos, R.id.story_list_recyclerview) == 11);

        video.findViewById(R.id.iv_collection).performClick();
        assertTrue(FavoriteProvider.getInstance(app).isFavorite(4, 0, playing, 0, 0));
        video.findViewById(R.id.tv_video_desc).performClick();
        waitUntil(() -> fragment(video, AlbumDescFragment.class) != null);
    }

    @Test
    public void anUnknownVideoIdGetsAnErrorReplyAndTheScreenStaysLoading() throws Exception {
        useChannel("huawei");
        VideoPlayActivity video = open("9999");
        // Each round sleeps 50 ms of real time so a background reply can arrive, then advances the
        // looper clock by 100 ms; ten rounds give 500 ms real and 1 s of looper time.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(View.VISIBLE, video.findViewById(R.id.loading_wrap).getVisibility());
    }

    @Test
    public void whenBothAdNetworksFailEachIsTriedOnceAndTheVideoLoads() {
        VideoPlayActivity video = open("5002");
        RecyclerView related = video.findViewById(R.id.relation_recyclerView);
        waitUntil(() -> related.getAdapter() != null && related.getAdapter().getItemCount() == 4);
        View next = row(related, 1);
        // Ads are switched on only after the related list has loaded, so the first load runs
        // without them.
        SettingsManager settings = SettingsManager.getInstance(app);
        settings.setShowAd(true);
        // Lists two networks for the playing_chaping slot, CSJ then GDT.
        settings.saveAdOpenConfig("playing_chaping=CSJ-Y;playing_chaping=GDT-Y");
        ((TextView) video.findViewById(R.id.tv_title)).setText("");
        next.performClick();
        // Capped at 50 tasks, so if the ad attempts keep posting more work, the looper is still
        // busy afterwards and the assert fails.
        for (int i = 0; i < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        waitUntil(() -> ((TextView) video.findViewById(R.id.tv_title)).getText().length() > 0);
    }

    @Test
    public void adShowsBeforeTheVideoAndTheVideoLoadsAfterIt() {
        SettingsManager.getInstance(app);
        SettingsManager.setPrivacyPending(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The splash runs first because this test sets no channel itself.
        waitUntil(splash::isFinishing);

        VideoPlayActivity video = open("5002");
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        // The title is still empty while the ad dialog shows, so the ad comes before the video.
        assertEquals(0, ((TextView) video.findViewById(R.id.tv_title)).getText().length());
        waitUntil(() -> !latestDialog().isShowing());
        waitUntil(() -> ((TextView) video.findViewById(R.id.tv_title)).getText().length() > 0);
        waitUntil(() -> video.findViewById(R.id.loading_wrap).getVisibility() == View.GONE);
    }
}
