/*
 * Exercises the text edition: MainTxtActivity and the screens it opens for artists, opera types,
 * theatres and the me tab, showing text pages rather than players. Tests tap a row, then build the
 * started activity from the recorded intent, wait on adapter row counts, and check follows through
 * FavoriteProvider, which keys a followed artist by 3 and the artist's id. The last test checks
 * that BackgroundTask drops the result of a task cancelled while it runs.
 */
package com.norvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norvino.activity.FeedBackActivity;
import com.norvino.activity.MainTxtActivity;
import com.norvino.activity.MyAppActivity;
import com.norvino.activity.MyFavoriteTxtActivity;
import com.norvino.activity.OneArtistsTxtActivity;
import com.norvino.activity.ShowOneCateActivity;
import com.norvino.activity.ShowOneMusicActivity;
import com.norvino.fragment.AllCityFragment;
import com.norvino.fragment.ShareFragment;
import com.norvino.fragmentnet.ArtistsTxtFragment;
import com.norvino.fragmentnet.DramaTypeFragment;
import com.norvino.fragmentnet.MyTxtFragment;
import com.norvino.fragmentnet.OneArtistsIntroductionFragment;
import com.norvino.fragmentnet.OneArtistsTabTxtFragment;
import com.norvino.fragmentnet.OneArtistsWorksFragment;
import com.norvino.fragmentnet.TheatreTxtFragment;
import com.norvino.info.MusicInfo;
import com.norvino.provider.FavoriteProvider;
import com.norvino.util.BackgroundTask;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class TextEditionTest extends AppTest {

    private MainTxtActivity main() {
        return Robolectric.buildActivity(MainTxtActivity.class).setup().get();
    }

    /**
     * Builds the extras an artist page reads: id, name, an empty picture, category and
     * description.
     */
    private static Intent artist(int id, String name) {
        return new Intent().putExtra("id", id).putExtra("name", name).putExtra("pic", "").putExtra("catename", "京剧")
                .putExtra("descdetail", "大师简介(暂无)");
    }

    @Test
    public void storytellersTabCountsPagesAndOpensAStoryteller() {
        MainTxtActivity main = main();
        ArtistsTxtFragment tab = fragment(main, ArtistsTxtFragment.class);
        // The header counts 10 artists while the adapter holds 11 rows, so it holds one row beyond
        // the counted artists.
        waitUntil(() -> rows(tab, R.id.story_list_recyclerview) == 11);
        assertEquals("共收录 10 位大师", ((TextView) tab.getView().findViewById(R.id.unit_story_count)).getText().toString());
        assertEquals(main.getString(R.string.dramaclass), ((TextView) tab.getView().findViewById(R.id.all_class)).getText().toString());
        clickRow(tab, R.id.story_list_recyclerview, 0);
        Intent open = nextStartedActivity();
        assertEquals(OneArtistsTxtActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getIntExtra("id", 0) > 0);
    }

    @Test
    public void storytellerPageShowsIntroFollowsAndOpensAWorkWithItsText() {
        OneArtistsTxtActivity page = Robolectric.buildActivity(OneArtistsTxtActivity.class, artist(101, "梅清远")).setup().get();
        OneArtistsIntroductionFragment intro = fragment(page, OneArtistsIntroductionFragment.class);
        // The intro text must contain the artist name passed in the intent extras.
        waitUntil(() -> intro != null && ((TextView) intro.getView().findViewById(R.id.iv_empty_txt)).getText().toString().contains("梅清远"));

        page.findViewById(R.id.btn_fav).performClick();
        // Following writes through FavoriteProvider; the check uses 3 and the artist id 101 passed
        // in the intent.
        waitUntil(() -> FavoriteProvider.getInstance(app).isFavorite(3, 0, 0, 0, 101));

        ViewPager pager = fragment(page, OneArtistsTabTxtFragment.class).getView().findViewById(R.id.viewpager);
        // Switching to page 1 brings up the works list, which the test then waits on.
        pager.setCurrentItem(1);
        waitUntil(() -> rows(fragment(page, OneArtistsWorksFragment.class), R.id.my_recyclerview) > 0);
        clickRow(fragment(page, OneArtistsWorksFragment.class), R.id.my_recyclerview, 0);
        Intent open = nextStartedActivity();
        assertEquals(ShowOneMusicActivity.class.getName(), open.getComponent().getClassName());
        // The tapped work is passed as a parcelable MusicInfo whose albumId carries the artist
        // name.
        MusicInfo work = open.getParcelableExtra("music");
        assertTrue(work.albumId.contains("梅清远"));

        ShowOneMusicActivity text = Robolectric.buildActivity(ShowOneMusicActivity.class, open).setup().get();
        waitUntil(() -> ((TextView) text.findViewById(R.id.storycontent)).getText().toString().contains("传统剧目"));
    }

    @Test
    public void operaCategoriesOpenWithTheirIntro() {
        MainTxtActivity main = main();
        main.findViewById(R.id.main_bottom_rb_jz).performClick();
        // Seven opera types load; row 1 opens a category page whose text must mention that opera.
        waitUntil(() -> rows(fragment(main, DramaTypeFragment.class), R.id.story_list_recyclerview) == 7);
        clickRow(fragment(main, DramaTypeFragment.class), R.id.story_list_recyclerview, 1);
        Intent open = nextStartedActivity();
        assertEquals(ShowOneCateActivity.class.getName(), open.getComponent().getClassName());
        ShowOneCateActivity cate = Robolectric.buildActivity(ShowOneCateActivity.class, open).setup().get();
        assertTrue(((TextView) cate.findViewById(R.id.storycontent)).getText().toString().contains("越剧"));
    }

    @Test
    public void theatresFilterByCityFromTheFirstPage() {
        MainTxtActivity main = main();
        main.findViewById(R.id.main_bottom_rb_ly).performClick();
        // At least 10 theatres on the first page; picking row 2 in the city picker narrows the
        // list to 2 and puts the city name in the header.
        waitUntil(() -> rows(fragment(main, TheatreTxtFragment.class), R.id.story_list_recyclerview) >= 10);
        TheatreTxtFragment theatres = fragment(main, TheatreTxtFragment.class);
        assertEquals("选择省份", ((TextView) theatres.getView().findViewById(R.id.all_class)).getText().toString());
        theatres.getView().findViewById(R.id.all_class).performClick();
        waitUntil(() -> rows(fragment(main, AllCityFragment.class), R.id.pop_list) > 1);
        clickRow(fragment(main, AllCityFragment.class), R.id.pop_list, 2);
        waitUntil(() -> rows(theatres, R.id.story_list_recyclerview) == 2);
        assertEquals("上海", ((TextView) theatres.getView().findViewById(R.id.all_class)).getText().toString());
    }

    @Test
    public void meTabListsFollowedStorytellersAndOffersServices() {
        // Seeds one followed artist (3, id 102) before the activity starts, so the favourites list
        // finds exactly one.
        FavoriteProvider.getInstance(app).addFavorite(3, 0, 0, "", 0, "", 102, "程韵秋", "", "", 0, 0, "", "越剧", 0);
        MainTxtActivity main = main();
        main.findViewById(R.id.main_bottom_rb_me).performClick();
        waitUntil(() -> fragment(main, MyTxtFragment.class) != null && fragment(main, MyTxtFragment.class).isResumed());
        MyTxtFragment me = fragment(main, MyTxtFragment.class);

        // The support row copies a fixed number, read back from the clipboard's primary clip.
        me.getView().findViewById(R.id.kefu_layout).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12345678", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        me.getView().findViewById(R.id.jubao_layout).performClick();
        assertEquals(FeedBackActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        me.getView().findViewById(R.id.about_layout).performClick();
        assertEquals(MyAppActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        me.getView().findViewById(R.id.share_layout).performClick();
        // Share opens a ShareFragment rather than starting an activity.
        waitUntil(() -> fragment(main, ShareFragment.class) != null);

        me.getView().findViewById(R.id.myfavorite_layout).performClick();
        Intent favorites = nextStartedActivity();
        assertEquals(MyFavoriteTxtActivity.class.getName(), favorites.getComponent().getClassName());
        MyFavoriteTxtActivity list = Robolectric.buildActivity(MyFavoriteTxtActivity.class, favorites).setup().get();
        androidx.recyclerview.widget.RecyclerView rv = list.findViewById(R.id.my_recyclerview);
        // Two waits: first for the adapter to hold the one favourite, then for its view holder,
        // since findViewHolderForAdapterPosition returns null until the row is laid out.
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(0) != null);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = nextStartedActivity();
        assertEquals(OneArtistsTxtActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(102, open.getIntExtra("id", 0));
        // The row's delete button removes the follow, after which no favourites of type 3 remain.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.my_delete).performClick();
        waitUntil(() -> !FavoriteProvider.getInstance(app).isFavorite(3, 0, 0, 0, 102));
        assertFalse(FavoriteProvider.getInstance(app).getFavorites(3, 0).size() > 0);
        assertNotNull(list);
    }

    @Test
    public void aTaskCancelledWhileItRunsDeliversNoResult() throws Exception {
        // running tells the test the worker has started; release holds it inside doInBackground
        // until after the cancel.
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean delivered = new AtomicBoolean();
        BackgroundTask<Void, Void, String> task = new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                running.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // cancel interrupts the worker; the result is still returned
                }
                // The worker still returns a value after the interrupt, so only the cancel can
                // stop the result from being delivered.
                return "loaded";
            }

            @Override
            protected void onPostExecute(String result) {
                delivered.set(true);
            }
        };
        task.execute();
        running.await();
        // cancel(true) comes while doInBackground is blocked, so the cancel lands mid-run.
        task.cancel(true);
        release.countDown();
        // The short sleep lets the worker return, and idling the main looper runs anything it
        // posted; onPostExecute must still not have run.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertFalse(delivered.get());
    }
}
