/*
 * Shows search results for a keyword as a two-column grid that loads page by page. The first time
 * the fragment becomes visible, setUserVisibleHint builds the list and a scroll listener, then
 * showLoadingAndLoad puts a loading view in loadFrame and loadMusicList fetches page 1 on a
 * background task. Reaching the footer row starts a LoadMoreTask for the next page, which appends
 * to the same musicList the adapter holds. currentPage, totalPages and loadCount are shared by the
 * tasks, the scroll listener and the footer binding. Tapping a result marks it as playing, sends a
 * package-local broadcast and opens VideoPlayActivity.
 */
package com.norvino.fragmentnet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.VideoPlayActivity;
import com.norvino.fragment.AttachFragment;
import com.norvino.info.MusicInfo;
import com.norvino.json.GeDanGeInfo;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.RewardAdManager;
import com.norvino.util.SettingsManager;
import com.norvino.widget.GridSpaceItemDecoration;
import com.norvino.widget.SafeClickListener;
import com.norvino.widget.jump.widgets.TintImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索视频Fragment
 * 根据关键词搜索视频列表，支持分页加载
 */
public class SearchVideoFragment extends AttachFragment {
    /**
     * Host frame whose children are swapped between the loading view and containerView.
     */
    private FrameLayout loadFrame;
    private View containerView;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private MusicAdapter adapter;
    /**
     * Backing list shared with MusicAdapter; both load paths add to it on the main thread, and the
     * adapter shows one footer row after its last entry.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<>();
    /**
     * Last page requested; reset to 1 by a first load, raised before each LoadMoreTask and lowered
     * again when that page fails.
     */
    private int currentPage = 1;
    // Counts first-page loads, so a task started for an earlier search drops its result.
    private int loadCount;
    /**
     * Page count reported with the first page; while currentPage is below it the footer shows its
     * loading text and scrolling to the end fetches more.
     */
    private int totalPages = 1;
    /**
     * Refreshed on every scroll from the layout manager and compared with the footer position when
     * scrolling stops.
     */
    private int lastVisiblePosition;
    /**
     * Null when the fragment was created without arguments.
     */
    private String keyword = null;
    /**
     * Inflated by showLoadingAndLoad; the offline branch of loadMusicList edits this same view, so
     * showLoadingAndLoad must run first.
     */
    private View loadingView;
    private int totalCount = 0;

    /**
     * The framework recreates fragments through this no-argument constructor, so the keyword
     * travels in the arguments bundle instead.
     */
    public SearchVideoFragment() {
    }

