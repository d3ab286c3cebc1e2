/*
 * Shows a two-column grid of videos for one class, fetched page by page from a remote list
 * endpoint in either of two orders. A first-page load (resetAndLoad then loadVideos) clears the
 * shared items list, records totalPages, builds a new VideoAdapter and swaps the loading view for
 * the header, which holds the search button, class picker, order tabs and the grid itself.
 * Scrolling until the trailing footer row is visible starts a PageLoadTask for the next page,
 * which appends to the same list. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, reloads on a class pick and redraws rows when the playing video changes. onCreateView
 * must run before any load, because resetAndLoad and loadVideos use contentContainer.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.SearchActivity;
import com.norvino.activity.VideoPlayActivity;
import com.norvino.fragment.AllClassFragment;
import com.norvino.fragment.AttachFragment;
import com.norvino.info.MusicInfo;
import com.norvino.json.GeDanGeInfo;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.net.NetworkUtils;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.RewardAdManager;
import com.norvino.util.SettingsManager;
import com.norvino.widget.GridSpaceItemDecoration;
import com.norvino.widget.SafeClickListener;
import com.norvino.widget.jump.widgets.TintImageView;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends AttachFragment {

    /**
     * Class filter sent with every list request; 0 means no class, and applyClass then shows the
     * default class label instead of className.
     */
    private int classCode;
    private String className;
    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * The one list shared by both loader tasks and the adapter; tasks append to it only on the
     * main thread, and loadVideos clears it at the start of each first-page load.
     */
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Last page requested: 1 after a reset, raised before each further request and lowered again
     * if that request fails.
     */
    private int page = 1;
    // Counts first-page loads, so a task started for an earlier class or order drops its result.
    private int loadCount;
    /**
     * Taken from the "allpage" field of the first-page response; the scroll listener and the
     * footer compare page with it to decide whether more pages remain.
     */
    private int totalPages = 1;
    private View headerView;
    private FrameLayout contentContainer;
    private View loadingView;
    private TextView classNameView;
    /**
     * After initViews exactly one of sortByNew and sortByHot is true; requests send order 0 for
     * new and 1 for hot, e.g. sortByNew false and sortByHot true gives 1.
     */
    private boolean sortByNew;
    private boolean sortByHot;
    private TextView newTab;
    private TextView hotTab;
    private TextView searchButton;
    /**
     * Refreshed on every scroll event so the idle check can tell whether the footer row is on
     * screen.
     */
    private int lastVisiblePosition;


    /**
     * Shared entry for the order tabs and every retry button: restarts from page one with the
     * current class and order.
     */
    static void reloadData(VideoFragment fragment) {
        fragment.resetAndLoad();
    }

    /**
     * Entry point for the receiver when the class picker broadcasts a new choice.
     */
    static void onClassChanged(VideoFragment fragment,int classCode, String className) {
        fragment.applyClass(classCode, className);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norvino.videoclasschanged");
        filter.addAction("com.norvino.videoidchanged");
        activity.registerReceiver(receiver,filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Each new view starts without a class filter, so its first request uses class code 0.
        classCode = 0;
        View content = inflater.inflate(R.layout.load_framelayout,container,false);
        contentContainer = content.findViewById(R.id.loadframe);
        // initViews ends with resetAndLoad, so the first load starts from here.
        initViews();
        return content;
    }


    private void initViews(){
        // Inflated without attaching; loadVideos adds it to contentContainer only after the first
        // page arrives.
        headerView = LayoutInflater.from(activity).inflate(R.layout.data_list_topsearch, contentContainer, false);
        searchButton = headerView.findViewById(R.id.search);
        searchButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Each header action checks the network first and, when offline, only shows a
                // short toast.
                if (!NetworkUtils.isNetworkAvailable(activity)){
                    Toast.makeText(activity,
                            "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getActivity() , SearchActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });
        classNameView = headerView.findViewById(R.id.tv_class);
        headerView.findViewById(R.id.ll_class).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(activity)){
                    Toast.makeText(activity,
                            "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Opens the class picker with the current code and the action this fragment's
                // receiver listens for, so the choice comes back as a broadcast.
                AllClassFragment.newInstance(classCode, "com.norvino.videoclasschanged")
                        .show(((AppCompatActivity) activity).getSupportFragmentManager(), "allclass");
            }
        });
        // The new order is the default, so its tab starts selected.
        sortByNew = true;
        newTab = headerView.findViewById(R.id.tv_new);
        sortByHot = false;
        hotTab = headerView.findViewById(R.id.tv_hot);
        newTab.setSelected(true);
        newTab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(activity)){
                    Toast.makeText(activity,
                            "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Tapping the tab that is already active does nothing, which avoids a needless
                // reload.
                if (sortByNew) {
                    return;
                } else {
                    sortByNew = true;
                    sortByHot = false;
                    newTab.setSelected(true);
                    hotTab.setSelected(false);
                    reloadData(VideoFragment.this);
                }
            }
        });
        hotTab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(activity)){
                    Toast.makeText(activity,
                            "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (sortByHot) {
                    return;
                } else {
                    // Both flags and both tab states flip together so the request order and the
                    // highlighted tab stay in step.
                    sortByNew = false;
                    sortByHot = true;
                    newTab.setSelected(false);
                    hotTab.setSelected(true);
                    reloadData(VideoFragment.this);
                }
            }
        });
        headerView.findViewById(R.id.ll_class).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(activity)){
                    Toast.makeText(activity,
                            "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                AllClassFragment.newInstance(classCode, "com.norvino.videoclasschanged")
                        .show(((AppCompatActivity) activity).getSupportFragmentManager(), "allclass");
            }
        });

        // The grid lives inside the header layout, so showing the header shows the list.
        recyclerView = headerView.findViewById(R.id.story_list_recyclerview);

        gridLayoutManager = new GridLayoutManager(activity, 2, RecyclerView.VERTICAL,
                false);
        // Video rows take one of the two columns and the footer spans both, e.g. with 5 items
        // positions 0 to 4 get span 1 and the footer at 5 gets span 2.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The layout manager only asks for spans after loadVideos has set this adapter on
                // the grid, so adapter is assigned by then.
                int viewType = adapter.getItemViewType(position);
                return viewType == adapter.itemViewType ? 1 :
                        gridLayoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(
                new GridSpaceItemDecoration(2, AppUtils.dipToPx(activity, 15),
                        AppUtils.dipToPx(activity, 8)));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The footer sits at position items.size(), so with 20 items the count is 21 and
                // the footer is the last visible row when lastVisiblePosition is 20.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        lastVisiblePosition + 1 == adapter.getItemCount()) {
                    // On the last page nothing is fetched; the redraw rebinds the footer into its
                    // end state (hidden, or the empty message).
                    if (page >= totalPages) {
                        adapter.notifyDataSetChanged();
                    } else {
                        // When offline no request is sent; the footer shows the offline state with
                        // a retry button when it is bound.
                        if (NetworkUtils.isNetworkAvailable(activity)){
                            // The page number is advanced before the request is sent. If that
                            // request fails, it goes back and the next scroll retries the page.
                            page += 1;
                            new PageLoadTask(page).execute();
                        }

                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
            }
        });
        resetAndLoad();
    }




    /**
     * Fetches one further page and appends the results to the shared items list on the main
     * thread. Unlike the first-page load, it does not refresh totalPages or fill
     * albumId.
     */
    class PageLoadTask extends BackgroundTask {
        /**
         * Captures the load counter when the task is created, before any request, so a first-page
         * load started later makes this result stale.
         */
        private final int load = loadCount;
        /**
         * Filled on the worker thread; only onPostExecute moves it into the shown list.
         */
        private final List<Object> loaded = new ArrayList<>();

        private int pageNumber;

        public PageLoadTask(int page) {
            this.pageNumber = page;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Same endpoint as the first-page load but with this task's page number; the order
            // argument is 1 only when sortByHot is set without sortByNew.
            JsonObject result = ResponseParser.fetchJson(ApiUrls.getVideoListUrl(pageNumber, classCode, 0, null,sortByNew?0:(sortByHot ? 1 : 0)));
            // A null return marks failure, and onPostExecute steps page back for it.
            if (result == null) {
                return null;
            }
            JsonArray items = ResponseParser.contentArray(result);
            if (items == null) {
                return null;
            }

            // Each entry is mapped into MusicInfo: title into path, cover URL into artist,
            // category into lyricPath, coin cost into sourceType; the adapter reads them under
            // these field names. A song id that is not a number makes Long.parseLong throw
            // NumberFormatException.
            for (int i = 0, count = items.size(); i < count; i++) {
                GeDanGeInfo geDanGeInfo = MainApplication.getGson()
                        .fromJson(items.get(i), GeDanGeInfo.class);
                MusicInfo musicInfo = new MusicInfo();
                musicInfo.id = Long.parseLong(geDanGeInfo.getSong_id());
                musicInfo.path = geDanGeInfo.getTitle();
                musicInfo.artist = geDanGeInfo.getPic();
                musicInfo.trackNumber = geDanGeInfo.getPlaycount();
                musicInfo.lyricPath = geDanGeInfo.getCatename();
                musicInfo.sourceType = geDanGeInfo.getCoin();
                loaded.add(musicInfo);
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Drops the result if a first-page load began after this task was created.
            if (load != loadCount) {
                return;
            }
            // After a failure, e.g. page raised to 3 for this request, it returns to 2 so the next
            // idle scroll at the footer asks for page 3 again.
            if (o == null) {
                VideoFragment.this.page--;
            } else {
                items.addAll(loaded);
            }
            // Passes the same list back only to trigger a full redraw, so the footer rebinds
            // against the updated page.
            adapter.setItems(items);
        }
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing class code extra reads as 0, the no-class value.
            if (action.equals("com.norvino.videoclasschanged")) {
                int newClassCode = intent.getIntExtra(
                        "curClassCode", 0);
                String newClassName = intent.getStringExtra(
                        "curClassName");
                onClassChanged(VideoFragment.this,newClassCode, newClassName);
            }
            if (action.equals("com.norvino.videoidchanged")) {
                // A new playing id only needs a redraw, since rows compare their id with
                // playingVideoId while binding.
                adapter.notifyDataSetChanged();
            }
        }
    };

    class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Video rows use type 0; the single trailing footer row uses type 1.
         */
        private int itemViewType = 0;
        private int loadingViewType = 1;
        private ArrayList<Object> items;
        private Bitmap bitmap;
        private ImageSpan icon;
        private SpannableString sp;

        public VideoAdapter(ArrayList<Object> objects) {
            this.items = objects;
            // Built once per adapter: a span over the four-character text "icon" draws the coin
            // image in place of that text, and the cost is appended after it when binding.
            bitmap = BitmapFactory.decodeResource(
                    getResources(), R.mipmap.coin);
            icon = new ImageSpan(activity, bitmap, ImageSpan.ALIGN_CENTER);
            sp = new SpannableString("icon");
            sp.setSpan(icon, 0, "icon".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void setItems(ArrayList<Object> objects) {
            // Notifies through the fragment's adapter field rather than this instance, so the
            // redraw reaches whichever adapter that field holds.
            this.items = objects;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            // With an empty list the count is still 1, so the footer can show the empty or offline
            // state.
            return items.size() + 1/*加载更多的时候显示*/;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position at or past the list size is the footer.
            if (position >= items.size()) {
                return loadingViewType;
            }
            return itemViewType;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SongViewHolder) {
                MusicInfo songInfo = (MusicInfo) items.get(position);
                SongViewHolder songViewHolder = (SongViewHolder) holder;
                // The cover URL was stored in the artist field by the loaders.
                songViewHolder.cover.setImageURI(Uri.parse(songInfo.artist));
                songViewHolder.title.setText(songInfo.path);
                // The coin badge shows only when the settings flag is on and the cost is positive,
                // e.g. cost 3 shows the coin image followed by "3".
                if (SettingsManager.getInstance(activity).isHuaweiAdRequired() && songInfo.sourceType > 0) {
                    songViewHolder.coinView.setVisibility(View.VISIBLE);
                    songViewHolder.coinView.setText(sp);
                    songViewHolder.coinView.append("" + songInfo.sourceType);
                } else {
                    songViewHolder.coinView.setVisibility(View.GONE);
                }
                // playingVideoId holds the id of the last video opened, as an int. The comparison
                // against the long id marks that row as playing.
                if (AppUtils.playingVideoId == songInfo.id) {
                    songViewHolder.playingIcon.setVisibility(View.VISIBLE);
                    songViewHolder.playingIcon.setImageResource(R.drawable.loading1);
                } else {
                    songViewHolder.playingIcon.setVisibility(View.GONE);
                }
            } else {
                // The footer has four states: offline with retry; more pages to come with progress
                // text and no retry; last page with items, both layouts hidden; last page and no
                // items, a message with retry.
                if (!NetworkUtils.isNetworkAvailable(activity)){
                    LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                    loadingViewHolder.text.setText("\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51");
                    loadingViewHolder.tryLayout.setVisibility(View.VISIBLE);
                    loadingViewHolder.tryLayout.setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            if (!NetworkUtils.isNetworkAvailable(activity)){
                                Toast.makeText(activity,
                                        "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            reloadData(VideoFragment.this);
                        }
                    });
                }else if (page < totalPages) {
                    LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                    loadingViewHolder.tryLayout.setVisibility(View.GONE);/*非最后一页不显示失败布局*/
                    loadingViewHolder.text.setText("\u6b63\u5728\u52aa\u529b\u52a0\u8f7d\u4e2d...");
                } else {
                    // Past the last page with items, the footer takes its row but shows nothing.
                    if (items.size() > 0) {
                        LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                        loadingViewHolder.loadingLayout.setVisibility(View.GONE);
                        loadingViewHolder.tryLayout.setVisibility(View.GONE);
                    } else {
                        LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                        loadingViewHolder.text.setText("\u62b1\u6b49\uff0c\u6ca1\u627e\u5230\u6570\u636e");
                        loadingViewHolder.text.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                        loadingViewHolder.tryLayout.setVisibility(View.VISIBLE);
                        loadingViewHolder.tryLayout.setOnClickListener(new SafeClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                if (!NetworkUtils.isNetworkAvailable(activity)){
                                    Toast.makeText(activity,
                                            "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                reloadData(VideoFragment.this);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                          int viewType) {
            // Maps the two view types to the video card and footer layouts.
            if (viewType == itemViewType) {
                return new SongViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.unitstory_list_item, parent, false));
            } else if (viewType == loadingViewType) {
                return new LoadingViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.loading, parent, false));
            }
            return null;
        }

        class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private SimpleDraweeView cover;
            private TextView title;
            private TintImageView playingIcon;
            private TextView coinView;

            public SongViewHolder(View itemView) {
                super(itemView);
                cover = (SimpleDraweeView) itemView.findViewById(
                        R.id.playlist_art);
                title = (TextView) itemView.findViewById(R.id.playlist_name);
                playingIcon = itemView.findViewById(R.id.my_playing);
                coinView = itemView.findViewById(R.id.coin);
                itemView.setOnClickListener(this);
            }

            /**
             * Gates play on the network, a bound position and the coin check, then records the
             * playing id, tells every list to redraw, and opens the player with the id as a string
             * extra.
             */
            private void playSong() {
                if (!NetworkUtils.isNetworkAvailable(activity)){
                    Toast.makeText(activity,
                            "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // getAdapterPosition gives -1 while the holder has no current position, such as
                // during removal, so nothing is read from items then.
                if (getAdapterPosition() > -1) {
                    MusicInfo info = (MusicInfo) items.get(getAdapterPosition());
                    // When this returns true the click stops here and no player is opened.
                    if (RewardAdManager.getInstance(activity).checkCoinsInsufficient(
                            info.sourceType)) {
                        return;
                    }
                    // The id is narrowed to an int to match playingVideoId. Ids above the int range
                    // would wrap.
                    AppUtils.playingVideoId = (int) info.id;
                    Intent intent = new Intent("com.norvino.videoidchanged");
                    // Limiting the broadcast to this app's package still reaches this fragment's
                    // receiver, which redraws the playing marks.
                    intent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(intent);
                    Intent playIntent = new Intent(activity , VideoPlayActivity.class);
                    playIntent.putExtra("danquId",(""+info.id));
                    activity.startActivity(playIntent);
                    activity.overridePendingTransition(
                            R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }

            @Override
            public void onClick(View v) {
                // playSong repeats this network check, so offline taps show the toast once and
                // return here.
                if (!NetworkUtils.isNetworkAvailable(activity)){
                    Toast.makeText(activity,
                            "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                playSong();
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {

            /**
             * Footer views: the message text, the retry layout, and the progress layout that is
             * hidden past the last page.
             */
            private TextView text;
            private LinearLayout tryLayout;
            private LinearLayout loadingLayout;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.anim_text);
                tryLayout = itemView.findViewById(R.id.trylayout);
                loadingLayout = itemView.findViewById(R.id.loadinglayout);
            }
        }

    }

    /**
     * Code 0 shows the default class label from resources; any other code shows the given name.
     * Either way the list restarts from page one.
     */
    private void applyClass(int classCode, String className) {
        this.classCode = classCode;
        this.className = className;
        if (classCode == 0) {
            classNameView.setText(activity.getString(R.string.dramaclass));
        } else {
            classNameView.setText(className);
        }
        resetAndLoad();
    }

    /**
     * Each reset inflates a new loading view and shows it in place of the header until loadVideos
     * finishes; loadVideos also reuses it for the offline message.
     */
    private void resetAndLoad() {
        page = 1;
        contentContainer.removeAllViews();
        loadingView = LayoutInflater.from(activity)
                .inflate(R.layout.loading, contentContainer, false);
        contentContainer.addView(loadingView);
        loadVideos();
    }

    private void loadVideos() {
        // Offline, no task starts and items is left as it was; the loading view is turned into a
        // retry screen instead.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            items.clear();
            // Marks this as the newest first-page load; older first-page tasks and any
            // PageLoadTask created before now drop their results.
            final int load = ++loadCount;
            new BackgroundTask<Void, Void, Void>() {
                // Filled on the worker thread; the shown list takes it on the main thread.
                private final List<Object> loaded = new ArrayList<>();
                @Override
                protected Void doInBackground(Void... voids) {
                    // Fetches the raw body and parses it in a second step, whereas PageLoadTask
                    // asks for parsed JSON directly.
                    String content = ResponseParser.fetchString(
                            ApiUrls.getVideoListUrl(1, classCode, 0, null,sortByNew?0:(sortByHot ? 1 : 0)));
                    if (content == null) {
                        return null;
                    }
                    JsonObject result = ResponseParser.parseJson(content);
                    if (result == null) {
                        return null;
                    }
                    // totalPages is set before the content array is checked, so a response without
                    // content still updates it.
                    totalPages = ResponseParser.intField(result, "allpage");
                    JsonArray items = ResponseParser.contentArray(result);
                    if (items == null) {
                        return null;
                    }
                    for (int i = 0, count = items.size(); i < count; i++) {
                        GeDanGeInfo geDanGeInfo = MainApplication.getGson()
                                .fromJson(items.get(i), GeDanGeInfo.class);
                        MusicInfo musicInfo = new MusicInfo();
                        musicInfo.id = Long.parseLong(geDanGeInfo.getSong_id());
                        musicInfo.path = geDanGeInfo.getTitle();
                        // albumId is filled only for first-page items; later pages leave it unset.
                        musicInfo.albumId = geDanGeInfo.getLrc();
                        musicInfo.artist = geDanGeInfo.getPic();
                        musicInfo.trackNumber = geDanGeInfo.getPlaycount();
                        musicInfo.lyricPath = geDanGeInfo.getCatename();
                        musicInfo.sourceType = geDanGeInfo.getCoin();
                        loaded.add(musicInfo);
                    }
                    // Returns null on every path; success shows only in loaded, so a failed fetch
                    // ends with an empty list and the footer's empty state with retry.
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (load != loadCount) {
                        return;
                    }
                    items.addAll(loaded);
                    // VideoAdapter's constructor calls getResources, which needs the fragment to
                    // be attached; if it is detached, the header is still swapped in below.
                    if (VideoFragment.this.isAdded()) {
                        // A fresh adapter for every first-page load; setItems then triggers the
                        // first bind.
                        adapter = new VideoAdapter(items);
                        recyclerView.setAdapter(adapter);
                        adapter.setItems(items);
                    }
                    // Replaces the loading view with the header, which holds the grid.
                    contentContainer.removeAllViews();
                    contentContainer.addView(headerView);
                }
            }.execute();
        } else {
            contentContainer.removeAllViews();
            ((TextView) loadingView.findViewById(R.id.anim_text)).setText("\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override public void onSafeClick(View v) {
                    if (!NetworkUtils.isNetworkAvailable(activity)){
                        Toast.makeText(activity,
                                "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u80fd\u5426\u4e0a\u7f51",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    reloadData(VideoFragment.this);
                }
            });
            contentContainer.addView(loadingView);
        }
    }




    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, before the base class tears down.
        activity.unregisterReceiver(receiver);
        super.onDestroy();
    }


}
