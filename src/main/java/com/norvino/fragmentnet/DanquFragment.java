/*
 * Shows a paged two-column grid of tracks for the chosen class and new or hot order, under a
 * header that holds the class picker and the two order toggles. initViews builds the header and
 * grid and calls reload, which puts a loading view into the container and runs loadFirstPage. That
 * task fetches page 1, fills dataList, installs a new DanquAdapter and swaps the header back in.
 * Scrolling to the footer starts a LoadMoreTask that appends the next page to the same dataList.
 * Class picks arrive through a broadcast receiver that lives from onCreate to onDestroy, and each
 * first-page load bumps loadCount so older tasks drop their results.
 */
package com.norvino.fragmentnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.AudioPlayActivity;
import com.norvino.fragment.AllClassFragment;
import com.norvino.fragment.AttachFragment;
import com.norvino.info.MusicInfo;
import com.norvino.json.GeDanGeInfo;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.service.MusicPlayerService;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.RewardAdManager;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.GridSpaceItemDecoration;
import com.norvino.widget.SafeClickListener;
import com.norvino.widget.jump.widgets.TintImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DanquFragment extends AttachFragment {
    /**
     * The only parent of what is visible; reload and loadFirstPage swap it between loadingView and
     * headerView.
     */
    private FrameLayout container;
    private DanquAdapter adapter;
    /**
     * headerView is inflated once and re-added after each load, while loadingView is inflated anew
     * on every reload.
     */
    private View headerView, loadingView;
    private TextView classText, newText, hotText;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * Written on every scroll event and read when scrolling stops, to tell whether the footer row
     * is on screen.
     */
    private int lastVisiblePosition;
    /**
     * The one list shared by the adapter, the first-page task and LoadMoreTask; both tasks add to
     * it only in onPostExecute, on the main thread.
     */
    private ArrayList<Object> dataList = new ArrayList<Object>();
    /**
     * Taken from the "allpage" field of the page-1 response; compared with currentPage to decide
     * whether more pages are fetched and which footer text shows.
     */
    private int allPage = 1;
    /**
     * The last page requested: reset to 1 by reload, raised before each LoadMoreTask and lowered
     * again if that task fails.
     */
    private int currentPage = 1;
    // Counts first-page loads, so a task started for an earlier class or order drops its result.
    private int loadCount;

    /**
     * After any toggle click exactly one of these is true; the order argument of the list URL is 1
     * only while hot is selected and new is not.
     */
    private boolean newSelected, hotSelected;
    /**
     * 0 stands for all classes, and setClass then shows the default class label.
     */
    private int classCode;
    private String className;

    @Override
    public void refreshAdapter() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Needs container to be set first, because the header inflates against it and the final reload
     * adds views to it.
     */
    private void initViews() {
        headerView = LayoutInflater.from(activity).inflate(R.layout.data_list, container, false);
        classText = headerView.findViewById(R.id.tv_class);
        final LinearLayout newhotlayout = (LinearLayout) headerView.findViewById(R.id.ll_newhot);
        newhotlayout.setVisibility(View.VISIBLE);

        // New order is selected by default, so the first load asks for order 0.
        newSelected = true;
        newText = headerView.findViewById(R.id.tv_new);
        hotSelected = false;
        hotText = headerView.findViewById(R.id.tv_hot);
        newText.setSelected(true);
        newText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Clicking the tab that is already selected does nothing, so no needless reload
                // happens.
                if (!newSelected) {
                    newSelected = true;
                    hotSelected = false;
                    newText.setSelected(true);
                    hotText.setSelected(false);
                    reload();
                }
            }
        });
        hotText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!hotSelected) {
                    newSelected = false;
                    hotSelected = true;
                    newText.setSelected(false);
                    hotText.setSelected(true);
                    reload();
                }
            }
        });
        View classlayout = headerView.findViewById(R.id.ll_class);
        classlayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The picker gets the current class and the broadcast action; its choice comes
                // back through classChangedReceiver, which listens for that same action.
                AllClassFragment fragment = AllClassFragment.newInstance(classCode, "com.norvino.danquclasschanged");
                fragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "allclass");
            }
        });
        recyclerView = (RecyclerView) headerView.findViewById(R.id.story_list_recyclerview);
        layoutManager = new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false);
        // Item rows take one of the two columns and the footer takes the full width; with 5 items
        // the rows hold 2, 2 and 1 items, and the footer gets a row of its own.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return (adapter.getItemViewType(i) == 0) ? 1 : layoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSpaceItemDecoration(2, AppUtils.dipToPx(activity, 15), AppUtils.dipToPx(activity, 8)));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // getItemCount is the item count plus one, so the last index is the footer; with
                // 10 items the count is 11, and a last visible position of 10 means the footer is
                // showing.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisiblePosition + 1) == adapter.getItemCount()) {
                    // No pages are left, so the adapter is only rebound and the footer shows its
                    // end state.
                    if (currentPage >= allPage) {
                        adapter.notifyDataSetChanged();
                    } else {
                        // While offline currentPage is not raised, so the next stop at the bottom
                        // asks for the same page again.
                        if (!NetworkUtils.isNetworkAvailable(activity)) return;
                        // The page number is raised before the task starts so the task receives
                        // it; LoadMoreTask lowers it again if the fetch fails.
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
        // Runs last, so the listeners and the layout manager exist before any data arrives.
        reload();

    }

    /**
     * Starts again from page 1 and hides the grid behind a fresh loading view; the offline branch
     * of loadFirstPage reuses that same loadingView.
     */
    private void reload() {
        currentPage = 1;
        container.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, container, false);
        container.addView(loadingView);
        loadFirstPage();
    }

    private void loadFirstPage() {
        // While offline, the loading view becomes a retry prompt and no task starts; retry runs
        // reload again, which inflates a new loading view.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            container.removeAllViews();
            TextView textView = (TextView) loadingView.findViewById(R.id.anim_text);
            textView.setText("无网络，请检查手机能否上网");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    reload();
                }
            });
            container.addView(loadingView);
            return;
        }
        // Emptied before the task starts; the task's rows join the list only in onPostExecute, so
        // they never mix with rows from an earlier class or order.
        dataList.clear();
        // LoadMoreTask copies loadCount when it is constructed, so raising it here also makes any
        // earlier load-more task drop its result.
        final int load = ++loadCount;
        new BackgroundTask<Void, Void, Void>() {
            // Filled on the worker thread; the shown list takes it on the main thread.
            private final List<Object> loaded = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                // last argument: 0 sorts by newest, 1 by hottest
                String json = ResponseParser.fetchString(
                        ApiUrls.getDanquListUrl(1, classCode, 0, null, (newSelected || !hotSelected) ? 0 : 1));
                // When the fetch fails, loaded stays empty; onPostExecute still installs an
                // adapter, and its footer then shows the empty-list message.
                if (json == null) return null;
                JsonObject jsonObject = ResponseParser.parseJson(json);
                if (jsonObject != null) {
                    // Set on the worker thread and later read on the main thread by the scroll
                    // listener and the footer.
                    allPage = ResponseParser.intField(jsonObject, "allpage");
                    JsonArray jsonArray = ResponseParser.contentArray(jsonObject);
                    if (jsonArray == null) return null;
                    int size = jsonArray.size();
                    for (int i = 0; i < size; i++) {
                        JsonElement jsonElement = jsonArray.get(i);
                        // Each element is parsed into GeDanGeInfo and copied into MusicInfo; the
                        // adapter shows path as the name, artist as the cover URI, sourceType as
                        // the coin cost, and compares id with the playing track. Long.parseLong
                        // throws NumberFormatException when the song id is not a decimal number.
                        GeDanGeInfo dataInfo = MainApplication.getGson().fromJson(jsonElement, GeDanGeInfo.class);
                        MusicInfo musicInfo = new MusicInfo();
                        musicInfo.id = Long.parseLong(dataInfo.getSong_id());
                        musicInfo.path = dataInfo.getTitle();
                        musicInfo.downloaded = false;
                        musicInfo.quality = StringUtils.toInt(dataInfo.getAlbum_id());
                        musicInfo.title = dataInfo.getAlbum_title();
                        musicInfo.albumId = dataInfo.getLrc();
                        musicInfo.artist = dataInfo.getPic();
                        musicInfo.coverUrl = dataInfo.getPath();
                        musicInfo.album = dataInfo.getDuration();
                        musicInfo.trackNumber = dataInfo.getPlaycount();
                        musicInfo.lyricPath = dataInfo.getCatename();
                        musicInfo.sourceType = dataInfo.getCoin();
                        loaded.add(musicInfo);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Another first-page load has started since this task began, so its rows belong to
                // an older class or order and are dropped.
                if (load != loadCount) {
                    return;
                }
                dataList.addAll(loaded);
                // A new adapter is made for each load; the span lookup and the scroll listener
                // read the adapter field, so they follow it.
                if (isAdded()) {
                    adapter = new DanquAdapter(dataList);
                    recyclerView.setAdapter(adapter);
                    adapter.setItems(dataList);
                }
                // The header with the grid replaces the loading view even when the fragment is no
                // longer added.
                container.removeAllViews();
                container.addView(headerView);
            }
        }.execute();

    }

    /**
     * A class code of 0 shows the default label; any other code shows the name from the broadcast.
     * After that the list reloads from page 1.
     */
    private void setClass(int classcode, String classname) {
        classCode = classcode;
        className = classname;
        if (classCode == 0) classText.setText(activity.getString(R.string.dramaclass));
        else classText.setText(classname);
        reload();
    }

    /**
     * Fetches one more page for the current class and order; it extends the raw BackgroundTask, so
     * its result is a plain Object.
     */
    class LoadMoreTask extends BackgroundTask {
        /**
         * Copied on the main thread when the task is built, so a reload that runs before the task
         * finishes makes onPostExecute skip its result.
         */
        private final int load = loadCount;
        private final List<Object> loaded = new ArrayList<>();
        private int pageIndex;

        public LoadMoreTask(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Builds the same URL as the first page with pageIndex in place of 1; class and order
            // are read from the fields while this runs, and allPage is not updated here.
            JsonObject jsonObject = ResponseParser.fetchJson(
                    ApiUrls.getDanquListUrl(
                            pageIndex, classCode, 0, null, (newSelected || !hotSelected) ? 0 : 1));
            // A null result marks a failure; on success the loaded list is returned, even when it
            // is empty.
            if (jsonObject == null) return null;

            JsonArray jsonArray = ResponseParser.contentArray(jsonObject);
            if (jsonArray == null) return null;
            int size = jsonArray.size();

            for (int i = 0; i < size; i++) {
                JsonElement jsonElement = jsonArray.get(i);
                GeDanGeInfo dataInfo = MainApplication.getGson().fromJson(jsonElement, GeDanGeInfo.class);
                MusicInfo musicInfo = new MusicInfo();
                musicInfo.id = Long.parseLong(dataInfo.getSong_id());
                musicInfo.path = dataInfo.getTitle();
                musicInfo.downloaded = false;
                musicInfo.quality = StringUtils.toInt(dataInfo.getAlbum_id());
                musicInfo.title = dataInfo.getAlbum_title();
                musicInfo.albumId = dataInfo.getLrc();
                musicInfo.artist = dataInfo.getPic();
                musicInfo.coverUrl = dataInfo.getPath();
                musicInfo.album = dataInfo.getDuration();
                musicInfo.trackNumber = dataInfo.getPlaycount();
                musicInfo.lyricPath = dataInfo.getCatename();
                musicInfo.sourceType = dataInfo.getCoin();
                loaded.add(musicInfo);
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (load != loadCount) {
                return;
            }
            // A failed fetch rolls the page back, e.g. 3 goes back to 2, so the next stop at the
            // bottom asks for page 3 again.
            if (result == null) {
                DanquFragment.this.currentPage--;
            } else {
                dataList.addAll(loaded);
            }
            // Rebinds everything, so the footer shows again whether more pages remain.
            adapter.setItems(dataList);
        }
    }

    /**
     * Lists the MusicInfo rows followed by a single footer row that shows loading, end, empty or
     * offline states.
     */
    class DanquAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Type 0 matches the check in the span lookup that gives item rows one column.
         */
        private int TYPE_ITEM = 0, TYPE_FOOTER = 1;
        private ArrayList<Object> items;
        private Bitmap bitmapCoin;
        private ImageSpan imageSpan;
        private SpannableString spannableString;

        /**
         * The coin icon is built once per adapter: the four characters of "icon" are covered by an
         * image span of the coin bitmap.
         */
        public DanquAdapter(ArrayList<Object> items) {
            this.items = items;
            bitmapCoin = BitmapFactory.decodeResource(getResources(), R.mipmap.coin);
            // vertical alignment 2: centred on the text
            imageSpan = new ImageSpan(activity, bitmapCoin, 2);
            spannableString = new SpannableString("icon");
            spannableString.setSpan(imageSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void setItems(ArrayList<Object> items) {
            this.items = items;
            if (adapter != null) adapter.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // The extra row is the footer; a null list gives no rows at all, not even the footer.
            return (items == null) ? 0 : items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position equal to items.size() can reach this check as a footer, given the
            // count.
            if (position >= items.size()) return TYPE_FOOTER;
            else return TYPE_ITEM;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SongViewHolder) {
                MusicInfo singledtl = (MusicInfo) items.get(position);
                SongViewHolder songViewHolder = (SongViewHolder) holder;
                songViewHolder.artView.setImageURI(Uri.parse(singledtl.artist));
                songViewHolder.nameView.setText(singledtl.path);
                // The coin label shows only when the settings flag is on and the cost is above 0;
                // it is the icon span followed by the number, e.g. a cost of 5 shows the icon then
                // "5".
                if (SettingsManager.getInstance(activity).isHuaweiAdRequired() && singledtl.sourceType > 0) {
                    songViewHolder.coinView.setVisibility(View.VISIBLE);
                    songViewHolder.coinView.setText(spannableString);
                    songViewHolder.coinView.append("" + singledtl.sourceType);
                } else {
                    songViewHolder.coinView.setVisibility(View.GONE);
                }
                // The row of the track now loaded in the player shows an indicator whose image
                // differs between playing and paused.
                if (MusicPlayerService.getCurrentId() == singledtl.id) {
                    ((SongViewHolder) holder).playingIcon.setVisibility(View.VISIBLE);
                    if (MusicPlayerService.isPlaying())
                        ((SongViewHolder) holder).playingIcon.setImageResource(R.drawable.list_loading);
                    else
                        ((SongViewHolder) holder).playingIcon.setImageResource(R.drawable.loading1);
                } else {
                    ((SongViewHolder) holder).playingIcon.setVisibility(View.GONE);
                }
            } else {
                // While offline the footer offers a retry that reloads from page 1, dropping the
                // pages already loaded.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    ((FooterViewHolder) holder).textView.setText("无网络，请检查手机能否上网");
                    ((FooterViewHolder) holder).tryLayout.setVisibility(View.VISIBLE);
                    ((FooterViewHolder) holder).tryLayout.setOnClickListener(
                            new SafeClickListener() {
                                @Override
                                public void onSafeClick(View v) {
                                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    reload();
                                }
                            });
                    return;
                }
                // More pages remain, so the footer shows loading text; with no pages left it hides
                // its contents, or shows a no-data message with a retry if the list is empty.
                if (currentPage < allPage) {
                    ((FooterViewHolder) holder).textView.setText("正在努力加载中...");
                } else {
                    if (items.size() > 0) {
                        ((FooterViewHolder) holder).loadingLayout.setVisibility(View.GONE);
                        ((FooterViewHolder) holder).tryLayout.setVisibility(View.GONE);

                    } else {
                        ((FooterViewHolder) holder).textView.setText("抱歉，没找到数据");
                        ((FooterViewHolder) holder).textView.setTextColor(
                                ContextCompat.getColor(activity, R.color.bottom_text_dark));
                        ((FooterViewHolder) holder).tryLayout.setVisibility(View.VISIBLE);
                        ((FooterViewHolder) holder).tryLayout.setOnClickListener(
                                new SafeClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {
                                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        reload();
                                    }
                                });
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // getItemViewType returns only 0 or 1, so the null return is not reached.
            if (viewType == TYPE_ITEM) {
                return new SongViewHolder(
                        LayoutInflater.from(viewGroup.getContext())
                                .inflate(R.layout.unitstory_list_item, viewGroup, false));
            } else if (viewType == TYPE_FOOTER) {
                return new FooterViewHolder(
                        LayoutInflater.from(viewGroup.getContext())
                                .inflate(R.layout.loading, viewGroup, false));
            }

            return null;
        }

        class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private SimpleDraweeView artView;
            private TextView nameView, coinView;
            TintImageView playingIcon;

            public SongViewHolder(View itemView) {
                super(itemView);
                artView = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
                nameView = (TextView) itemView.findViewById(R.id.playlist_name);
                playingIcon = (TintImageView) itemView.findViewById(R.id.my_playing);
                coinView = (TextView) itemView.findViewById(R.id.coin);
                itemView.setOnClickListener(this);
            }

            private void play() {

                // getAdapterPosition returns -1 while the row is not bound, and the click is then
                // ignored.
                if (getAdapterPosition() > -1) {
                    final MusicInfo musicInfo = (MusicInfo) items.get(getAdapterPosition());
                    // Playback starts only when no track is current (id below 0) or a different
                    // track is current with a positive id; for the same track, or a current id of
                    // 0, the player screen just opens.
                    if (MusicPlayerService.getCurrentId() < 0
                            || (MusicPlayerService.getCurrentId() > 0
                            && musicInfo.id != MusicPlayerService.getCurrentId())) {
                        // When this check returns true, nothing plays and the player screen does
                        // not open.
                        if (RewardAdManager.getInstance(activity).checkCoinsInsufficient(musicInfo.sourceType))
                            return;
                        // The queue holds only this track: a map keyed by its id and a key array
                        // of one.
                        HashMap<Long, MusicInfo> map = new HashMap<>();
                        long[] keys = new long[]{musicInfo.id};
                        map.put(keys[0], musicInfo);
                        MusicPlayerService.playAll(map, keys);
                    }
                    // The player screen opens with a slide-in animation, whether or not a new
                    // track was started.
                    Intent intent = new Intent(activity, AudioPlayActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(
                            R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }

            @Override
            public void onClick(View view) {
                // No playback is attempted while offline; only the toast shows.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                play();
            }
        }

        /**
         * Uses the same loading layout as the full-page loading view, so it can show the same
         * text, retry and loading parts.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {
            private TextView textView;
            private LinearLayout tryLayout, loadingLayout;

            public FooterViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.anim_text);
                tryLayout = (LinearLayout) itemView.findViewById(R.id.trylayout);
                loadingLayout = (LinearLayout) itemView.findViewById(R.id.loadinglayout);
            }
        }
    }

    /**
     * A class code missing from the extras defaults to 0, which setClass shows as the default
     * class label.
     */
    private BroadcastReceiver classChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.norvino.danquclasschanged")) {
                setClass(intent.getIntExtra("curClassCode", 0),
                        intent.getStringExtra("curClassName"));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norvino.danquclasschanged");
        // Registered on the host activity in onCreate and removed in onDestroy, so class picks
        // reach the fragment for its whole life.
        activity.registerReceiver(classChangedReceiver, intentFilter);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each new view starts at class 0, so the first reload in initViews fetches all classes;
        // className keeps its old value.
        classCode = 0;
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        // Has to be assigned before initViews, which inflates the header against it and calls
        // reload.
        this.container = (FrameLayout) view.findViewById(R.id.loadframe);
        initViews();
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate on the same activity.
        activity.unregisterReceiver(classChangedReceiver);
        super.onDestroy();
    }
}