    /**
     * 创建Fragment实例
     * @param key 搜索关键词
     * @return SearchVideoFragment实例
     */
    public static SearchVideoFragment newInstance(String key) {
        // The keyword is stored under "key", the same key onCreateView reads back.
        SearchVideoFragment fragment = new SearchVideoFragment();
        Bundle args = new Bundle();
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only an empty frame is inflated here; the list and loading views are added later from
        // setUserVisibleHint.
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame = (FrameLayout) view.findViewById(R.id.loadframe);
        if (getArguments() != null) {
            keyword = getArguments().getString("key");
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // containerView doubles as a built-once flag: the list is created and the first load
        // started only on the first visible call, and later visibility changes do nothing.
        if (isVisibleToUser && containerView == null) {
            containerView = LayoutInflater.from(activity).inflate(R.layout.search_unitstory_list, loadFrame, false);
            recyclerView = (RecyclerView) containerView.findViewById(R.id.unitstory_list_recyclerview);
            gridLayoutManager = new GridLayoutManager(activity, 2, RecyclerView.VERTICAL, false);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Result rows take one of the two columns and the footer spans both. This runs
                    // only once an adapter is attached, which happens together with assigning the
                    // adapter field.
                    return adapter.getItemViewType(position) == adapter.itemViewType ? 1 : gridLayoutManager.getSpanCount();
                }
            });
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new GridSpaceItemDecoration(2, AppUtils.dipToPx(activity, 15), AppUtils.dipToPx(activity, 8)));
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The last adapter position is the footer, so this fires when the footer is on
                    // screen. Example: with 10 results getItemCount is 11, the footer sits at 10,
                    // and 10 + 1 == 11.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
                        if (currentPage >= totalPages) {
                            // No page is left, so rebinding lets the footer switch from its
                            // loading text to hidden or the no-result message.
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        // Offline, currentPage is left unchanged, so the next stop at the bottom
                        // asks for the same page again.
                        if (NetworkUtils.isNetworkAvailable(activity)) {
                            currentPage++;
                            new LoadMoreTask(currentPage).execute();
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
                }
            });
            showLoadingAndLoad();
        }
    }

    private void showLoadingAndLoad() {
        // Clears whatever the frame holds, the list or an earlier loading view, so the loading
        // view is its only child.
        loadFrame.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);
        loadMusicList();
    }

    private void loadMusicList() {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            // The shared list is emptied before the first page is fetched, so a retry starts again
            // from an empty list and from page 1. LoadMoreTask appends to this same list.
            musicList.clear();
            currentPage = 1;
            // Taking a new token makes any first-page or LoadMoreTask started for an earlier load
            // drop its result in onPostExecute.
            final int load = ++loadCount;
            new BackgroundTask<Void, Void, Void>() {
                // Filled on the worker thread; the shown list takes it on the main thread.
                private final List<MusicInfo> loaded = new ArrayList<>();
                @Override
                protected Void doInBackground(Void... params) {
                    // The first load always asks for page 1; later pages come from LoadMoreTask
                    // with the same keyword.
                    String json = ResponseParser.fetchString(ApiUrls.searchUrl(1, 0, 1, keyword, 0));
                    // Each early return leaves loaded empty, so onPostExecute still attaches an
                    // adapter whose only row is the footer.
                    if (json == null) return null;
                    JsonObject root = ResponseParser.parseJson(json);
                    if (root == null) return null;
                    // The page and item totals come only from this first-page response;
                    // LoadMoreTask never updates them.
                    totalPages = ResponseParser.intField(root, "allpage");
                    totalCount = ResponseParser.intField(root, "allnum");
                    JsonArray contentArray = ResponseParser.contentArray(root);
                    if (contentArray == null) return null;
                    for (int i = 0; i < contentArray.size(); i++) {
                        GeDanGeInfo geDanGeInfo = MainApplication.getGson().fromJson(contentArray.get(i),
                                GeDanGeInfo.class);
                        MusicInfo mi = new MusicInfo();
                        // Fields are reused: path holds the title, artist the cover image URI
                        // bound in onBindViewHolder, trackNumber the play count, lyricPath the
                        // category name and sourceType the coin cost checked on click.
                        mi.id = Long.parseLong(geDanGeInfo.getSong_id());
                        mi.path = geDanGeInfo.getTitle();
                        mi.artist = geDanGeInfo.getPic();
                        mi.trackNumber = geDanGeInfo.getPlaycount();
                        mi.lyricPath = geDanGeInfo.getCatename();
                        mi.sourceType = geDanGeInfo.getCoin();
                        loaded.add(mi);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Example: a search starts load 1 and a retry starts load 2; when load 1
                    // finishes loadCount is 2, so its rows are thrown away.
                    if (load != loadCount) {
                        return;
                    }
                    musicList.addAll(loaded);
                    // A new adapter is built on each first load around the same list object, and
                    // LoadMoreTask later reaches it through the adapter field.
                    adapter = new MusicAdapter(musicList);
                    recyclerView.setAdapter(adapter);
                    // The loading view is replaced by the list only after the adapter is in place.
                    loadFrame.removeAllViews();
                    loadFrame.addView(containerView);
                }
            }.execute();
        } else {
            // The loading view is detached, turned into an offline message with a visible retry
            // area, and added back below.
            loadFrame.removeAllViews();
            ((TextView) loadingView.findViewById(R.id.anim_text)).setText("\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // The retry area checks the network again and only restarts the whole
                    // first-page load when it is back.
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showLoadingAndLoad();
                }
            });
            loadFrame.addView(loadingView);
        }
    }

    /**
     * Fetches one further page; doInBackground returns the parsed rows, or null when the response
     * or its content array is missing.
     */
    class LoadMoreTask extends BackgroundTask {
        /**
         * Captured on the main thread when the task is built, so a first-page load started while
         * this task runs makes it drop its page.
         */
        private final int load = loadCount;
        private final List<MusicInfo> loaded = new ArrayList<>();
        private int page;

        public LoadMoreTask(int page) {
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Unlike the first load this fetches already-parsed JSON and reads no page totals.
            JsonObject root = ResponseParser.fetchJson(ApiUrls.searchUrl(page, 0, 1, keyword, 0));
            if (root == null) return null;
            JsonArray contentArray = ResponseParser.contentArray(root);
            if (contentArray == null) return null;
            for (int i = 0; i < contentArray.size(); i++) {
                GeDanGeInfo geDanGeInfo = MainApplication.getGson().fromJson(contentArray.get(i),
                        GeDanGeInfo.class);
                MusicInfo mi = new MusicInfo();
                mi.id = Long.parseLong(geDanGeInfo.getSong_id());
                mi.path = geDanGeInfo.getTitle();
                mi.artist = geDanGeInfo.getPic();
                mi.trackNumber = geDanGeInfo.getPlaycount();
                mi.lyricPath = geDanGeInfo.getCatename();
                mi.sourceType = geDanGeInfo.getCoin();
                loaded.add(mi);
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (load != loadCount) {
                return;
            }
            if (o == null) {
                // A failed page lowers currentPage again, so the next stop at the bottom asks for
                // it once more. Example: page 3 fails, currentPage returns to 2, and the next
                // request is page 3 again.
                SearchVideoFragment.this.currentPage--;
            } else {
                musicList.addAll(loaded);
            }
            // Passes the same list object back and rebinds every row, which also refreshes the
            // footer's state.
            adapter.setMusicList(musicList);
        }
    }

    /**
     * Lists results as grid cells followed by one footer row whose text reflects network, paging
     * and empty-result state.
     */
    class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        class MusicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private SimpleDraweeView coverImage;
            private TextView titleView;
            private TextView coinView;
            TintImageView playingIcon;

            public MusicViewHolder(View itemView) {
                super(itemView);
                coverImage = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
                titleView = (TextView) itemView.findViewById(R.id.playlist_name);
                playingIcon = (TintImageView) itemView.findViewById(R.id.my_playing);
                coinView = (TextView) itemView.findViewById(R.id.coin);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Offline taps only show a toast and change nothing.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51", Toast.LENGTH_SHORT).show();
                    return;
                }
                // getAdapterPosition is -1 while the holder is not bound to a row, so such taps
                // are ignored.
                if (getAdapterPosition() > -1) {
                    // musicList resolves to the adapter's list, which is the fragment's list in
                    // practice.
                    MusicInfo music = musicList.get(getAdapterPosition());
                    // When the coin check returns true the tap stops here and nothing is played.
                    if (RewardAdManager.getInstance(activity).checkCoinsInsufficient(music.sourceType)) {
                        return;
                    }
                    // The id is stored before the broadcast and the activity start, so
                    // onBindViewHolder marks this row when the list is redrawn at the end.
                    AppUtils.playingVideoId = (int) music.id;
                    Intent videoChangedIntent = new Intent("com.norvino.videoidchanged");
                    // Setting the package keeps the broadcast within this app's own package.
                    videoChangedIntent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(videoChangedIntent);
                    Intent intent = new Intent(activity, VideoPlayActivity.class);
                    // The id is passed as a decimal string.
                    intent.putExtra("danquId", "" + music.id);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    notifyDataSetChanged();
                }
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private TextView messageView;
            private LinearLayout loadingLayout;
            private LinearLayout retryLayout;

            public FooterViewHolder(View itemView) {
                super(itemView);
                messageView = (TextView) itemView.findViewById(R.id.anim_text);
                loadingLayout = (LinearLayout) itemView.findViewById(R.id.loadinglayout);
                retryLayout = (LinearLayout) itemView.findViewById(R.id.trylayout);
            }
        }

        /**
         * Result rows use type 0 and the footer type 1; the span lookup compares against
         * itemViewType.
         */
        private int itemViewType = 0;
        private int loadingViewType = 1;
        private ArrayList<MusicInfo> musicList;
        private Bitmap coinBitmap;
        private SpannableString coinText;
        private ImageSpan coinSpan;

        public MusicAdapter(ArrayList<MusicInfo> musicList) {
            this.musicList = musicList;
            // The coin bitmap and span are built once per adapter, that is once per first-page
            // load, and shared by every row.
            coinBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.coin);
            coinSpan = new ImageSpan(activity, coinBitmap, ImageSpan.ALIGN_CENTER);
            // The four characters of the placeholder are covered by the image span over 0 to 4,
            // and each row appends its coin number after it.
            coinText = new SpannableString("icon");
            coinText.setSpan(coinSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void setMusicList(ArrayList<MusicInfo> musicList) {
            this.musicList = musicList;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // One extra row for the footer, so an empty result list still shows the footer alone.
            return musicList == null ? 0 : musicList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position at or past the list size, in practice exactly size, is the footer.
            if (position >= musicList.size()) {
                return loadingViewType;
            } else {
                return itemViewType;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MusicViewHolder) {
                MusicInfo currentAlbum = musicList.get(position);
                ((MusicViewHolder) holder).coverImage.setImageURI(Uri.parse(currentAlbum.artist));
                ((MusicViewHolder) holder).titleView.setText(currentAlbum.path);
                // The coin cost appears only when the settings flag is on and the cost is above
                // zero; otherwise the label is hidden.
                if (SettingsManager.getInstance(activity).isHuaweiAdRequired() && currentAlbum.sourceType > 0) {
                    ((MusicViewHolder) holder).coinView.setVisibility(View.VISIBLE);
                    ((MusicViewHolder) holder).coinView.setText(coinText);
                    ((MusicViewHolder) holder).coinView.append("" + currentAlbum.sourceType);
                } else {
                    ((MusicViewHolder) holder).coinView.setVisibility(View.GONE);
                }
                // The playing marker compares the int-truncated id with AppUtils.playingVideoId,
                // which onClick sets. Both sides use the same (int) cast, so matching holds even
                // for ids above the int range, though two such ids could collide.
                if (AppUtils.playingVideoId == (int) currentAlbum.id) {
                    ((MusicViewHolder) holder).playingIcon.setVisibility(View.VISIBLE);
                    ((MusicViewHolder) holder).playingIcon.setImageResource(R.drawable.loading1);
                } else {
                    ((MusicViewHolder) holder).playingIcon.setVisibility(View.GONE);
                }
            } else {
                // Footer states are tried in order: offline, more pages to come, results present
                // with nothing left (footer hidden), and no results at all. Example: currentPage 3
                // of 3 with 40 results hides the footer.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    ((FooterViewHolder) holder).messageView.setText("\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51");
                    ((FooterViewHolder) holder).retryLayout.setVisibility(View.VISIBLE);
                    ((FooterViewHolder) holder).retryLayout.setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            if (!NetworkUtils.isNetworkAvailable(activity)) {
                                Toast.makeText(activity, "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // A footer retry restarts from page 1, clearing the list and replacing
                            // the frame's content with the loading view.
                            showLoadingAndLoad();
                        }
                    });
                } else if (currentPage < totalPages) {
                    ((FooterViewHolder) holder).messageView.setText("\u6b63\u5728\u52aa\u529b\u52a0\u8f7d\u4e2d...");
                } else if (musicList.size() > 0) {
                    ((FooterViewHolder) holder).loadingLayout.setVisibility(View.GONE);
                    ((FooterViewHolder) holder).retryLayout.setVisibility(View.GONE);
                } else {
                    ((FooterViewHolder) holder).messageView.setText("\u62b1\u6b49\uff0c\u6ca1\u627e\u5230\u6570\u636e");
                    ((FooterViewHolder) holder).messageView.setTextColor(
                            ContextCompat.getColor(activity, R.color.bottom_text_dark));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the two types from getItemViewType occur, so anything that is not a result row
            // gets the footer layout.
            if (viewType == itemViewType) {
                return new MusicViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.unitstory_list_item, parent, false));
            } else {
                return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.loading, parent, false));
            }
        }
    }
}
