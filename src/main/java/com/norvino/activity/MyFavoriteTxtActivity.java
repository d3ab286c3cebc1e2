/*
 * Shows the signed-in user's favorites of kind 3 as a list, lets a row open a detail screen, and
 * lets the delete button remove it. onCreate sets up the views and calls loadFavorites, which
 * shows a loading view and starts a LoadFavoritesTask. In the background the task reads the
 * records from FavoriteProvider and copies each one into a MusicInfo. On the main thread
 * onPostExecute refills the shared favorites list and attaches a new MyAdapter. The adapter works
 * on that same list, so a delete changes it directly. The record fields go into MusicInfo fields
 * as follows: artistId to quality, artistName to title, formatted scDate to artistId, img to
 * artist, playCount to trackNumber, cateName to lyricPath.
 */
package com.norvino.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.info.FavoriteRecord;
import com.norvino.info.MusicInfo;
import com.norvino.net.NetworkUtils;
import com.norvino.provider.FavoriteProvider;
import com.norvino.util.BackgroundTask;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.EmptyRecyclerView;
import com.norvino.widget.SafeClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyFavoriteTxtActivity extends BaseActivity {
    /**
     * Set to this activity in onCreate; the task uses it to get the FavoriteProvider instance.
     */
    private Context context;
    private FrameLayout loadingFrame;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private MusicInfo currentMusic;
    /**
     * Turns each record's scDate into the text kept in MusicInfo.artistId; onBindViewHolder later
     * passes that text to StringUtils.formatTime.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private EmptyRecyclerView recyclerView;
    private RelativeLayout emptyView;
    /**
     * The one list object shared by the activity and every adapter it creates: loads refill it in
     * place, and deletes remove from it.
     */
    private ArrayList<MusicInfo> favorites = new ArrayList<MusicInfo>();
    /**
     * Holds only the latest task started by loadFavorites.
     */
    private LoadFavoritesTask loadTask;
    private MyAdapter adapter;
    private View loadingView;

    /**
     * Only starts a load when the network is up; otherwise the user gets a toast and the list
     * keeps whatever it showed before. Each call adds a fresh loading view, which onPostExecute clears.
     */
    private void loadFavorites() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            loadingView = LayoutInflater.from(this).inflate(
                    R.layout.loading, loadingFrame, false);
            loadingFrame.addView(loadingView);
            loadTask = new LoadFavoritesTask();
            loadTask.execute();
        } else {
            Toast.makeText(this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Hides the title and shows a back arrow; tapping it runs onBackPressed, the same as the
     * system back key.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Any change to the favorites reloads the whole list from the provider instead of patching
     * single rows.
     */
    @Override
    public void notifyListenersFavoritesChanged() {
        loadFavorites();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_myfavorite_txt);
        loadingFrame = (FrameLayout) findViewById(R.id.loading_frame);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        recyclerView = findViewById(R.id.my_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration deviderDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, true);
        recyclerView.addItemDecoration(deviderDecoration);
        emptyView = (RelativeLayout) findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setHasHeader(false);
        // First load; later loads come only from notifyListenersFavoritesChanged.
        loadFavorites();
    }

    /**
     * Returns true without inflating anything, so this screen adds no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Cancels a running load so onPostExecute does not touch views of a destroyed activity. Only the
     * most recent task is tracked, so earlier tasks started by repeated reloads are not cancelled
     * here.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancelLoad();
        }
        super.onDestroy();
    }

    /**
     * Returns TRUE only when every record was fetched and copied, and FALSE on any exception.
     */
    class LoadFavoritesTask extends BackgroundTask<Void, Void, Boolean> {
        /**
         * Each task fills its own list, so a failed or cancelled load never changes what is shown.
         */
        private ArrayList<MusicInfo> loaded = new ArrayList<MusicInfo>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Asks for favorites of kind 3 for the user id from the settings, turned into an
                // int by StringUtils.toInt.
                List<FavoriteRecord> favoriteList = FavoriteProvider.getInstance(context).getFavorites(3, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));
                // The rows are built apart from the shown list, which onPostExecute replaces on the
                // main thread.
                for (FavoriteRecord record : favoriteList) {
                    MusicInfo music = new MusicInfo();
                    music.downloaded = false;
                    music.quality = record.artistId;
                    music.title = record.artistName;
                    music.artistId = dateFormat.format(record.scDate);
                    music.artist = record.img;
                    music.trackNumber = record.playCount;
                    music.lyricPath = record.cateName;
                    loaded.add(music);
                }
                return Boolean.TRUE;
            } catch (Exception e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean loadResult) {
            super.onPostExecute(loadResult);
            // Removes every child of loadingFrame, so loading views left by earlier overlapping
            // loads are cleared as well.
            loadingFrame.removeAllViews();
            if (loadResult) {
                // Clear and addAll keep the same list object, so references held by old adapters
                // stay valid.
                favorites.clear();
                favorites.addAll(loaded);
            } else {
                Toast.makeText(MyFavoriteTxtActivity.this, "收藏加载失败", Toast.LENGTH_SHORT).show();
            }
            // Runs on failure too, so the list is drawn again with its earlier contents.
            adapter = new MyAdapter(MyFavoriteTxtActivity.this, favorites);
            recyclerView.setAdapter(adapter);
        }

        /**
         * Passes true, so the worker thread may be interrupted while it is fetching.
         */
        public void cancelLoad() {
            cancel(true);
        }
    }

    /**
     * Shows one row layout per MusicInfo from the list it was given, with tap-to-open and delete
     * handled by ItemViewHolder.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<MusicInfo> items;
        private int viewType = 1;
        private Activity activity;
        private ImageSpan timeSpan;
        private SpannableString timeText;
        private Bitmap timeIcon;
        private ImageSpan coinSpan;
        private SpannableString coinText;
        private Bitmap coinIcon;


        public MyAdapter(Activity activity, ArrayList<MusicInfo> items) {
            // Keeps the caller's list by reference, so removals here change the activity's
            // favorites as well.
            this.items = items;
            this.activity = activity;
            timeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_show_time);
            timeSpan = new ImageSpan(this.activity, timeIcon, 2);
            timeText = new SpannableString("icon");
            timeText.setSpan(timeSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            coinIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.coin);
            coinSpan = new ImageSpan(this.activity, coinIcon, 2);
            coinText = new SpannableString("icon");
            coinText.setSpan(coinSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Swaps in another list and redraws every row.
         */
        public void setItems(ArrayList<MusicInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }


        @Override
        public int getItemCount() {
            // A null list counts as empty rather than failing.
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Always 1, so every row uses the single layout from onCreateViewHolder.
            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Stores the row in the activity's currentMusic field, which therefore holds the last
            // row bound, not the one on screen.
            currentMusic = items.get(position);
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            holder.titleView.setText(currentMusic.title);
            holder.albumView.setText(currentMusic.lyricPath);
            // artist holds the record's image string, which is parsed as the cover's URI.
            holder.coverView.setImageURI(Uri.parse(currentMusic.artist));
            // artistId carries the "yyyy-MM-dd HH:mm:ss" operate time formatted in
            // doInBackground.
            holder.timeView.setText(StringUtils.formatTime(currentMusic.artistId));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_my_detail_item, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Binds the title, category, cover and time views of one row; the duration and coin views
         * are hidden.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder implements android.view.View.OnClickListener {
            protected TextView titleView;
            protected TextView albumView;
            ImageView deleteButton;
            SimpleDraweeView coverView;
            protected TextView durationView;
            protected TextView coinView;
            protected TextView timeView;


            public ItemViewHolder(android.view.View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.song_title);
                albumView = (TextView) itemView.findViewById(R.id.album_name);
                deleteButton = (ImageView) itemView.findViewById(R.id.my_delete);
                deleteButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(android.view.View v) {
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(MyFavoriteTxtActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // getAdapterPosition gives -1 when the row is no longer bound to a
                        // position, and the check below skips that case.
                        int position = getAdapterPosition();
                        if (position <= -1) return;
                        // quality holds the record's artistId, which is the key passed to
                        // removeFavorite.
                        int artistId = items.get(position).quality;
                        // Kind 3 and the current user id match the query in doInBackground; the
                        // row is then dropped locally with no reload.
                        FavoriteProvider.getInstance(activity).removeFavorite(3, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), 0, 0, artistId);
                        items.remove(position);
                        notifyItemRemoved(position);
                        // Example: with 5 rows, deleting position 2 leaves size 4, so rows 2 to 3
                        // (2 rows) rebind. Deleting position 4 leaves size 4 equal to the
                        // position, so no range is sent.
                        if (position != items.size()) { // 如果移除的是最后一个，忽略
                            notifyItemRangeChanged(position, items.size() - position);
                        }
                        notifyDataSetChanged();
                    }
                });
                coverView = (SimpleDraweeView) itemView.findViewById(R.id.play_state);
                durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                // This list has no duration or coin, so both views are hidden.
                durationView.setVisibility(View.GONE);
                coinView = (TextView) itemView.findViewById(R.id.coin);
                coinView.setVisibility(View.GONE);
                timeView = (TextView) itemView.findViewById(R.id.oprtime);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(android.view.View v) {
                // Opening the detail screen needs the network, so offline taps only show a toast.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                int position = this.getAdapterPosition();
                if (position > -1) {
                    final MusicInfo music = items.get(position);
                    // Passes the row's artist id (quality), image (artist), name (title) and
                    // category (lyricPath) as the extras "id", "pic", "name" and "catename".
                    Intent intent = new Intent(activity, OneArtistsTxtActivity.class);
                    intent.putExtra("id", music.quality);
                    intent.putExtra("pic", music.artist);
                    intent.putExtra("name", music.title);
                    intent.putExtra("catename", music.lyricPath);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }

            }
        }

    }
}
