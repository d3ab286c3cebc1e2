/*
 * Shows artist search results for one keyword in a four-column grid, with a footer cell at the end
 * that reports the load state. The grid is built the first time the page becomes visible.
 * showLoading then puts a loading view in the frame and calls loadFirstPage, which clears the
 * shared list, fetches page 1 off the main thread, records the page total, installs a new adapter
 * and swaps the grid in. When scrolling stops on the footer, LoadMoreTask fetches the next page
 * and appends it to the same list. Each first-page load bumps loadCount, and every task compares
 * it on completion, so a result from an earlier load is dropped.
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
import android.text.style.DynamicDrawableSpan;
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.OneArtistsActivity;
import com.norvino.fragment.AttachFragment;
import com.norvino.handler.ContextHandler;
import com.norvino.json.Artists;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.widget.GridSpaceItemDecoration;
import com.norvino.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

public class SearchArtistsFragment extends AttachFragment {
    private RecyclerView recyclerView;
    private View contentView;
    private GridLayoutManager layoutManager;
    /**
     * Updated on every scroll event and read only when scrolling comes to rest, to tell whether
     * the footer is in view.
     */
    private int lastVisiblePosition;
    private ArtistsAdapter adapter;
    /**
     * This one list is also the adapter's data, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<Artists> artists = new ArrayList<>();
    /**
     * The last page requested; it is raised before a load-more starts and lowered again if that
     * load returns nothing.
     */
    private int currentPage = 1;
    // Counts first-page loads, so a task started for an earlier search drops its result.
    private int loadCount;
    /**
     * Starts at 1 so that no load-more runs until the first page has reported the real total.
     */
    private int totalPages = 1;
    private int totalNum = 0;
    /**
     * Read back from the "key" argument; it stays null when the fragment has no arguments.
     */
    private String keyword = null;
    private Handler handler;

    /**
     * Holds either the loading view or contentView, and the two are swapped by clearing it and
     * adding the other.
     */
    private FrameLayout loadFrame;
    private View loadingView;

    /**
     * The keyword is stored under "key", the same name onCreateView reads it back from.
     */
    public static SearchArtistsFragment newInstance(String keyword) {
        SearchArtistsFragment fragment = new SearchArtistsFragment();
        Bundle args = new Bundle();
        args.putString("key", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        handler = ContextHandler.getInstance(activity);
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame = view.findViewById(R.id.loadframe);

        if (getArguments() != null) {
            keyword = getArguments().getString("key");
        }
        // A view built again for a kept fragment takes back the list built before.
        if (contentView != null && contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
            loadFrame.addView(contentView);
        }
        // A page shown before its view existed is built now.
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The grid is built only once. While loadFrame is still null, onCreateView has not run
            // yet, and the build waits until onCreateView calls this method again.
            if (contentView == null && loadFrame != null) {
                contentView = LayoutInflater.from(activity).inflate(R.layout.search_seriesstory_list, loadFrame, false);
                recyclerView = contentView.findViewById(R.id.seriesstory_list_recyclerview);
                // Four columns, the same count the item decoration below is given.
                layoutManager = new GridLayoutManager(activity, 4, GridLayoutManager.VERTICAL, false);
                // With 4 spans, each artist cell takes 1 span and the footer takes all 4.
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // the footer item takes the whole row
                        return (adapter.getItemViewType(position) == adapter.itemViewType ?
                                1 :
                                layoutManager.getSpanCount());
                    }
                });
                recyclerView.setLayoutManager(layoutManager);
                // Adding or changing items never resizes the RecyclerView itself, so it can skip a
                // full relayout on updates.
                recyclerView.setHasFixedSize(true);
                recyclerView.addItemDecoration(new GridSpaceItemDecoration(4, AppUtils.dipToPx(activity, 15), AppUtils.dipToPx(activity, 8)));
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    }

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // The footer is the last item, so with 20 artists there are 21 items, and
                        // the check passes when position 20 is visible as scrolling stops.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
                            // With no page left to fetch, the rebind only refreshes the footer so
                            // that it shows the end state instead of the loading text.
                            if (currentPage >= totalPages) {
                                adapter.notifyDataSetChanged();
                                return;
                            }
                            // Without a network nothing is requested and currentPage stays the
                            // same, so a later scroll can try again.
                            if (NetworkUtils.isNetworkAvailable(activity)) {
                                currentPage++;
                                new LoadMoreTask(currentPage).execute();
                            }
                        }
                    }
                });
                showLoading();
            }
        }
    }

    /**
     * Binds each artist to a cell, plus one extra footer cell whose content depends on the
     * network, the paging position and whether any results exist.
     */
    class ArtistsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Artists> artists;
        private int itemViewType = 0;
        private int loadingViewType = 1;
        private Bitmap iconBitmap;
        private ImageSpan iconSpan;
        private SpannableString iconText;

        public ArtistsAdapter(ArrayList<Artists> artists) {
            this.artists = artists;
            // The image span covers offsets 0 to 4, which is the whole four-character placeholder
            // text, so the text renders only as the bitmap.
            iconBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.one_series_count);
            iconSpan = new ImageSpan(activity, iconBitmap, DynamicDrawableSpan.ALIGN_BASELINE);
            iconText = new SpannableString("icon");
            iconText.setSpan(iconSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void updateData(ArrayList<Artists> artists) {
            this.artists = artists;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (artists == null) {
                return 0;
            }
            // The extra item is the footer: 10 artists give 11 items, and position 10 is the
            // footer.
            return artists.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position below the list size is an artist, and the single position past it is
            // the footer.
            if (position < artists.size()) {
                return itemViewType;
            } else {
                return loadingViewType;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ArtistViewHolder) {
                // This local shadows the adapter's list field. The click listener below captures
                // it, so each cell opens the artist it was bound to.
                Artists artists = this.artists.get(position);
                ArtistViewHolder artistsViewHolder = (ArtistViewHolder) holder;
                artistsViewHolder.getPicView().setImageURI(Uri.parse(artists.pic));
                artistsViewHolder.getNameView().setText(artists.name);
                artistsViewHolder.getCateNameView().setText(artists.catename);

                artistsViewHolder.itemView.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(activity, OneArtistsActivity.class);
                        intent.putExtra("id", artists.id);
                        intent.putExtra("pic", artists.pic);
                        intent.putExtra("name", artists.name);
                        intent.putExtra("catename", artists.catename);
                        // A blank description is replaced with a fixed placeholder text before it
                        // is handed to the detail screen.
                        intent.putExtra("descdetail", AppUtils.isBlank(artists.descdetail) ? "大师简介(暂无)" : artists.descdetail);
                        activity.startActivity(intent);
                        // This animation pair replaces the default transition for the new screen.
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    }
                });
            } else if (!NetworkUtils.isNetworkAvailable(activity)) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.getAnimTextView().setText("无网络，请检查手机能否上网");
                loadingViewHolder.getTryLayout().setVisibility(View.VISIBLE);
                loadingViewHolder.getTryLayout().setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A retry restarts from page 1, and showLoading covers the grid with a
                        // loading view until the first page arrives.
                        showLoading();
                    }
                });
            } else if (currentPage < totalPages) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.getAnimTextView().setText("正在努力加载中...");
            } else if (artists.size() > 0) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.getLoadingLayout().setVisibility(View.GONE);
                loadingViewHolder.getTryLayout().setVisibility(View.GONE);
            } else {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.getAnimTextView().setText("抱歉，没找到数据");
                loadingViewHolder.getAnimTextView().setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Only the two types returned by getItemViewType are handled here.
            if (viewType == itemViewType) {
                return new ArtistViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.artists_list_item, parent, false));
            } else if (viewType == loadingViewType) {
                return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false));
            }
            return null;
        }

        class ArtistViewHolder extends RecyclerView.ViewHolder {
            private SimpleDraweeView picView;
            private TextView nameView;
            private TextView cateNameView;

            public ArtistViewHolder(View itemView) {
                super(itemView);
                picView = itemView.findViewById(R.id.pic);
                nameView = itemView.findViewById(R.id.name);
                cateNameView = itemView.findViewById(R.id.catename);
            }

            public SimpleDraweeView getPicView() {
                return picView;
            }

            public TextView getNameView() {
                return nameView;
            }

            public TextView getCateNameView() {
                return cateNameView;
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout loadingLayout;
            private TextView animTextView;
            private LinearLayout tryLayout;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                animTextView = (TextView) itemView.findViewById(R.id.anim_text);
                loadingLayout = (LinearLayout) itemView.findViewById(R.id.loadinglayout);
                tryLayout = (LinearLayout) itemView.findViewById(R.id.trylayout);
            }

            public LinearLayout getLoadingLayout() {
                return loadingLayout;
            }

            public TextView getAnimTextView() {
                return animTextView;
            }

            public LinearLayout getTryLayout() {
                return tryLayout;
            }
        }
    }

    /**
     * A fresh loading view is inflated on each call, and loadFirstPage uses that same view for its
     * no-network message.
     */
    private void showLoading() {
        loadFrame.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);
        loadFirstPage();
    }

    /**
     * Fetches one later page on a worker thread and appends it to the shared list on the main
     * thread, unless a newer first-page load has started in the meantime.
     */
    class LoadMoreTask extends BackgroundTask {
        /**
         * Captured when the task is built on the main thread, so it marks the first-page load this
         * request belongs to.
         */
        private final int load = loadCount;
        private final List<Artists> loaded = new ArrayList<>();
        private int page;

        public LoadMoreTask(int page) {
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // A fetch or parse failure returns null, which onPostExecute treats as a failed page.
            JsonObject jsonObject = ResponseParser.fetchJson(ApiUrls.buildArtistsUrl(page, 0, keyword, 0));
            if (jsonObject == null) {
                return null;
            }
            JsonArray jsonArray = ResponseParser.contentArray(jsonObject);
            if (jsonArray == null) {
                return null;
            }
            int size = jsonArray.size();
            for (int i = 0; i < size; i++) {
                JsonElement jsonElement = jsonArray.get(i);
                Artists artists = MainApplication.getGson().fromJson(jsonElement, Artists.class);
                // onPostExecute appends these to the fragment's list, not to a copy, so the
                // adapter sees the new items once notified.
                loaded.add(artists);
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // A first-page load started after this task was built has already reset the list and
            // the paging, so this page is discarded.
            if (load != loadCount) {
                return;
            }
            if (o == null) {
                // Rolls the page number back so the next scroll to the end asks for the same page
                // again. For example, if page 3 fails, currentPage goes back to 2, and the next
                // idle scroll requests page 3 once more.
                SearchArtistsFragment.this.currentPage--;
            } else {
                artists.addAll(loaded);
            }
            // Passing the same list still triggers a full rebind, which also refreshes the footer
            // for the new paging position.
            adapter.updateData(artists);
        }
    }

    /**
     * Called only from showLoading, so loadingView has already been inflated and added when the
     * no-network branch uses it.
     */
    private void loadFirstPage() {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            // The shared list is emptied before the request, and paging starts again from page 1,
            // because the task's rows are appended to it, and the adapter reads this same list.
            artists.clear();
            currentPage = 1;
            // The counter is bumped before the task starts, so any task still running from an
            // earlier load sees a different value when it finishes.
            final int load = ++loadCount;
            new BackgroundTask<Void, Void, Void>() {
                // Filled on the worker thread; the shown list takes it on the main thread.
                private final List<Artists> loaded = new ArrayList<>();
                @Override
                protected Void doInBackground(Void... voids) {
                    String url = ApiUrls.buildArtistsUrl(1, 0, keyword, 0);
                    String jsonText = ResponseParser.fetchString(url);
                    if (jsonText == null) {
                        return null;
                    }
                    JsonObject jsonObject = ResponseParser.parseJson(jsonText);
                    if (jsonObject == null) {
                        return null;
                    }
                    // Both totals are written on the worker thread before onPostExecute runs, and
                    // the main thread reads them for the paging decisions that follow.
                    totalPages = ResponseParser.intField(jsonObject, "allpage");
                    totalNum = ResponseParser.intField(jsonObject, "allnum");
                    JsonArray jsonArray = ResponseParser.contentArray(jsonObject);
                    if (jsonArray == null) {
                        return null;
                    }
                    int size = jsonArray.size();
                    for (int i = 0; i < size; i++) {
                        JsonElement jsonElement = jsonArray.get(i);
                        Artists artists = MainApplication.getGson().fromJson(jsonElement, Artists.class);
                        loaded.add(artists);
                    }
                    // This always returns null. A failure shows up only as an empty `loaded` list,
                    // because each early return skips the parsing loop.
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (load != loadCount) {
                        return;
                    }
                    // A new adapter replaces any earlier one. After a failed fetch the list is
                    // empty, so only the footer shows, and with totalPages still 1 it shows the
                    // not-found text.
                    artists.addAll(loaded);
                    adapter = new ArtistsAdapter(artists);
                    recyclerView.setAdapter(adapter);
                    loadFrame.removeAllViews();
                    loadFrame.addView(contentView);
                }
            }.execute();
        } else {
            // Without a network, no request is made and the list is left as it was. The loading
            // view is reused to show the no-network message and a retry control.
            loadFrame.removeAllViews();
            ((TextView) (loadingView.findViewById(R.id.anim_text))).setText("无网络，请检查手机能否上网");
            (loadingView.findViewById(R.id.trylayout)).setVisibility(View.VISIBLE);
            (loadingView.findViewById(R.id.trylayout)).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A retry rebuilds the loading view and tries the first page again.
                    showLoading();
                }
            });
            // The view is added back after its text and retry control are set, so the frame holds
            // only this message.
            loadFrame.addView(loadingView);
        }
    }
}
