/*
 * Shows a four-column grid of artists fetched page by page from the server, under a bar with a
 * search button, two sort tabs and a class picker. restartLoad resets to page 1 and shows a
 * loading view, then loadArtists fetches the first page in a background task and swaps in the top
 * bar with a fresh adapter. Scrolling to the footer row starts MoreArtistsTask for the next page.
 * The class picker dialog announces a new class through a broadcast that setClass turns into a new
 * first-page load. Both tasks and the adapter share the artists list and the page, totalPages and
 * loadCount fields, and a task's result is dropped once a newer first-page load has begun.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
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
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.OneArtistsActivity;
import com.norvino.activity.SearchActivity;
import com.norvino.fragment.AllClassFragment;
import com.norvino.fragment.AttachFragment;
import com.norvino.json.Artists;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.net.NetworkUtils;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.widget.GridSpaceItemDecoration;
import com.norvino.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

public class ArtistsFragment extends AttachFragment {
    private FrameLayout container;
    /**
     * Shared by reference with the adapter's data, so appending here and notifying shows new rows;
     * typed Object, but only Artists items are added.
     */
    private ArrayList<Object> artists = new ArrayList<>();
    private TextView searchView;
    private TextView newTab;
    /**
     * The tab handlers keep newSelected and hotSelected opposite; requests send sort 1 only when
     * hot is selected and new is not, and 0 otherwise.
     */
    private boolean newSelected;
    private TextView hotTab;
    private TextView classNameText;
    private RecyclerView recyclerView;
    private ArtistsAdapter adapter;
    /**
     * Updated on every scroll from the layout manager; the idle handler compares it with the item
     * count to tell whether the footer row is on screen.
     */
    private int lastVisiblePos;
    /**
     * Last page requested; set to 1 by each restartLoad and raised by one for each more-load.
     */
    private int page = 1;
    // Counts first-page loads, so a task started for an earlier class or tab drops its result.
    private int loadCount;
    private boolean loadingMore;
    /**
     * Set only from the first page's allpage field, so it keeps its earlier value when that
     * request fails.
     */
    private int totalPages = 1;
    private View topView;
    private View loadingView;
    /**
     * Class filter sent with every request; 0 is the default set on each view creation and shows
     * the generic class label.
     */
    private int classCode;
    private String className;
    private GridLayoutManager layoutManager;
    private boolean hotSelected;
    /**
     * Takes the class that the picker dialog broadcasts under this action and reloads from page 1;
     * a missing code extra falls back to 0.
     */
    private BroadcastReceiver classChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.norvino.artistclasschanged")) {
                setClass(intent.getIntExtra("curClassCode", 0), intent.getStringExtra("curClassName"));
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norvino.artistclasschanged");
        // Registered here and unregistered in onDestroy, so the pair spans the fragment's whole
        // life rather than its view's.
        activity.registerReceiver(classChangedReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        activity.unregisterReceiver(classChangedReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every new view starts from the default class, because initViews ends by loading page 1
        // with this code.
        classCode = 0;
        View v = inflater.inflate(R.layout.load_framelayout, container, false);
        this.container = (FrameLayout) v.findViewById(R.id.loadframe);
        initViews();
        return v;
    }

    private void initViews() {
        // The top bar also holds the list; it stays out of the container until the first page
        // arrives, and the loading view stands in meanwhile.
        topView = LayoutInflater.from(activity).inflate(R.layout.data_list_topsearch, container, false);
        searchView = (TextView) topView.findViewById(R.id.search);
        searchView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity,
                        "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
                        .show();
                    return;
                }
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });
        newSelected = true;
        newTab = (TextView) topView.findViewById(R.id.tv_new);
        hotSelected = false;
        hotTab = (TextView) topView.findViewById(R.id.tv_hot);
        newTab.setSelected(true);
        newTab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity,
                        "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
                        .show();
                    return;
                }
                // Only a switch of tabs reloads; tapping the tab that is already selected does
                // nothing.
                if (!newSelected) {
                    newSelected = true;
                    hotSelected = false;
                    newTab.setSelected(true);
                    hotTab.setSelected(false);
                    restartLoad();
                }

            }
        });

        hotTab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity,
                        "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
                        .show();
                    return;
                }
                if (!hotSelected) {
                    newSelected = false;
                    hotSelected = true;
                    newTab.setSelected(false);
                    hotTab.setSelected(true);
                    restartLoad();
                }

            }
        });

        classNameText = (TextView) topView.findViewById(R.id.tv_class);
        topView.findViewById(R.id.ll_class).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity,
                        "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
                        .show();
                    return;
                }
                // The dialog gets the current code and the broadcast action to answer with, which
                // is the action classChangedReceiver listens for.
                AllClassFragment.newInstance(classCode, "com.norvino.artistclasschanged")
                    .show(((AppCompatActivity) activity).getSupportFragmentManager(), "allclass");
            }
        });

        recyclerView = (RecyclerView) topView.findViewById(R.id.story_list_recyclerview);
        layoutManager = new GridLayoutManager(activity, 4, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Artist cells take one of the four columns; the footer row spans all four, so it
                // sits alone on the last line.
                return adapter.getItemViewType(position) == adapter.itemType ? 1 : layoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSpaceItemDecoration(4, AppUtils.dipToPx(activity, 15), AppUtils.dipToPx(activity, 8)));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //滑动停止且已到底部时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // lastVisiblePos plus one equals the item count only when the footer, the last
                    // position, is visible. With 20 artists the count is 21 and the footer is
                    // position 20.
                    if (lastVisiblePos + 1 == adapter.getItemCount()) {
                        if (page >= totalPages) {//到数据结尾
                            // No more pages: rebind so the footer moves from the loading text to
                            // its end state.
                            adapter.notifyDataSetChanged();
                        } else {//加载更多
                            if (!loadingMore && NetworkUtils.isNetworkAvailable(activity)) {
                                // page is advanced before the task runs; if the network is down
                                // or the request fails, page goes back, so the next idle scroll
                                // at the bottom tries the same page again. One page loads at a time.
                                loadingMore = true;
                                page++;
                                new MoreArtistsTask(page).execute();
                            }
                        }

                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                lastVisiblePos = layoutManager.findLastVisibleItemPosition();
            }
        });

        // First load for the fresh view; the adapter the span lookup and scroll handler use is
        // created only when page 1 arrives.
        restartLoad();
    }

    private void loadArtists() {
        // Without network the loading view turns into a message with a retry area; no task starts
        // and the list keeps its current content.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            container.removeAllViews();
            ((TextView) loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查手机能否上网");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        Toast.makeText(activity,
                            "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
                            .show();
                        return;
                    }
                    restartLoad();
                }
            });

            container.addView(loadingView);
            return;
        }
        // Cleared before the task starts, and loadCount is raised so any task still running for an
        // earlier class, tab or page drops its result.
        artists.clear();
        final int load = ++loadCount;
        new BackgroundTask<Void, Void, Void>() {
            // Filled on the worker thread; the shown list takes it on the main thread.
            private final List<Artists> loaded = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // Always page 1. A null string, an unparsable body or a missing content array ends
                // the task with nothing loaded, and the top bar is still shown, over an empty
                // list.
                String json = ResponseParser.fetchString(ApiUrls.buildArtistsUrl(1, classCode, null, newSelected || !hotSelected ? 0 : 1));
                if (json == null) {
                    return null;
                }
                JsonObject jsonObject = ResponseParser.parseJson(json);
                if (jsonObject == null) {
                    return null;
                }
                // Written on the worker thread and read later on the main thread by the scroll
                // handler and the footer binding.
                totalPages = ResponseParser.intField(jsonObject, "allpage");
                JsonArray jsonArray = ResponseParser.contentArray(jsonObject);
                if (jsonArray == null) {
                    return null;
                }
                int size = jsonArray.size();
                for (int i = 0; i < size; i++) {
                    Artists item = MainApplication.getGson().fromJson(jsonArray.get(i), Artists.class);
                    loaded.add(item);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A newer restartLoad has begun, and its own task will fill the list.
                if (load != loadCount) {
                    return;
                }
                artists.addAll(loaded);
                // A new adapter for each first load, built only while the fragment is attached,
                // since its constructor reads resources through activity.
                if (ArtistsFragment.this.isAdded()) {
                    adapter = new ArtistsAdapter(artists);
                    recyclerView.setAdapter(adapter);
                    adapter.updateData(artists);
                }
                // Replaces the loading view with the top bar whether or not the fragment is
                // attached.
                container.removeAllViews();
                container.addView(topView);
            }
        }.execute();
    }

    private void restartLoad() {
        // Resetting page before the fetch makes the footer and the scroll handler compare against
        // page 1 of the new query.
        page = 1;
        container.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, container, false);
        container.addView(loadingView);
        loadArtists();
    }

    private void setClass(int code, String name) {
        classCode = code;
        className = name;
        // Code 0 shows the default label from resources instead of the given name.
        if (classCode == 0) {
            classNameText.setText(activity.getString(R.string.dramaclass));
        } else {
            classNameText.setText(name);
        }
        restartLoad();
    }

    /**
     * Binds artist cells for the first data.size() positions, plus one footer row after them that
     * shows a loading, end or retry state.
     */
    class ArtistsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ImageSpan iconSpan;
        private SpannableString spanText;
        private Bitmap iconBitmap;
        private int itemType = 0;
        private int loadingType = 1;
        private ArrayList<Object> data;

        public ArtistsAdapter(ArrayList<Object> data) {
            this.data = data;
            // The bitmap becomes an image span laid over all four characters of the text and
            // aligned to the baseline.
            iconBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.one_series_count);
            iconSpan = new ImageSpan(activity, iconBitmap, DynamicDrawableSpan.ALIGN_BASELINE);
            spanText = new SpannableString("icon");
            spanText.setSpan(iconSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void updateData(ArrayList<Object> data) {

            this.data = data;

            // Notifies through the fragment's current adapter field, which after loadArtists is
            // this same instance.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            if (data == null) {
                return 0;
            } else {
                // One extra position for the footer, so an empty list still has one row.
                return data.size() + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the data map to the footer type; with data empty, position 0 is the
            // footer.
            if (position >= data.size()) {
                return loadingType; //上拉加载更多
            }
            return itemType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ArtistViewHolder) {
                // Captured as final, so the click handler sends this item's fields even if the
                // holder is rebound later.
                final Artists artists = (Artists) data.get(position);
                ArtistViewHolder viewHolder = (ArtistViewHolder) holder;
                viewHolder.picView.setImageURI(Uri.parse(artists.pic));
                viewHolder.nameView.setText(artists.name);
                viewHolder.cateView.setText(artists.catename);
                viewHolder.itemView.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(activity,
                                "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
                                .show();
                            return;
                        }
                        Intent intent = new Intent(activity, OneArtistsActivity.class);
                        intent.putExtra("id", artists.id);
                        intent.putExtra("pic", artists.pic);
                        intent.putExtra("name", artists.name);
                        intent.putExtra("catename", artists.catename);
                        // A blank description is replaced with a fixed placeholder text before it
                        // is passed on.
                        intent.putExtra("descdetail", AppUtils.isBlank(artists.descdetail) ? "大师简介(暂无)" : artists.descdetail);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    }
                });
            } else {
                // Footer states are checked in order. No network shows a retry that restarts from
                // page 1, and pages left show the loading text. Otherwise the footer hides its
                // content when items exist, or offers a retry when none came back.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    final LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;

                    loadingViewHolder.textView.setText("无网络，请检查手机能否上网");
                    loadingViewHolder.tryLayout.setVisibility(View.VISIBLE);
                    loadingViewHolder.tryLayout.setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            if (!NetworkUtils.isNetworkAvailable(activity)) {
                                Toast.makeText(activity,
                                    "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
                                    .show();
                                return;
                            }
                            restartLoad();
                        }
                    });
                    return;
                }
                if (page < totalPages) {
                    ((LoadingViewHolder) holder).textView.setText("正在努力加载中...");
                } else {
                    // Example: with totalPages 2, page 2 reached and 40 items, both layouts are
                    // hidden and the footer is left blank.
                    if (data.size() > 0) {
                        ((LoadingViewHolder) holder).loadingLayout.setVisibility(View.GONE);
                        ((LoadingViewHolder) holder).tryLayout.setVisibility(View.GONE);
                    } else {
                        final LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                        loadingViewHolder.textView.setText("抱歉，没找到数据");
                        loadingViewHolder.textView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                        loadingViewHolder.tryLayout.setVisibility(View.VISIBLE);
                        loadingViewHolder.tryLayout.setOnClickListener(new SafeClickListener() {
                            @Override
                            public void onSafeClick(View view) {
                                if (!NetworkUtils.isNetworkAvailable(activity)) {
                                    Toast.makeText(activity,
                                        "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
                                        .show();
                                    return;
                                }
                                restartLoad();
                            }
                        });

                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == itemType) {
                return new ArtistViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.artists_list_item, parent, false));
            } else if (viewType == loadingType) {
                return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false));
            }
            // Only the two types that getItemViewType returns reach this method.
            return null;
        }

        class ArtistViewHolder extends RecyclerView.ViewHolder {

            private SimpleDraweeView picView;
            private TextView nameView;
            private TextView cateView;

            public ArtistViewHolder(View itemView) {
                super(itemView);
                picView = (SimpleDraweeView) itemView.findViewById(R.id.pic);
                nameView = (TextView) itemView.findViewById(R.id.name);
                cateView = (TextView) itemView.findViewById(R.id.catename);
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            private TextView textView;
            private LinearLayout tryLayout;
            private LinearLayout loadingLayout;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.anim_text);
                tryLayout = (LinearLayout) itemView.findViewById(R.id.trylayout);
                loadingLayout = (LinearLayout) itemView.findViewById(R.id.loadinglayout);
            }
        }
    }


    /**
     * Fetches a single later page, which the shared artists list takes on the main thread unless
     * a newer first-page load began. It does not update totalPages.
     */
    class MoreArtistsTask extends BackgroundTask {

        private int page;
        /**
         * Snapshot of loadCount taken when the task is built, compared on completion to detect a
         * newer first load.
         */
        private final int load = loadCount;
        private final List<Artists> loaded = new ArrayList<>();

        public MoreArtistsTask(int page) {
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Reads classCode and the tab flags when it runs, not when it was created.
            JsonObject jsonObject = ResponseParser.fetchJson(ApiUrls.buildArtistsUrl(page, classCode, null, newSelected || !hotSelected ? 0 : 1));
            if (jsonObject == null) {
                return null;
            }
            JsonArray jsonArray = ResponseParser.contentArray(jsonObject);
            if (jsonArray == null) {
                return null;
            }
            int size = jsonArray.size();
            for (int i = 0; i < size; i++) {
                Artists item = MainApplication.getGson().fromJson(jsonArray.get(i), Artists.class);
                loaded.add(item);
            }
            // Returns the list even when it is empty; only null marks a failure for onPostExecute.
            return loaded;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Cleared before the stale check, so a dropped result still lets the next scroll load
            // more.
            loadingMore = false;
            if (load != loadCount) {
                return;
            }
            if (o == null) {
                // Example: a failed page 3 leaves page at 2, and the footer keeps its loading text
                // while 2 is below totalPages.
                ArtistsFragment.this.page--;
            } else {
                artists.addAll(loaded);
            }
            // Rebinds every row, including the footer, whose state depends on the current page.
            adapter.updateData(artists);
        }
    }
}
