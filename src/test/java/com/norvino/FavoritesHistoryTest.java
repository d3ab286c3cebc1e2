/*
 * Robolectric tests for the favourites and play-history pages and for the FavoriteProvider and
 * HistoryProvider stores behind them. The UI tests create a record through a screen or a provider
 * call. They wait for the row in the matching tab, click it to play or open its page, and delete
 * it with the row's button. Finally they check the provider. In these tests favourite types 1 to 4
 * are tracks, albums, artists and videos, shown in favourites tabs 0 to 3. History types 1 and 2
 * are audio and video, and records made through the UI are stored under user 0. The last test
 * works on the providers directly: records are kept per user, listed newest first, kept once when
 * re-added and capped per type.
 */
package com.norvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.norvino.activity.AudioPlayActivity;
import com.norvino.activity.MyFavoriteActivity;
import com.norvino.activity.MyPlayHistoryActivity;
import com.norvino.activity.OneArtistsActivity;
import com.norvino.activity.OneSeriesDetailActivity;
import com.norvino.activity.VideoPlayActivity;
import com.norvino.fragmentnet.MyFavoriteArtistsFragment;
import com.norvino.fragmentnet.MyFavoriteSeriesStoryFragment;
import com.norvino.fragmentnet.MyFavoriteTabFragment;
import com.norvino.fragmentnet.MyFavoriteUnitStoryFragment;
import com.norvino.fragmentnet.MyFavoriteVideoFragment;
import com.norvino.fragmentnet.MyPlayHistoryTabFragment;
import com.norvino.fragmentnet.MyPlayHistoryUnitStoryFragment;
import com.norvino.fragmentnet.MyPlayHistoryVideoFragment;
import com.norvino.info.FavoriteRecord;
import com.norvino.info.HistoryInfo;
import com.norvino.provider.FavoriteProvider;
import com.norvino.provider.HistoryProvider;
import com.norvino.service.MusicPlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class FavoritesHistoryTest extends AppTest {

    /**
     * The tab fragment is present before its ViewPager is looked up, and the page index selects
     * one favourites type.
     */
    private MyFavoriteActivity favorites(int tab) {
        MyFavoriteActivity page = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
        waitUntil(() -> fragment(page, MyFavoriteTabFragment.class) != null);
        ((ViewPager) fragment(page, MyFavoriteTabFragment.class).getView().findViewById(R.id.viewpager)).setCurrentItem(tab);
        return page;
    }

    private String startedClass() {
        Intent next = nextStartedActivity();
        // Returns null when no activity was started, otherwise the started component's class name.
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Presses the positive button of the newest dialog, which must be an AlertDialog, to confirm
     * clear-all.
     */
    private void confirm() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The album page plays the whole album. The player is built from the intent it started only
     * after the music service reports playing.
     */
    private AudioPlayActivity playAlbum(String sid) {
        OneSeriesDetailActivity album = Robolectric.buildActivity(OneSeriesDetailActivity.class, new Intent().putExtra("sid", sid)).setup().get();
        waitUntil(() -> ((TextView) album.findViewById(R.id.play_all_number)).getText().length() > 0);
        album.findViewById(R.id.play_all_layout).performClick();
        waitUntil(MusicPlayerService::isPlaying);
        return Robolectric.buildActivity(AudioPlayActivity.class, nextStartedActivity()).setup().get();
    }

    @Test
    public void trackFavouritedInThePlayerWhileFavouritesAreOpenListsPlaysAndDeletes() {
        // The favourites page is opened before the track is favourited, so its list must refresh
        // while it is open.
        MyFavoriteActivity page = favorites(0);
        AudioPlayActivity player = playAlbum("201");
        int track = (int) MusicPlayerService.getCurrentId();
        player.findViewById(R.id.playing_fav).performClick();
        String title = ((TextView) player.findViewById(R.id.title)).getText().toString();

        MyFavoriteUnitStoryFragment tab = fragment(page, MyFavoriteUnitStoryFragment.class);
        waitUntil(() -> rows(tab, R.id.my_recyclerview) == 1);
        assertEquals(title, ((TextView) row(tab, R.id.my_recyclerview, 0).findViewById(R.id.song_title)).getText().toString());
        // The queue is emptied so that the id match below can only come from clicking the row.
        MusicPlayerService.clearQueue();
        clickRow(tab, R.id.my_recyclerview, 0);
        waitUntil(() -> MusicPlayerService.getCurrentId() == track);
        // Clicking a track row also opens the audio player.
        assertEquals(AudioPlayActivity.class.getName(), startedClass());
        row(tab, R.id.my_recyclerview, 0).findViewById(R.id.my_delete).performClick();
        waitUntil(() -> FavoriteProvider.getInstance(app).getFavorites(1, 0).isEmpty());
    }

    @Test
    public void recreatedFavouritesAndHistoryKeepOneTabFragment() {
        ActivityController<MyFavoriteActivity> favourites = Robolectric.buildActivity(MyFavoriteActivity.class).setup();
        favourites.recreate();
        // After recreate the page still holds exactly one fragment, so the tab fragment is
        // restored rather than added again.
        assertEquals(1, favourites.get().getSupportFragmentManager().getFragments().size());
        ActivityController<MyPlayHistoryActivity> history = Robolectric.buildActivity(MyPlayHistoryActivity.class).setup();
        history.recreate();
        assertEquals(1, history.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void albumFavouriteShowsItsTitleOpensTheAlbumAndDeletesIt() {
        OneSeriesDetailActivity album = Robolectric.buildActivity(OneSeriesDetailActivity.class, new Intent().putExtra("sid", "202")).setup().get();
        waitUntil(() -> ((TextView) album.findViewById(R.id.album_title)).getText().length() > 0);
        String title = ((TextView) album.findViewById(R.id.album_title)).getText().toString();
        album.findViewById(R.id.fav_layout).performClick();

        MyFavoriteActivity page = favorites(1);
        MyFavoriteSeriesStoryFragment tab = fragment(page, MyFavoriteSeriesStoryFragment.class);
        waitUntil(() -> rows(tab, R.id.my_recyclerview) == 1);
        assertEquals(title, ((TextView) row(tab, R.id.my_recyclerview, 0).findViewById(R.id.song_title)).getText().toString());
        clickRow(tab, R.id.my_recyclerview, 0);
        Intent open = nextStartedActivity();
        // Other activities may start first, so started intents are skipped until the album detail
        // page appears.
        while (open != null && !OneSeriesDetailActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = nextStartedActivity();
        }
        assertEquals("202", open.getStringExtra("sid"));
        row(tab, R.id.my_recyclerview, 0).findViewById(R.id.my_delete).performClick();
        // The album key is sid 202 in the fourth argument of isFavorite.
        waitUntil(() -> !FavoriteProvider.getInstance(app).isFavorite(2, 0, 0, 202, 0));
    }

    @Test
    public void followedArtistOpensAndDeletes() {
        OneArtistsActivity artist = Robolectric.buildActivity(OneArtistsActivity.class, new Intent().putExtra("id", 104)
                .putExtra("name", "荀慕白").putExtra("pic", "").putExtra("catename", "豫剧")).setup().get();
        artist.findViewById(R.id.btn_fav).performClick();

        MyFavoriteActivity page = favorites(2);
        MyFavoriteArtistsFragment tab = fragment(page, MyFavoriteArtistsFragment.class);
        waitUntil(() -> rows(tab, R.id.my_recyclerview) == 1);
        clickRow(tab, R.id.my_recyclerview, 0);
        Intent open = nextStartedActivity();
        while (open != null && !OneArtistsActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = nextStartedActivity();
        }
        assertEquals(104, open.getIntExtra("id", 0));
        row(tab, R.id.my_recyclerview, 0).findViewById(R.id.my_delete).performClick();
        // The artist key is id 104 in the fifth argument.
        waitUntil(() -> !FavoriteProvider.getInstance(app).isFavorite(3, 0, 0, 0, 104));
    }

    @Test
    public void favouriteVideoOpensDeletesAndClears() {
        FavoriteProvider provider = FavoriteProvider.getInstance(app);
        provider.addFavorite(4, 0, 5003, "京剧《空城计》全场", 0, "", 0, "", "", "0", 100, 0, "", "京剧", 0);
        provider.addFavorite(4, 0, 5004, "越剧《红楼梦》全场", 0, "", 0, "", "", "0", 100, 0, "", "越剧", 0);
        MyFavoriteActivity page = favorites(3);
        MyFavoriteVideoFragment tab = fragment(page, MyFavoriteVideoFragment.class);
        waitUntil(() -> rows(tab, R.id.my_recyclerview) == 2);
        // Video 5004 was added last, and the first row shows its genre, so the list is newest
        // first and the row opens danquId 5004.
        assertEquals("越剧", ((TextView) row(tab, R.id.my_recyclerview, 0).findViewById(R.id.album_name)).getText().toString());
        clickRow(tab, R.id.my_recyclerview, 0);
        Intent open = nextStartedActivity();
        while (open != null && !VideoPlayActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = nextStartedActivity();
        }
        assertEquals("5004", open.getStringExtra("danquId"));
        row(tab, R.id.my_recyclerview, 0).findViewById(R.id.my_delete).performClick();
        waitUntil(() -> !provider.isFavorite(4, 0, 5004, 0, 0));
        // Clear-all asks for confirmation and removes every video favourite of user 0.
        tab.getView().findViewById(R.id.clear_all).performClick();
        confirm();
        waitUntil(() -> provider.getFavorites(4, 0).isEmpty());
    }

    @Test
    public void audioHistoryOutlivesAFavouritePlaysDeletesAndClears() {
        AudioPlayActivity player = playAlbum("203");
        long played = MusicPlayerService.getCurrentId();
        MyPlayHistoryActivity page = Robolectric.buildActivity(MyPlayHistoryActivity.class).setup().get();
        waitUntil(() -> fragment(page, MyPlayHistoryUnitStoryFragment.class) != null);
        MyPlayHistoryUnitStoryFragment tab = fragment(page, MyPlayHistoryUnitStoryFragment.class);
        // The track is favourited while the history tab is open, and its history row stays,
        // counting 1.
        player.findViewById(R.id.playing_fav).performClick();
        MusicPlayerService.clearQueue();
        waitUntil(() -> rows(tab, R.id.my_recyclerview) == 1);
        clickRow(tab, R.id.my_recyclerview, 0);
        waitUntil(() -> MusicPlayerService.getCurrentId() == played);
        tab.getView().findViewById(R.id.play_all_layout).performClick();
        // Play-all queues every history entry; with one entry the queue size is 1.
        waitUntil(() -> MusicPlayerService.getQueueSize() == 1);
        row(tab, R.id.my_recyclerview, 0).findViewById(R.id.my_delete).performClick();
        waitUntil(() -> HistoryProvider.getInstance(app).getHistory(1, 0).isEmpty());
    }

    @Test
    public void videoHistoryOpensByVideoIdAndDeletesByIt() {
        HistoryProvider history = HistoryProvider.getInstance(app);
        history.addHistory(2, 0, 5007, "豫剧《锁麟囊》全场", 0, "", "", "0", 100, "", "豫剧", 0);
        history.addHistory(2, 0, 5008, "评剧《花为媒》全场", 0, "", "", "0", 100, "", "评剧", 0);
        MyPlayHistoryActivity page = Robolectric.buildActivity(MyPlayHistoryActivity.class).setup().get();
        waitUntil(() -> fragment(page, MyPlayHistoryTabFragment.class) != null);
        ((ViewPager) fragment(page, MyPlayHistoryTabFragment.class).getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        MyPlayHistoryVideoFragment tab = fragment(page, MyPlayHistoryVideoFragment.class);
        waitUntil(() -> rows(tab, R.id.my_recyclerview) == 2);
        clickRow(tab, R.id.my_recyclerview, 0);
        Intent open = nextStartedActivity();
        while (open != null && !VideoPlayActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = nextStartedActivity();
        }
        // Video 5008 was added last, so row 0 opens it. Deleting that row leaves only 5007.
        assertEquals("5008", open.getStringExtra("danquId"));
        row(tab, R.id.my_recyclerview, 0).findViewById(R.id.my_delete).performClick();
        waitUntil(() -> history.getHistory(2, 0).size() == 1);
        assertEquals(5007, history.getHistory(2, 0).get(0).gsid);
        tab.getView().findViewById(R.id.clear_all).performClick();
        confirm();
        waitUntil(() -> history.getHistory(2, 0).isEmpty());
    }

    @Test
    public void storesKeyByUserListNewestFirstAndKeepTheNewestPerType() {
        FavoriteProvider favorites = FavoriteProvider.getInstance(app);
        favorites.addFavorite(1, 7, 11, "一", 1, "", 0, "", "", "03:00", 0, 0, "", "", 0);
        favorites.addFavorite(1, 7, 12, "二", 1, "", 0, "", "", "03:00", 0, 0, "", "", 0);
        favorites.addFavorite(1, 8, 13, "他人", 1, "", 0, "", "", "03:00", 0, 0, "", "", 0);
        // Only user 7's two tracks come back, and the last one added, titled 二, comes first.
        List<FavoriteRecord> mine = favorites.getFavorites(1, 7);
        assertEquals(2, mine.size());
        assertEquals("二", mine.get(0).title);
        // Re-adding track 11 moves it to the top. Removing 12 afterwards leaves 1 record, so 11 is
        // stored once, not twice.
        favorites.addFavorite(1, 7, 11, "一", 1, "", 0, "", "", "03:00", 0, 0, "", "", 0);
        assertEquals("一", favorites.getFavorites(1, 7).get(0).title);
        favorites.removeFavorite(1, 7, 12, 1, 0);
        assertEquals(1, favorites.getFavorites(1, 7).size());
        // Removing by type clears only user 7; user 8 keeps its single record.
        favorites.removeFavoritesByType(1, 7);
        assertTrue(favorites.getFavorites(1, 7).isEmpty());
        assertEquals(1, favorites.getFavorites(1, 8).size());

        // 2001 artist favourites with ids 1000 to 3000 are added. The store keeps 2000 and drops
        // the oldest, id 1000.
        for (int i = 0; i < 2001; i++) {
            favorites.addFavorite(3, 9, 0, "", 0, "", 1000 + i, "", "", "", 0, 0, "", "", 0);
        }
        assertEquals(2000, favorites.getFavorites(3, 9).size());
        assertFalse(favorites.isFavorite(3, 9, 0, 0, 1000));

        HistoryProvider history = HistoryProvider.getInstance(app);
        history.addHistory(1, 7, 21, "听", 1, "", "", "03:00", 0, "", "", 0);
        history.addHistory(2, 7, 22, "看", 0, "", "", "0", 0, "", "", 0);
        // Audio and video history are kept apart, so type 1 returns only the audio record 21.
        List<HistoryInfo> audio = history.getHistory(1, 7);
        assertEquals(1, audio.size());
        assertEquals(21, audio.get(0).gsid);
        // Clearing with type 3 also empties user 7's video history, as the last assert requires.
        history.clearHistory(3, 7);
        assertTrue(history.getHistory(2, 7).isEmpty());
    }
}
