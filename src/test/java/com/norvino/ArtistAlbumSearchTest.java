/*
 * Drives the artist, genre, album and search screens with Robolectric against the content server.
 * It checks what users would see: rows loaded into RecyclerViews, fragments opened on taps,
 * favourites and search history written to their stores, the size of MusicPlayerService's queue,
 * and the activity each tap starts. Each test builds its activity and then uses waitUntil from the
 * base class, so worker threads and server replies land before anything is asserted. Started
 * activities come off the app's queue of started intents in order. A test that skips one must
 * drain the queue to reach the next.
 */
package com.norvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norvino.activity.AudioPlayActivity;
import com.norvino.activity.OneArtistsActivity;
import com.norvino.activity.OneSeriesDetailActivity;
import com.norvino.activity.SearchActivity;
import com.norvino.activity.ShowOneCateActivity;
import com.norvino.activity.VideoPlayActivity;
import com.norvino.fragment.AlbumDescFragment;
import com.norvino.fragment.ArtistsDescFragment;
import com.norvino.fragment.MoreFragment;
import com.norvino.fragment.ShareFragment;
import com.norvino.fragmentnet.OneArtistsSeriesStoryFragment;
import com.norvino.fragmentnet.OneArtistsTabFragment;
import com.norvino.fragmentnet.OneArtistsUnitStoryFragment;
import com.norvino.fragmentnet.SearchArtistsFragment;
import com.norvino.fragmentnet.SearchHotWordFragment;
import com.norvino.fragmentnet.SearchTabPagerFragment;
import com.norvino.fragmentnet.SearchUnitStoryFragment;
import com.norvino.fragmentnet.SearchVideoFragment;
import com.norvino.provider.FavoriteProvider;
import com.norvino.provider.SearchHistoryStore;
import com.norvino.service.MusicPlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArtistAlbumSearchTest extends AppTest {

    /**
     * Takes the next started intent off the queue and gives its class name, or null once the queue
     * is empty.
     */
    private String startedClass() {
        Intent next = nextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void artistPageFetchesIntroFollowsSharesAndListsTracksAndAlbums() {
        // Seeds a type-2 favourite for album 201. This gives the delete control in the albums tab
        // a stored favourite to remove later.
        FavoriteProvider.getInstance(app).addFavorite(2, 0, 0, "", 201, "唱段", 0, "", "", "", 0, 5, "", "京剧", 0);
        OneArtistsActivity page = Robolectric.buildActivity(OneArtistsActivity.class, new Intent().putExtra("id", 101)
                .putExtra("name", "梅清远").putExtra("pic", "").putExtra("catename", "京剧")).setup().get();
        // The intro text comes from the server, so the page counts as ready once it holds the
        // expected phrase.
        waitUntil(() -> ((TextView) page.findViewById(R.id.artist_desc)).getText().toString().contains("京剧演员"));
        page.findViewById(R.id.btn_more).performClick();
        waitUntil(() -> fragment(page, ArtistsDescFragment.class) != null);
        // Following stores a type-3 favourite with the artist id 101 in the last key position. The
        // album favourite puts its id in the fourth position instead.
        page.findViewById(R.id.btn_fav).performClick();
        assertTrue(FavoriteProvider.getInstance(app).isFavorite(3, 0, 0, 0, 101));
        page.findViewById(R.id.btn_share).performClick();
        waitUntil(() -> fragment(page, ShareFragment.class) != null);

        OneArtistsUnitStoryFragment tracks = fragment(page, OneArtistsUnitStoryFragment.class);
        // The artist has five tracks. The title at position 0 is kept to check the reversal.
        waitUntil(() -> rows(tracks, R.id.my_recyclerview) == 5);
        String first = ((TextView) row(tracks, R.id.my_recyclerview, 0).findViewById(R.id.playlist_name)).getText().toString();
        // The order button reverses the list. With five rows, the first title must end up at
        // position 4.
        tracks.getView().findViewById(R.id.order).performClick();
        waitUntil(() -> ((TextView) row(tracks, R.id.my_recyclerview, 4).findViewById(R.id.playlist_name)).getText().toString().equals(first));
        row(tracks, R.id.my_recyclerview, 0).findViewById(R.id.popup_menu_layout).performClick();
        waitUntil(() -> fragment(page, MoreFragment.class) != null);
        // Play all queues the five tracks and starts AudioPlayActivity. That start must be the
        // next one in the started-activity queue.
        tracks.getView().findViewById(R.id.play_all_layout).performClick();
        waitUntil(() -> MusicPlayerService.getQueueSize() == 5);
        assertEquals(AudioPlayActivity.class.getName(), startedClass());

        // Moving the tab pager to its second page brings up the albums list.
        ViewPager pager = fragment(page, OneArtistsTabFragment.class).getView().findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        OneArtistsSeriesStoryFragment albums = fragment(page, OneArtistsSeriesStoryFragment.class);
        waitUntil(() -> rows(albums, R.id.my_recyclerview) == 1);
        // The row's delete control clears the album-201 favourite stored at the start of the test.
        row(albums, R.id.my_recyclerview, 0).findViewById(R.id.my_delete).performClick();
        assertFalse(FavoriteProvider.getInstance(app).isFavorite(2, 0, 0, 201, 0));
        clickRow(albums, R.id.my_recyclerview, 0);
        // Other starts may still be queued ahead of the album page, so intents are taken off until
        // OneSeriesDetailActivity appears. If none does, open ends null and the assertion fails.
        String open;
        while ((open = startedClass()) != null && !open.equals(OneSeriesDetailActivity.class.getName())) {
        }
        assertEquals(OneSeriesDetailActivity.class.getName(), open);
    }

    @Test
    public void anArtistWithNoPictureAndAGenreWithNoDescriptionStillOpen() {
        OneArtistsActivity artist = Robolectric.buildActivity(OneArtistsActivity.class,
                new Intent().putExtra("id", 101).putExtra("name", "梅兰芳")).setup().get();
        assertEquals("梅兰芳", ((TextView) artist.findViewById(R.id.artist_name)).getText().toString());
        ShowOneCateActivity genre = Robolectric.buildActivity(ShowOneCateActivity.class,
                new Intent().putExtra("id", 1).putExtra("name", "京剧")).setup().get();
        assertEquals("", ((TextView) genre.findViewById(R.id.storycontent)).getText().toString());
    }

    @Test
    public void albumPageShowsTwentySongsAPageWithDotsPlaysAndKeepsTheFavourite() {
        OneSeriesDetailActivity album = Robolectric.buildActivity(OneSeriesDetailActivity.class,
                new Intent().putExtra("sid", "209")).setup().get();
        ViewPager pages = album.findViewById(R.id.viewpage);
        waitUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
        assertEquals(2, ((LinearLayout) album.findViewById(R.id.oval_layout)).getChildCount());
        assertTrue(((TextView) album.findViewById(R.id.album_title)).getText().toString().contains("红楼梦"));

        // The description, favourite and share controls each act at once. They give a description
        // sheet, a type-2 favourite keyed by sid 209, and the share sheet.
        album.findViewById(R.id.album_desc).performClick();
        waitUntil(() -> fragment(album, AlbumDescFragment.class) != null);
        album.findViewById(R.id.fav_layout).performClick();
        assertTrue(FavoriteProvider.getInstance(app).isFavorite(2, 0, 0, 209, 0));
        album.findViewById(R.id.share_layout).performClick();
        waitUntil(() -> fragment(album, ShareFragment.class) != null);

        androidx.recyclerview.widget.RecyclerView songs = album.findViewById(R.id.recyclerview);
        assertEquals(20, songs.getAdapter().getItemCount());
        waitUntil(() -> songs.findViewHolderForAdapterPosition(1) != null);
        // Tapping a single song leaves just that song in the queue.
        songs.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitUntil(() -> MusicPlayerService.getQueueSize() == 1);
        album.findViewById(R.id.play_all_layout).performClick();
        waitUntil(() -> MusicPlayerService.getQueueSize() == 25);
    }

    @Test
    public void searchShowsHotWordsSavesTheKeywordAndOpensResultsInThreeTabs() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The hot-word list shows 8 entries once loaded.
        waitUntil(() -> rows(fragment(search, SearchHotWordFragment.class), R.id.recyclerview_hotsearch) == 8);
        EditText input = ((SearchView) search.findViewById(R.id.view_searcher)).findViewById(R.id.search_src_text);
        // A keyword of only spaces is rejected, so no results pager is added.
        input.setText("  ");
        search.findViewById(R.id.tv_search).performClick();
        assertEquals(null, fragment(search, SearchTabPagerFragment.class));

        // Tapping the first hot word runs a search for it and puts it at the head of the search
        // history.
        clickRow(fragment(search, SearchHotWordFragment.class), R.id.recyclerview_hotsearch, 0);
        waitUntil(() -> fragment(search, SearchTabPagerFragment.class) != null);
        assertEquals("空城计", SearchHistoryStore.getInstance(app).getSearches().get(0));
        SearchUnitStoryFragment audio = fragment(search, SearchUnitStoryFragment.class);
        // Result lists end in a footer row (position 20 of 21 in the paging test). More than one
        // row therefore means at least one result.
        waitUntil(() -> rows(audio, R.id.unitstory_list_recyclerview) > 1);
        // Tapping an audio result queues that one track and opens the player.
        clickRow(audio, R.id.unitstory_list_recyclerview, 0);
        waitUntil(() -> MusicPlayerService.getQueueSize() == 1);
        assertEquals(AudioPlayActivity.class.getName(), startedClass());

        ViewPager tabs = fragment(search, SearchTabPagerFragment.class).getView().findViewById(R.id.viewpager);
        // Tab 1 holds video results, and the first title must contain the expected word.
        tabs.setCurrentItem(1);
        SearchVideoFragment videos = fragment(search, SearchVideoFragment.class);
        waitUntil(() -> rows(videos, R.id.unitstory_list_recyclerview) > 1);
        assertTrue(((TextView) row(videos, R.id.unitstory_list_recyclerview, 0).findViewById(R.id.playlist_name)).getText().toString().contains("全场"));
        clickRow(videos, R.id.unitstory_list_recyclerview, 0);
        assertEquals(VideoPlayActivity.class.getName(), startedClass());
        // Tab 2 lists matching artists.
        tabs.setCurrentItem(2);
        SearchArtistsFragment artists = fragment(search, SearchArtistsFragment.class);
        waitUntil(() -> rows(artists, R.id.seriesstory_list_recyclerview) > 0);
    }

    @Test
    public void retryingResultsFromTheFooterPagesAgainFromPageOne() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) ((SearchView) search.findViewById(R.id.view_searcher)).findViewById(R.id.search_src_text)).setText("红楼梦");
        search.findViewById(R.id.tv_search).performClick();
        waitUntil(() -> fragment(search, SearchUnitStoryFragment.class) != null);
        SearchUnitStoryFragment audio = fragment(search, SearchUnitStoryFragment.class);
        // Ten results plus the footer make 11 rows. Scrolling to position 10 loads page two,
        // giving 20 results plus the footer, or 21 rows. The first title of page two, at position
        // 10, is kept for comparison.
        waitUntil(() -> rows(audio, R.id.unitstory_list_recyclerview) == 11);
        RecyclerView list = audio.getView().findViewById(R.id.unitstory_list_recyclerview);
        list.smoothScrollToPosition(10);
        waitUntil(() -> rows(audio, R.id.unitstory_list_recyclerview) == 21);
        String secondPage = ((TextView) row(list, 10).findViewById(R.id.playlist_name)).getText().toString();

        // The active network is saved so it can be restored. While it is cleared, the footer bound
        // at position 20 shows the no-network message.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        list.scrollToPosition(0);
        View footer = row(list, 20);
        assertEquals("无网络，请检查手机能否上网", ((TextView) footer.findViewById(R.id.anim_text)).getText().toString());
        shadowOf(network).setActiveNetworkInfo(online);
        // tap idles 600 ms first, so this click is not merged with an earlier one. Retrying resets
        // the list to page one (11 rows), and paging on again must fetch the same second page.
        tap(footer.findViewById(R.id.trylayout));
        waitUntil(() -> rows(audio, R.id.unitstory_list_recyclerview) == 11);
        list.smoothScrollToPosition(10);
        waitUntil(() -> rows(audio, R.id.unitstory_list_recyclerview) == 21);
        assertEquals(secondPage, ((TextView) row(list, 10).findViewById(R.id.playlist_name)).getText().toString());
    }

    @Test
    public void typingSuggestsMatchingHotWords() {
        org.robolectric.android.controller.ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        // The activity is given window focus before typing, and the suggestion popup is then
        // expected to show.
        controller.windowFocusChanged(true);
        SearchActivity search = controller.get();
        waitUntil(() -> rows(fragment(search, SearchHotWordFragment.class), R.id.recyclerview_hotsearch) == 8);
        ((SearchView) search.findViewById(R.id.view_searcher)).setQuery("红", false);
        // The suggestion popup is a private field of SearchActivity, so it is read by reflection.
        androidx.appcompat.widget.ListPopupWindow popup = field(search, "lpWindow");
        waitUntil(popup::isShowing);
        assertEquals(1, popup.getListView().getAdapter().getCount());
        assertEquals("红楼梦", popup.getListView().getAdapter().getItem(0));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void recentSearchesShowAndClear() {
        // One saved search appears as one recent-search row. Clear all asks for confirmation, and
        // the positive button empties the store.
        SearchHistoryStore.getInstance(app).addSearch("牡丹亭");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchHotWordFragment words = fragment(search, SearchHotWordFragment.class);
        waitUntil(() -> rows(words, R.id.recyclerview_recentsearch) == 1);
        words.getView().findViewById(R.id.history_clear_all).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> SearchHistoryStore.getInstance(app).getSearches().isEmpty());
    }
}
