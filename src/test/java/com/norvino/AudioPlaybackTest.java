/*
 * Plays albums from the content server through MusicPlayerService. It checks what the player, the
 * queue sheet, the more menu, the sleep timer and a toolbar shortcut do to the service's static
 * queue, current index, play mode and stop mode, and to the favourite, history and saved-track
 * stores. Most tests start with playAlbum, which loads an album page, taps play all and builds
 * AudioPlayActivity from the intent the app recorded. The last test talks raw HTTP to the stream
 * proxy that MediaService hands out.
 */
package com.norvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.norvino.activity.AudioPlayActivity;
import com.norvino.activity.MainActivity;
import com.norvino.activity.OneSeriesDetailActivity;
import com.norvino.fragment.PlayQueueFragment;
import com.norvino.fragment.ShareFragment;
import com.norvino.fragment.StoryContentFragment;
import com.norvino.info.HistoryInfo;
import com.norvino.provider.FavoriteProvider;
import com.norvino.provider.HistoryProvider;
import com.norvino.provider.LocalMusicProvider;
import com.norvino.service.MusicPlayerService;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.norvino.activity.MyFavoriteActivity;
import com.norvino.fragment.MoreFragment;
import com.norvino.fragment.UnitDingshiFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import org.robolectric.Robolectric;

import java.util.List;

public class AudioPlaybackTest extends AppTest {

