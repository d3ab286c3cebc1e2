/*
 * Drives the main activity in Robolectric through its video, audio, artists and me tabs, plus the
 * start-up path that ends in the home interstitial, checking list contents, tab colors and which
 * activity each tap starts. Each test builds a fresh MainActivity and waits on adapter row counts
 * instead of sleeping. It reads the started intent only after the tap, so each click must come
 * before the nextStartedActivity call that inspects it. Expected titles are fetched through the
 * same ApiUrls and ResponseParser calls the app uses, so the ordering checks follow the server's
 * data rather than fixed strings.
 */
package com.norvino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norvino.activity.LoginInnerActivity;
import com.norvino.activity.MainActivity;
import com.norvino.activity.MyFavoriteActivity;
import com.norvino.activity.OneArtistsActivity;
import com.norvino.activity.OneSeriesDetailActivity;
import com.norvino.activity.SearchActivity;
import com.norvino.activity.SplashActivity;
import com.norvino.activity.VideoPlayActivity;
import com.norvino.activity.AudioPlayActivity;
import com.norvino.fragment.AllClassFragment;
import com.norvino.fragmentnet.ArtistsFragment;
import com.norvino.fragmentnet.AudioFragment;
import com.norvino.fragmentnet.DanquFragment;
import com.norvino.fragmentnet.MyFragment;
import com.norvino.fragmentnet.SeriesFragment;
import com.norvino.fragmentnet.VideoFragment;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.service.MusicPlayerService;
import com.norvino.util.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTest {

    /**
     * setup() runs create, start and resume, so the fragments and their views exist when the
     * activity is returned.
     */
    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads content[0].title from a page response; an empty content array makes get(0) throw, so
     * callers must ask for a page that has rows.
     */
    private static String firstTitle(JsonObject page) {
        return page.getAsJsonArray("content").get(0).getAsJsonObject().get("title").getAsString();
    }

    @Test
    public void videoTabOrdersPagesAndOpensTheVideo() {
        MainActivity main = main();
        VideoFragment videos = fragment(main, VideoFragment.class);
        // The first page gives 11 adapter rows and a second page brings the list to 21, so each
        // page adds 10.
        waitUntil(() -> rows(videos, R.id.story_list_recyclerview) == 11);
        assertEquals(main.getString(R.string.dramaclass), ((TextView) videos.getView().findViewById(R.id.tv_class)).getText().toString());

        videos.getView().findViewById(R.id.tv_hot).performClick();
        // The expected first title comes from the same list URL called with 1 as its last
        // argument, fetched directly so the check follows whatever the server returns.
        String hottest = firstTitle(ResponseParser.fetchJson(ApiUrls.getVideoListUrl(1, 0, 0, null, 1)));
        // Both orderings give 11 rows, so the count alone can't show the reload finished; the wait
        // also compares the first holder's title with the fetched one.
        waitUntil(() -> rows(videos, R.id.story_list_recyclerview) == 11
                && ((TextView) ((RecyclerView) videos.getView().findViewById(R.id.story_list_recyclerview))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.playlist_name)).getText().toString().equals(hottest));
        // The selected ordering's label takes the primary color and the other one the dark
        // bottom-text color; one array check reports both together.
        assertArrayEquals(new int[] {main.getColor(R.color.colorPrimary), main.getColor(R.color.bottom_text_dark)},
                new int[] {((TextView) videos.getView().findViewById(R.id.tv_hot)).getCurrentTextColor(),
                        ((TextView) videos.getView().findViewById(R.id.tv_new)).getCurrentTextColor()});

        RecyclerView list = videos.getView().findViewById(R.id.story_list_recyclerview);
        // Scrolling to the last of 11 rows makes the list load its next page, which grows it to
        // 21.
        list.smoothScrollToPosition(10);
        waitUntil(() -> rows(videos, R.id.story_list_recyclerview) == 21);

        // Row 0 must open the video player with a danquId extra.
        clickRow(videos, R.id.story_list_recyclerview, 0);
        Intent play = nextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertNotNull(play.getStringExtra("danquId"));
    }

    @Test
    public void classPickerAnswersTheVideoTabWithTheChosenClass() {
        MainActivity main = main();
        VideoFragment videos = fragment(main, VideoFragment.class);
        // Waiting for the first page means the later drop to 5 rows can only come from the class
        // filter.
        waitUntil(() -> rows(videos, R.id.story_list_recyclerview) == 11);
        videos.getView().findViewById(R.id.ll_class).performClick();
        // The picker is looked up again on each check, because it may not exist until the click
        // has been handled.
        waitUntil(() -> rows(fragment(main, AllClassFragment.class), R.id.pop_list) > 1);
        AllClassFragment picker = fragment(main, AllClassFragment.class);
        // Choosing row 2 filters the list to 5 rows and puts that class's name in the header in
        // place of the default label.
        clickRow(picker, R.id.pop_list, 2);
        waitUntil(() -> rows(videos, R.id.story_list_recyclerview) == 5);
        assertEquals("越剧", ((TextView) videos.getView().findViewById(R.id.tv_class)).getText().toString());
    }

    @Test
    public void audioTabPlaysATrackAndOpensAnAlbum() {
        MainActivity main = main();
        main.findViewById(R.id.main_bottom_rb_audio).performClick();
        // The audio tab's track list is looked up afresh each time, since the fragment is created
        // by the tab click.
        waitUntil(() -> rows(fragment(main, DanquFragment.class), R.id.story_list_recyclerview) == 11);
        assertEquals(main.getString(R.string.dramaclass),
                ((TextView) fragment(main, DanquFragment.class).getView().findViewById(R.id.tv_class)).getText().toString());
        // Tapping row 1 puts that one track in the player service's queue and opens the audio
        // player screen.
        clickRow(fragment(main, DanquFragment.class), R.id.story_list_recyclerview, 1);
        waitUntil(() -> MusicPlayerService.getQueueSize() == 1);
        assertEquals(AudioPlayActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        AudioFragment audio = fragment(main, AudioFragment.class);
        // series_tv switches the audio tab to albums; the album list loads 10 rows, one fewer than
        // the track list.
        audio.getView().findViewById(R.id.series_tv).performClick();
        waitUntil(() -> rows(fragment(main, SeriesFragment.class), R.id.story_list_recyclerview) == 10);
        clickRow(fragment(main, SeriesFragment.class), R.id.story_list_recyclerview, 0);
        Intent album = nextStartedActivity();
        assertEquals(OneSeriesDetailActivity.class.getName(), album.getComponent().getClassName());
        // The album screen must receive an sid extra.
        assertNotNull(album.getStringExtra("sid"));
    }

    @Test
    public void artistsTabOpensAnArtistAndSearch() {
        MainActivity main = main();
        main.findViewById(R.id.main_bottom_rb_dashi).performClick();
        waitUntil(() -> rows(fragment(main, ArtistsFragment.class), R.id.story_list_recyclerview) == 11);
        ArtistsFragment artists = fragment(main, ArtistsFragment.class);
        assertEquals(main.getString(R.string.dramaclass), ((TextView) artists.getView().findViewById(R.id.tv_class)).getText().toString());
        clickRow(artists, R.id.story_list_recyclerview, 0);
        Intent artist = nextStartedActivity();
        assertEquals(OneArtistsActivity.class.getName(), artist.getComponent().getClassName());
        // getIntExtra returns the default 0 when no id was passed, so a missing id fails this
        // check.
        assertTrue(artist.getIntExtra("id", 0) > 0);
        assertNotNull(artist.getStringExtra("name"));
        artists.getView().findViewById(R.id.search).performClick();
        assertEquals(SearchActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeInterstitialAdShowsAfterStartAndCloses() {
        // getInstance(app) comes before the static setter so the settings object exists; clearing
        // the pending flag lets the splash go on without the privacy dialog.
        SettingsManager.getInstance(app);
        SettingsManager.setPrivacyPending(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitUntil(splash::isFinishing);
        // The main activity is built from the intent the splash started, so it receives whatever
        // extras the splash passed.
        Robolectric.buildActivity(MainActivity.class, nextStartedActivity()).setup();
        // The first dialog that shows is taken as the interstitial; the test passes only once it
        // closes by itself, with no tap.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        Dialog ad = latestDialog();
        waitUntil(() -> !ad.isShowing());
    }

    @Test
    public void meTabShowsLoginVipAndCoinsAndOpensRows() {
        MainActivity main = main();
        main.findViewById(R.id.main_bottom_rb_me).performClick();
        waitUntil(() -> fragment(main, MyFragment.class) != null && fragment(main, MyFragment.class).getView() != null);
        MyFragment me = fragment(main, MyFragment.class);
        assertEquals("点击登录", ((TextView) me.getView().findViewById(R.id.nick)).getText().toString());
        assertEquals("请先登录", ((TextView) me.getView().findViewById(R.id.vip_status)).getText().toString());
        me.getView().findViewById(R.id.header_layout).performClick();
        assertEquals(LoginInnerActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        me.getView().findViewById(R.id.myfavorite_layout).performClick();
        assertEquals(MyFavoriteActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // With the channel switched, ads on, a logged-in VIP user and a saved guest coin balance,
        // a new MainActivity must show that state in the me tab.
        useChannel("huawei");
        SettingsManager settings = SettingsManager.getInstance(app);
        settings.setShowAd(true);
        settings.setLoginSuccess(true);
        settings.setNickname("听戏人");
        settings.setVip(true);
        settings.setVipDate("2099-01-01");
        settings.saveGuestCoin("12");
        // A fresh activity is needed because the first one's me tab already rendered the
        // logged-out state.
        MainActivity again = main();
        again.findViewById(R.id.main_bottom_rb_me).performClick();
        // Waits for isResumed rather than just a view, so the assertions run after the tab's
        // resume step.
        waitUntil(() -> fragment(again, MyFragment.class) != null && fragment(again, MyFragment.class).isResumed());
        MyFragment shown = fragment(again, MyFragment.class);
        assertEquals("听戏人", ((TextView) shown.getView().findViewById(R.id.nick)).getText().toString());
        // The VIP line is the saved expiry date after a fixed prefix, and the coin line is the
        // saved balance followed by a unit suffix.
        assertEquals("期至 2099-01-01", ((TextView) shown.getView().findViewById(R.id.vip_status)).getText().toString());
        assertEquals("12 金币", ((TextView) shown.getView().findViewById(R.id.mycoin)).getText().toString());
    }
}
