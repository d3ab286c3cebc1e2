/*
 * Shows keyword search results as a paged list inside a frame that swaps between a loading view
 * and the list view. The list is built once, from onCreateView if the page is already visible or
 * from setUserVisibleHint when it is first shown, and that build calls showLoadingAndLoad, which
 * runs loadFirstPage. loadFirstPage fetches page 1 on a BackgroundTask and installs a
 * MusicListAdapter over musicList. Scrolling to the footer row starts a LoadMoreTask that appends
 * the next page to that same list. Each first-page load bumps loadCount, and any task tagged with
 * an older count discards its result. Tapping a row plays it through MusicPlayerService and opens
 * the player screen, while its menu opens a MoreFragment.
 */
package com.norvino.fragmentnet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.AudioPlayActivity;
import com.norvino.fragment.AttachFragment;
import com.norvino.fragment.MoreFragment;
import com.norvino.handler.ContextHandler;
import com.norvino.info.MusicInfo;
import com.norvino.json.GeDanGeInfo;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.net.NetworkUtils;
import com.norvino.service.MusicPlayerService;
import com.norvino.util.BackgroundTask;
import com.norvino.util.RewardAdManager;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.SafeClickListener;
import com.norvino.widget.jump.widgets.TintImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchUnitStoryFragment extends AttachFragment {
    private View listRoot;
    private FrameLayout container;
    private RecyclerView recyclerView;
    /**
     * Refreshed on every scroll event and compared with the adapter's item count when scrolling
     * stops, to tell whether the footer row is showing.
     */
    private int lastVisiblePosition;
    private MusicListAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Last page requested: raised before each LoadMoreTask starts, lowered again when that task
     * gets no result, and reset to 1 by loadFirstPage.
     */
    private int currentPage = 1;
    // Counts first-page loads, so a task started for an earlier search drops its result.
    private int loadCount;
    /**
     * One list object is shared by every load: the adapter holds this same reference,
     * loadFirstPage empties it and both tasks append to it.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<>();
    private String keyword = null;
    /**
     * Set to 0 in onCreateView and passed as the second argument of every search URL, for the
     * first page and for later pages alike.
     */
    private int startPage;
    private Handler handler;
    /**
     * Taken from the first page's "allpage" field; until a response sets it, the default of 1
     * stops any paging, because currentPage 1 already equals it.
     */
    private int totalPages = 1;
    private View loadingView;

    private void setupRecyclerView() {
        listRoot = LayoutInflater.from(activity).inflate(R.layout.search_unitstory_list, container, false);
        recyclerView = (RecyclerView) listRoot.findViewById(R.id.unitstory_list_recyclerview);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Load the next page once scrolling stops on the footer row
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // With 20 results the adapter reports 21 rows, so the footer sits at position 20;
                // the check passes only when the last visible position is 20 and scrolling has
                // stopped.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    if (currentPage >= totalPages) {
                        // No more pages: rebinding lets the footer switch from its loading text to
                        // the end-of-list state.
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // When offline nothing is requested and currentPage stays the same, so the
                    // next idle stop on the footer tries again.
                    if (NetworkUtils.isNetworkAvailable(activity)) {
                        currentPage++;
                        new LoadMoreTask(currentPage).execute();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
        // Shows the loading view and starts the first request as soon as the list view exists.
        showLoadingAndLoad();
    }

    private void loadFirstPage() {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            // Emptied before the fetch because this same list object is handed to the adapter and
            // later appended to by LoadMoreTask; paging starts again from page 1.
            musicList.clear();
            currentPage = 1;
            // The value captured here is compared with loadCount when the task finishes, so only
            // the newest first-page load reaches the list.
            final int load = ++loadCount;
            new BackgroundTask<Void, Void, Void>() {
                // Filled on the worker thread; the shown list takes it on the main thread.
                private final List<MusicInfo> loaded = new ArrayList<>();
                @Override
                protected Void doInBackground(Void... voids) {
                    // Page 1 is always requested here; later pages come from LoadMoreTask with the
                    // same keyword and startPage.
                    String response = ResponseParser.fetchString(ApiUrls.searchUrl(1, startPage, 0, keyword,
                            0));
                    if (response != null) {
                        JsonObject jsonObject = ResponseParser.parseJson(response);
                        if (jsonObject != null) {
                            // This is the bound the scroll listener and the footer check against;
                            // a null response or null JSON leaves the earlier value.
                            totalPages = ResponseParser.intField(jsonObject, "allpage");
                            JsonArray jsonArray = ResponseParser.contentArray(jsonObject);
                            if (jsonArray != null) {
                                int length = jsonArray.size();
                                for (int i = 0; i < length; i++) {
                                    JsonElement element = jsonArray.get(i);
                                    GeDanGeInfo item = MainApplication.getGson().fromJson(element, GeDanGeInfo.class);
                                    // Response fields go into MusicInfo slots that the adapter
                                    // reads back as they are: path is bound as the row title,
                                    // artist as the cover URI, album as the duration text,
                                    // trackNumber as the play count, lyricPath as the category
                                    // line and sourceType as the coin cost.
                                    MusicInfo musicInfo = new MusicInfo();
                                    musicInfo.id = Long.parseLong(item.getSong_id());
                                    musicInfo.path = item.getTitle();
                                    musicInfo.downloaded = false;
                                    musicInfo.quality = StringUtils.toInt(item.getAlbum_id());
                                    musicInfo.title = item.getAlbum_title();
                                    musicInfo.albumId = item.getLrc();
                                    musicInfo.artist = item.getPic();
                                    musicInfo.coverUrl = item.getPath();
                                    musicInfo.album = item.getDuration();
                                    musicInfo.trackNumber = item.getPlaycount();
                                    musicInfo.lyricPath = item.getCatename();
                                    musicInfo.sourceType = item.getCoin();
                                    loaded.add(musicInfo);
                                }
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // A newer first-page load has started since this one began, so its results are
                    // dropped and the loading view it put up stays.
                    if (load != loadCount) {
                        return;
                    }
                    musicList.addAll(loaded);
                    // The divider decoration is added only when at least one result came back.
                    if (musicList.size() > 0) {
                        DividerItemDecoration itemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, false);
                        recyclerView.addItemDecoration(itemDecoration);
                    }
                    // Each first-page load builds a new adapter; with no results it shows only the
                    // footer row, which then shows the not-found text if no more pages are known.
                    adapter = new MusicListAdapter(musicList);
                    recyclerView.setAdapter(adapter);
                    // Replaces the loading view with the list only once results are in.
                    container.removeAllViews();
                    container.addView(listRoot);
                }
            }.execute();

        } else {
            // Offline: the loading view is turned into a retry view instead of starting a request.
            container.removeAllViews();
            TextView textView = (TextView) loadingView.findViewById(R.id.anim_text);
            textView.setText("无网络，请检查手机能否上网");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View item) {
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    } else {
                        // A successful retry inflates a fresh loading view and runs the whole
                        // first-page load again.
                        showLoadingAndLoad();
                    }
                }
            });
            container.addView(loadingView);
        }
    }

    /**
     * Swaps the container to a newly inflated loading view, then starts the first-page load;
     * loadFirstPage's offline branch reuses that same loadingView.
     */
    private void showLoadingAndLoad() {
        container.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, container, false);
        container.addView(loadingView);
        loadFirstPage();
    }

    /**
     * Fetches one later page and appends it to musicList on the main thread; a null result means
     * the fetch or parse gave nothing.
     */
    class LoadMoreTask extends BackgroundTask {
        /**
         * Captured when the task is created, so a first-page load started while it runs makes it
         * drop its page.
         */
        private final int load = loadCount;
        private final List<MusicInfo> loaded = new ArrayList<>();
        private int page;

        public LoadMoreTask(int page) {
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            JsonObject jsonObject = ResponseParser.fetchJson(ApiUrls.searchUrl(page, startPage, 0, keyword, 0));
            if (jsonObject == null) {
                return null;
            }

            JsonArray jsonArray = ResponseParser.contentArray(jsonObject);
            // A response without a content array counts as a failure, so currentPage is rolled
            // back.
            if (jsonArray == null) {
                return null;
            }
            int length = jsonArray.size();
            for (int i = 0; i < length; i++) {
                JsonElement element = jsonArray.get(i);
                GeDanGeInfo item = MainApplication.getGson().fromJson(element, GeDanGeInfo.class);
                MusicInfo musicInfo = new MusicInfo();
                musicInfo.id = Long.parseLong(item.getSong_id());
                musicInfo.path = item.getTitle();
                musicInfo.downloaded = false;
                musicInfo.quality = StringUtils.toInt(item.getAlbum_id());
                musicInfo.title = item.getAlbum_title();
                musicInfo.albumId = item.getLrc();
                musicInfo.artist = item.getPic();
                musicInfo.coverUrl = item.getPath();
                musicInfo.album = item.getDuration();
                musicInfo.trackNumber = item.getPlaycount();
                musicInfo.lyricPath = item.getCatename();
                musicInfo.sourceType = item.getCoin();
                loaded.add(musicInfo);
            }
            // A non-null list, even an empty one, counts as success and keeps the raised page
            // number.
            return loaded;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (load != loadCount) {
                return;
            }
            if (o == null) {
                // Rolling back means the next idle stop on the footer asks for the same page
                // again, for example page 3 again after a failed page 3.
                SearchUnitStoryFragment.this.currentPage--;
            } else {
                musicList.addAll(loaded);
            }
            // Rebinds every row; the adapter already holds musicList, so this mainly refreshes the
            // count and the footer text.
            adapter.updateItems(musicList);
        }
    }

    /**
     * Footer row built from the same loading layout as the full-screen loading view, holding its
     * text, spinner area and retry area.
     */
    class FooterHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private LinearLayout loadingLayout;
        private LinearLayout tryLayout;

        public FooterHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.anim_text);
            tryLayout = (LinearLayout) itemView.findViewById(R.id.trylayout);
            loadingLayout = (LinearLayout) itemView.findViewById(R.id.loadinglayout);
        }
    }

    /**
     * Shows each result row plus one trailing footer row whose text follows the network state and
     * how far paging has gone.
     */
    class MusicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int VIEW_TYPE_ITEM = 0x0;
        /**
         * Any position past the last result uses this view type; onCreateViewHolder treats every
         * type other than VIEW_TYPE_ITEM as a footer.
         */
        private int VIEW_TYPE_FOOTER = 0x1;
        private ArrayList<MusicInfo> items;
        private Bitmap timeIcon, countIcon, coinIcon;
        private ImageSpan countIconSpan, timeIconSpan, coinIconSpan;
        private SpannableString countText, timeText, coinText;

        public MusicListAdapter(ArrayList<MusicInfo> items) {
            this.items = items;
            timeIcon = BitmapFactory.decodeResource(activity.getResources(),
                    R.mipmap.icon_show_time);
            // The last argument 2 is the vertical alignment, matching ALIGN_CENTER in
            // DynamicDrawableSpan, so the icon is centred on the text line.
            timeIconSpan = new ImageSpan(activity, timeIcon, 2);
            timeText = new SpannableString("icon");
            // The span covers all four characters of "icon", so the placeholder word is drawn as
            // the bitmap; each row reuses this one span text and appends its own value.
            timeText.setSpan(timeIconSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            countIcon = BitmapFactory.decodeResource(activity.getResources(),
                    R.mipmap.icon_show_count);
            countIconSpan = new ImageSpan(activity, countIcon, 2);
            countText = new SpannableString("icon");
            countText.setSpan(countIconSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            coinIcon = BitmapFactory.decodeResource(activity.getResources(),
                    R.mipmap.coin);
            coinIconSpan = new ImageSpan(activity, coinIcon, 2);
            coinText = new SpannableString("icon");
            coinText.setSpan(coinIconSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        class MusicItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private SimpleDraweeView cover;
            private TextView nameView;
            private TextView albumView;
            private TextView durationView;
            private TextView playCountView;
            private TextView coinView;
            TintImageView playingIcon;
            LinearLayout menuLayout;

            public MusicItemHolder(View itemView) {
                super(itemView);
                cover = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
                nameView = (TextView) itemView.findViewById(R.id.playlist_name);
                albumView = (TextView) itemView.findViewById(R.id.album_name);
                durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion);
                playCountView = (TextView) itemView.findViewById(R.id.playlist_listen_count);
                coinView = (TextView) itemView.findViewById(R.id.coin);
                playingIcon = (TintImageView) itemView.findViewById(R.id.my_playing);
                menuLayout = (LinearLayout) itemView.findViewById(R.id.popup_menu_layout);
                menuLayout.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View item) {
                        // Reads the row's current adapter position at click time, so it follows
                        // rows shifted by later appends.
                        int position = MusicItemHolder.this.getAdapterPosition();
                        MusicInfo info = items.get(position);
                        MoreFragment fragment = MoreFragment.newInstance(info, 0);
                        fragment.show(((AppCompatActivity) activity).getSupportFragmentManager(),
                                "morefragment");
                    }
                });
                itemView.setOnClickListener(this);
            }

            /**
             * Starts playback of this row if it is not already the current track, then opens the
             * player screen.
             */
            private void playTrack() {
                if (this.getAdapterPosition() > -1) {
                    MusicInfo info = items.get(this.getAdapterPosition());
                    // A new track starts when no track is current (id below 0) or another positive
                    // id is current; if this track is current, or the current id is 0, the player
                    // screen just opens.
                    if (MusicPlayerService.getCurrentId() < 0 || (MusicPlayerService.getCurrentId() > 0 && info.id !=
                            MusicPlayerService.getCurrentId())) {
                        // When the coin check reports too few coins the method returns at once, so
                        // neither playback nor the player screen starts.
                        if (RewardAdManager.getInstance(activity).checkCoinsInsufficient(info.sourceType)) {
                            return;
                        }
                        // The play queue holds this one track, keyed by its id.
                        HashMap<Long, MusicInfo> hashMap = new HashMap<>();
                        long[] ids = new long[1];
                        ids[0] = info.id;
                        hashMap.put(info.id, info);
                        MusicPlayerService.playAll(hashMap, ids);
                    }
                    // Reached both after starting a new track and when the track was already
                    // current.
                    Intent intent = new Intent(activity, AudioPlayActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }

            @Override
            public void onClick(View v) {
                // Offline taps only show a toast and never reach playTrack.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                } else {
                    playTrack();
                }
            }
        }

        /**
         * Takes a new list reference and redraws every row; LoadMoreTask passes the same musicList
         * it appended to.
         */
        public void updateItems(ArrayList<MusicInfo> list) {
            this.items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            // One extra row for the footer, so an empty result list still shows one footer row.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= items.size()) {
                return VIEW_TYPE_FOOTER;
            }
            return VIEW_TYPE_ITEM;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MusicItemHolder) {
                MusicInfo info = items.get(position);
                MusicItemHolder item = (MusicItemHolder) holder;
                item.cover.setImageURI(Uri.parse(info.artist));
                item.nameView.setText(info.path);
                if (StringUtils.isNotEmpty(info.title)) {
                    item.albumView.setText(info.lyricPath + " 专辑：" + info.title);
                } else {
                    item.albumView.setText(info.lyricPath);
                }
                item.durationView.setText(timeText);
                item.durationView.append(" " + info.album);
                item.playCountView.setText(countText);
                // Counts above 10000 are shown in units of ten thousand with integer division:
                // 25000 gives 2 followed by the unit character, while exactly 10000 is printed in
                // full.
                if (info.trackNumber > 10000) {
                    int pc = info.trackNumber / 10000;
                    item.playCountView.append(" " + pc + "万");
                } else {
                    item.playCountView.append(" " + info.trackNumber);
                }
                // The coin badge shows only when the settings flag is on and the row has a
                // positive coin cost; otherwise it is removed from the layout.
                if (SettingsManager.getInstance(activity).isHuaweiAdRequired()
                        && info.sourceType > 0) {
                    item.coinView.setVisibility(View.VISIBLE);
                    item.coinView.setText(coinText);
                    item.coinView.append(" " + info.sourceType);
                } else {
                    item.coinView.setVisibility(View.GONE);
                }

                // Marks the row of the service's current track, with one drawable while playing
                // and another while paused.
                if (MusicPlayerService.getCurrentId() == info.id) {
                    item.playingIcon.setVisibility(View.VISIBLE);
                    if (MusicPlayerService.isPlaying()) {
                        item.playingIcon.setImageResource(R.drawable.list_loading);
                    } else {
                        item.playingIcon.setImageResource(R.drawable.loading1);
                    }
                } else {
                    item.playingIcon.setVisibility(View.GONE);
                }
            } else {
                // The footer has three states: offline with a retry that restarts the first-page
                // load, more pages left with a loading message, or the end, which hides the
                // spinner and retry when results exist and otherwise shows the not-found text.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    FooterHolder item = (FooterHolder) holder;
                    item.textView.setText("无网络，请检查手机能否上网");
                    item.tryLayout.setVisibility(View.VISIBLE);
                    item.tryLayout.setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onSafeClick(View item) {
                            if (!NetworkUtils.isNetworkAvailable(activity)) {
                                Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            } else {
                                showLoadingAndLoad();
                            }
                        }
                    });
                } else if (currentPage < totalPages) {
                    FooterHolder item = (FooterHolder) holder;
                    item.textView.setText("正在努力加载中...");
                } else {
                    if (items.size() > 0) {
                        FooterHolder item = (FooterHolder) holder;
                        item.loadingLayout.setVisibility(View.GONE);
                        item.tryLayout.setVisibility(View.GONE);
                    } else {
                        FooterHolder item = (FooterHolder) holder;
                        item.textView.setText("抱歉，没找到数据");
                        item.textView.setTextColor(ContextCompat.getColor(activity, R.color
                                .bottom_text_dark));
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                return new MusicItemHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_search_unitstory_item, parent, false));
            } else {
                return new FooterHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.loading, parent, false));
            }
        }
    }


    @Override
    public void refreshAdapter() {
        // Stays null until the first page has loaded, so a refresh before that does nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public static SearchUnitStoryFragment newInstance(String queryKeywords) {
        SearchUnitStoryFragment fragment = new SearchUnitStoryFragment();
        Bundle args = new Bundle();
        // Stored under "key" and read back in onCreateView; without arguments the keyword stays
        // null.
        args.putString("key", queryKeywords);
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // startPage is set here and handler comes from the context handler before any list setup
        // runs.
        startPage = 0;
        handler = ContextHandler.getInstance(activity);
        View rootView = inflater.inflate(R.layout.load_framelayout, container, false);
        this.container = rootView.findViewById(R.id.loadframe);
        if (getArguments() != null) {
            keyword = getArguments().getString("key");
        }
        // The list and the first request are set up here when the fragment is visible at view
        // creation; otherwise setUserVisibleHint sets them up when it is first shown.
        if (super.getUserVisibleHint()) {
            setupRecyclerView();
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page whose view was built while hidden is built when it is first shown.
        if (isVisibleToUser && container != null && listRoot == null) {
            setupRecyclerView();
        }
    }
}