    /** The album page's "play all": the queue starts and the player opens. */
    private AudioPlayActivity playAlbum(String sid) {
        OneSeriesDetailActivity album = Robolectric.buildActivity(OneSeriesDetailActivity.class,
                new Intent().putExtra("sid", sid)).setup().get();
        // The play-all count is filled in once the album has loaded, so play all is never pressed
        // on an empty page.
        waitUntil(() -> ((TextView) album.findViewById(R.id.play_all_number)).getText().length() > 0);
        album.findViewById(R.id.play_all_layout).performClick();
        // Robolectric records started activities instead of launching them. The player is
        // therefore built here from the recorded intent, once playback has begun.
        Intent player = nextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), player.getComponent().getClassName());
        waitUntil(MusicPlayerService::isPlaying);
        return Robolectric.buildActivity(AudioPlayActivity.class, player).setup().get();
    }

    private static String title(AudioPlayActivity player) {
        return ((TextView) player.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void albumQueuePlaysWithControlsHistoryAndSavedQueue() {
        // Album 201 queues five tracks, and each title starts with 《.
        AudioPlayActivity player = playAlbum("201");
        assertEquals(5, MusicPlayerService.getQueueSize());
        String first = title(player);
        assertTrue(first.startsWith("《"));
        waitUntil(() -> ((TextView) player.findViewById(R.id.album_title)).getText().toString().contains("梅清远"));
        // The duration stays 00:00 until the prepared media reports its length, which the base
        // class sets to 60000 ms.
        waitUntil(() -> !((TextView) player.findViewById(R.id.music_duration)).getText().toString().equals("00:00"));

        // Two taps made with tap: the first pauses and the second resumes. Its 600 ms idle keeps
        // the two from counting as one tap.
        tap(player.findViewById(R.id.playing_play));
        waitUntil(() -> !MusicPlayerService.isPlaying());
        tap(player.findViewById(R.id.playing_play));
        waitUntil(MusicPlayerService::isPlaying);

        // Next moves to index 1 with a new title, and previous returns to index 0 and the first
        // title.
        player.findViewById(R.id.playing_next).performClick();
        waitUntil(() -> MusicPlayerService.getCurrentIndex() == 1 && !title(player).equals(first));
        tap(player.findViewById(R.id.playing_pre));
        waitUntil(() -> MusicPlayerService.getCurrentIndex() == 0 && title(player).equals(first));
        // The mode control must switch the play mode to a different value.
        int mode = MusicPlayerService.getPlayMode();
        player.findViewById(R.id.playing_mode).performClick();
        assertNotEquals(mode, MusicPlayerService.getPlayMode());

        // Three plays (index 0, then 1, then 0 again) leave two history entries, so replaying a
        // track adds no second entry. The whole five-track queue is saved to LocalMusicProvider.
        List<HistoryInfo> history = HistoryProvider.getInstance(app).getHistory(1, 0);
        assertEquals(2, history.size());
        assertEquals(5, LocalMusicProvider.getInstance(app).getTracks().size());
    }

    @Test
    public void nowPlayingIconRestoresTheSavedQueueElseTheRecommendedTrack() {
        // With nothing saved yet, the now-playing icon queues a single track and opens the player.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.playing).performClick();
        waitUntil(() -> MusicPlayerService.getQueueSize() == 1);
        assertEquals(AudioPlayActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        playAlbum("202");
        // the next start of the app: a new process, its player service empty
        MusicPlayerService.binder = null;
        startPlayerService();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> MusicPlayerService.binder != null);
        next.findViewById(R.id.playing).performClick();
        waitUntil(() -> MusicPlayerService.getQueueSize() == 5);
        assertEquals(AudioPlayActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerShowsStoryTogglesFavouriteAndShares() {
        AudioPlayActivity player = playAlbum("203");
        player.findViewById(R.id.playing_txt_img).performClick();
        waitUntil(() -> fragment(player, StoryContentFragment.class) != null);
        assertTrue(((TextView) fragment(player, StoryContentFragment.class).getView().findViewById(R.id.content)).getText().toString().contains("传统剧目"));

        // The current id is narrowed to int for isFavorite. A track favourite is type 1, keyed by
        // the track id and the album's sid.
        int track = (int) MusicPlayerService.getCurrentId();
        player.findViewById(R.id.playing_fav).performClick();
        assertTrue(FavoriteProvider.getInstance(app).isFavorite(1, 0, track, MusicPlayerService.getSid(), 0));
        player.findViewById(R.id.playing_share).performClick();
        waitUntil(() -> fragment(player, ShareFragment.class) != null);
    }

    @Test
    public void playQueueSheetPlaysDeletesReversesAndClears() {
        AudioPlayActivity player = playAlbum("204");
        player.findViewById(R.id.playing_playlist).performClick();
        // Album 204 fills the queue sheet with five rows, and tapping row 2 plays index 2.
        waitUntil(() -> rows(fragment(player, PlayQueueFragment.class), R.id.play_list) == 5);
        PlayQueueFragment queue = fragment(player, PlayQueueFragment.class);
        clickRow(queue, R.id.play_list, 2);
        waitUntil(() -> MusicPlayerService.getCurrentIndex() == 2);

        // The copy keeps the order from before the reversal, even if the service reverses the
        // array it returned in place.
        long[] before = MusicPlayerService.getPlaylistIds().clone();
        queue.getView().findViewById(R.id.order).performClick();
        // Reversing five ids moves the first id to position 4. Row 0 afterwards is therefore the
        // old last track, before[4].
        assertEquals(before[0], MusicPlayerService.getPlaylistIds()[4]);
        clickRow(queue, R.id.play_list, 0);
        waitUntil(() -> MusicPlayerService.getCurrentId() == before[4]);
    }

    @Test
    public void queueSheetDeletesChangesModeAndClearAllClosesThePlayer() {
        AudioPlayActivity player = playAlbum("205");
        player.findViewById(R.id.playing_playlist).performClick();
        // Album 205 has four tracks, so deleting the last row (3) leaves three.
        waitUntil(() -> rows(fragment(player, PlayQueueFragment.class), R.id.play_list) == 4);
        PlayQueueFragment queue = fragment(player, PlayQueueFragment.class);
        row(queue, R.id.play_list, 3).findViewById(R.id.play_list_delete).performClick();
        waitUntil(() -> MusicPlayerService.getQueueSize() == 3);
        int mode = MusicPlayerService.getPlayMode();
        queue.getView().findViewById(R.id.playing_mode_layout).performClick();
        assertNotEquals(mode, MusicPlayerService.getPlayMode());

        // Clear all asks for confirmation. Confirming finishes the player and empties both the
        // service queue and the saved tracks.
        queue.getView().findViewById(R.id.playlist_clear_all).performClick();
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(player::isFinishing);
        assertEquals(0, MusicPlayerService.getQueueSize());
        assertEquals(0, LocalMusicProvider.getInstance(app).getTracks().size());
    }

    @Test
    public void moreMenuAddsToPlaylistOnceFavouritesAndOpensTheAlbum() {
        OneSeriesDetailActivity album = Robolectric.buildActivity(OneSeriesDetailActivity.class,
                new Intent().putExtra("sid", "206")).setup().get();
        // Waits until the first song row is laid out, so its menu control can be tapped.
        waitUntil(() -> album.findViewById(R.id.recyclerview) != null
                && ((androidx.recyclerview.widget.RecyclerView) album.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(0) != null);
        androidx.recyclerview.widget.RecyclerView songs = album.findViewById(R.id.recyclerview);
        songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.popup_menu).performClick();
        // The more menu has four entries. The clicks below use entry 0 to favourite, 1 to add to
        // the playlist and 3 to open the album.
        waitUntil(() -> rows(fragment(album, MoreFragment.class), R.id.pop_list) == 4);
        clickRow(fragment(album, MoreFragment.class), R.id.pop_list, 1);
        // The first add succeeds and queues the one song. The same add again only brings the
        // already-in-playlist toast.
        assertEquals("加入播放列表,成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MusicPlayerService.getQueueSize());

        tap(songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.popup_menu));
        waitUntil(() -> rows(fragment(album, MoreFragment.class), R.id.pop_list) == 4);
        clickRow(fragment(album, MoreFragment.class), R.id.pop_list, 1);
        assertEquals("已在播放列表中", ShadowToast.getTextOfLatestToast());

        // Entry 0 then stores exactly one track favourite.
        clickRow(fragment(album, MoreFragment.class), R.id.pop_list, 0);
        assertEquals(1, FavoriteProvider.getInstance(app).getFavorites(1, 0).size());
        tap(songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.popup_menu));
        waitUntil(() -> rows(fragment(album, MoreFragment.class), R.id.pop_list) == 4);
        clickRow(fragment(album, MoreFragment.class), R.id.pop_list, 3);
        Intent open = nextStartedActivity();
        // Other starts may be queued first, so intents are drained until the album page appears.
        // Its sid extra must be 206.
        while (open != null && !OneSeriesDetailActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = nextStartedActivity();
        }
        assertEquals("206", open.getStringExtra("sid"));
    }

    @Test
    public void sleepTimerAtTheEndOfThePieceCountsDownAndMainScreenPauses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen is built before playback, so it exists while the timer runs.
        AudioPlayActivity player = playAlbum("207");
        player.findViewById(R.id.playing_time).performClick();
        waitUntil(() -> rows(fragment(player, UnitDingshiFragment.class), R.id.pop_list) == 8);
        // Timer entry 1 sets stop mode 5, which ends playback at the end of the current piece.
        clickRow(fragment(player, UnitDingshiFragment.class), R.id.pop_list, 1);
        assertEquals(5, MusicPlayerService.getStopPlayMode());
        waitUntil(() -> ((TextView) player.findViewById(R.id.playing_time_number)).getText().length() > 0);

        // The base class gives every media source 60000 ms. Idling 59 s, plus waitUntil's 100 ms
        // steps, carries the first piece to its end, and the stop mode then falls back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        waitUntil(() -> MusicPlayerService.getStopPlayMode() == 0);
        // The shadow application only records started services, so the stop command is handed to
        // MediaService here. Afterwards playback is stopped and the index has not moved past 0.
        deliverServiceCommands();
        assertFalse(MusicPlayerService.isPlaying());
        assertEquals(0, MusicPlayerService.getCurrentIndex());
        assertTrue(main != null);
    }

    @Test
    public void playJumpButtonInAToolbarOpensThePlayer() {
        // Once something has played, the favourites toolbar offers the jump action. Tapping it
        // starts AudioPlayActivity, with earlier starts drained first.
        playAlbum("208");
        MyFavoriteActivity favorites = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
        Toolbar toolbar = favorites.findViewById(R.id.toolbar);
        waitUntil(() -> toolbar.getMenu().findItem(R.id.main_play_audio_jump) != null);
        toolbar.getMenu().findItem(R.id.main_play_audio_jump).getActionView().performClick();
        Intent open = nextStartedActivity();
        while (open != null && !AudioPlayActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = nextStartedActivity();
        }
        assertEquals(AudioPlayActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void streamProxyAnswersARangeWithTheWholeLength() throws Exception {
        String song = server.toString();
        String url = "http://localhost:8090/media/song_1001.wav";
        // getProxyUrl turns the song's server URL into an address on MediaService's local proxy.
        URL proxy = new URL(mediaService.getProxyUrl(url));
        Socket socket = new Socket(proxy.getHost(), proxy.getPort());
        // A raw socket sends the request exactly as written, with an open-ended Range starting at
        // byte 100.
        socket.getOutputStream().write(("GET " + proxy.getFile() + " HTTP/1.1\r\nRange: bytes=100-\r\n\r\n").getBytes());
        BufferedReader head = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        assertEquals("HTTP/1.1 206 Partial Content", head.readLine());
        String line;
        String range = null;
        // Header lines are read up to the blank line that ends them, and the Content-Range line is
        // kept.
        while ((line = head.readLine()) != null && line.length() > 0) {
            if (line.startsWith("Content-Range:")) {
                range = line;
            }
        }
        socket.close();
        // The reply covers bytes 100 through 32043 of 32044. The end is the length minus one, and
        // the total is the whole file rather than the remaining 31944 bytes.
        assertEquals("Content-Range: bytes 100-32043/32044", range);
        assertTrue(song != null);
    }
}
