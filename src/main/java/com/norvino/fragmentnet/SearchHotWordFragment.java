/*
 * Shows the user's recent searches and a list of hot search keywords, each laid out as wrapping
 * rows, and passes a tapped keyword out through a callback. The fragment is registered as the
 * recent-search adapter's listener, and it also becomes the callback of every hot-word adapter it
 * builds; onResult then relays the keyword to the outer callback if one is set. Hot words load
 * when the view is created and again on each refresh tap: the shared list is cleared, filled from
 * a background fetch, and handed to a freshly built adapter on the main thread.
 */
package com.norvino.fragmentnet;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.adapter.RecentSearchAdapter;
import com.norvino.fragment.AttachFragment;
import com.norvino.json.HotSearch;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.net.NetworkUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索页面：显示最近搜索记录和热门搜索关键字
 * 点击搜索Item，将关键字通过回调传出
 */
public class SearchHotWordFragment extends AttachFragment implements StringCallback {

    private View rootView;
    private TextView hotRefreshView;
    private TextView clearAllView;
    private RecyclerView hotRecyclerView;
    private RecyclerView recentRecyclerView;
    private FlexboxLayoutManager hotLayoutManager;
    private FlexboxLayoutManager recentLayoutManager;
    private RecentSearchAdapter recentAdapter;
    private HotSearchAdapter hotAdapter;
    /**
     * Shared by the fragment and each HotSearchAdapter it builds, because the same list instance
     * is passed in rather than copied. It is only cleared or filled on the main thread.
     */
    private ArrayList<HotSearch> hotWords = new ArrayList<>();
    /**
     * Outer receiver of chosen keywords; while it is null, taps on hot or recent items go nowhere.
     */
    private StringCallback callback;

    /**
     * Single relay point for both lists: the hot adapter calls this through the callback set in
     * onPostExecute, and the result is read from the field at tap time.
     */
    @Override
    public void onResult(String Result) {
        if (callback != null) {
            callback.onResult(Result);
        }
    }

    /**
     * Can be called before or after the view exists, since onResult looks the field up only when a
     * keyword arrives.
     */
    public void setCallback(StringCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with the container for layout params but not attached, leaving attachment to
        // the fragment machinery.
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_search_hot_words, container, false);
        //热门搜索流式布局：横向排列，自动换行
        hotLayoutManager = new FlexboxLayoutManager(activity);
        hotLayoutManager.setFlexDirection(FlexDirection.ROW);
        hotLayoutManager.setFlexWrap(FlexWrap.WRAP);
        //主轴方向从起点开始排列
        hotLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        //交叉轴方向从起点对齐
        hotLayoutManager.setAlignItems(AlignItems.FLEX_START);
        //最近搜索流式布局
        recentLayoutManager = new FlexboxLayoutManager(activity);
        recentLayoutManager.setFlexDirection(FlexDirection.ROW);
        recentLayoutManager.setFlexWrap(FlexWrap.WRAP);
        recentLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        recentLayoutManager.setAlignItems(AlignItems.FLEX_START);
        //最近搜索RecyclerView
        recentRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_recentsearch);
        recentRecyclerView.setLayoutManager(recentLayoutManager);
        recentAdapter = new RecentSearchAdapter(activity);
        recentAdapter.setOnSearchListener(this);
        recentRecyclerView.setAdapter(recentAdapter);
        //热门搜索RecyclerView
        hotRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_hotsearch);
        hotRecyclerView.setLayoutManager(hotLayoutManager);
        //按钮刷新区
        hotRefreshView = (TextView) rootView.findViewById(R.id.hot_refresh);
        // The network check here means an offline refresh shows the toast without entering
        // loadHotWords at all.
        hotRefreshView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (NetworkUtils.isNetworkAvailable(SearchHotWordFragment.this.activity)) {
                    loadHotWords();
                } else {
                    Toast.makeText(SearchHotWordFragment.this.activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //清空 最近搜索记录
        clearAllView = (TextView) rootView.findViewById(R.id.history_clear_all);
        clearAllView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The dialog is shown before its buttons are restyled because AlertDialog only
                // creates its buttons once shown; calling getButton earlier returns null.
                // Confirming clears the stored history through the recent adapter; cancelling just
                // closes the dialog.
                AlertDialog clearHistoryDialog = new AlertDialog.Builder(SearchHotWordFragment.this.activity)
                        .setTitle("确定要清空搜索记录吗?")
                        .setPositiveButton(SearchHotWordFragment.this.activity.getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                recentAdapter.clearHistory();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(SearchHotWordFragment.this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                //修改dialog的按钮大小，颜色
                clearHistoryDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                clearHistoryDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(SearchHotWordFragment.this.activity, R.color.dialogSureBg));
                clearHistoryDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                clearHistoryDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor((ContextCompat.getColor(SearchHotWordFragment.this.activity, R.color.dialogCancelBg)));
            }
        });
        // The first load runs as soon as the view is built; offline, it only shows a toast and the
        // hot list stays without an adapter until a refresh succeeds.
        loadHotWords();
        return rootView;
    }

    /**
     * 加载热门搜索
     */
    private void loadHotWords() {
        // Clearing happens here on the main thread, before the task starts, so repeated refreshes
        // replace the list instead of appending to it.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            //先清空，如果不加，点刷新功能会积累，越来越多
            hotWords.clear();
            new BackgroundTask<Void, Void, Void>() {
                // Filled on the worker thread; the shown list takes it on the main thread.
                private final List<HotSearch> loaded = new ArrayList<>();
                @Override
                protected Void doInBackground(Void... voids) {
                    JsonObject json = ResponseParser.fetchJson(ApiUrls.hotSearchUrl());
                    // A failed fetch or a response without a content array ends the work early;
                    // onPostExecute still runs and installs an adapter over an empty list.
                    if (json == null)
                        return null;
                    JsonArray items = ResponseParser.contentArray(json);
                    if (items == null)
                        return null;
                    int num = items.size();
                    for (int i = 0; i < num; i++) {
                        // Each array element is mapped to a HotSearch with the application's
                        // shared Gson, so an array of five items yields five entries in order.
                        HotSearch hotWord = MainApplication.getGson().fromJson(items.get(i), HotSearch.class);
                        loaded.add(hotWord);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    super.onPostExecute(unused);
                    // A new adapter is set on every load instead of notifying the old one, and it
                    // gets this fragment as its callback so taps come back through onResult.
                    hotWords.addAll(loaded);
                    hotAdapter = new HotSearchAdapter(SearchHotWordFragment.this.activity, hotWords);
                    hotAdapter.setCallback(SearchHotWordFragment.this);
                    hotRecyclerView.setAdapter(hotAdapter);
                }
            }.execute();
        } else {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps its own reference to the list passed in, which is the fragment's hotWords, so later
     * clear and addAll calls change what it reports.
     */
    class HotSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Activity activity;
        private ArrayList<HotSearch> hotWords;
        private StringCallback callback;

        public HotSearchAdapter(Activity activity, ArrayList<HotSearch> hotWords) {
            this.hotWords = hotWords;
            this.activity = activity;
        }

        public void setCallback(StringCallback callback) {
            this.callback = callback;
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return hotWords == null ? 0 : hotWords.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates ItemViewHolder
            // instances.
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            HotSearch hotWord = hotWords.get(position);
            itemViewHolder.keywordView.setText(hotWord.getKeyword());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_hot_search_item, parent, false));
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView keywordView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                keywordView = (TextView) itemView.findViewById(R.id.hotsearch_key);
                // The whole item view reacts to taps, not only the keyword text.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Offline, a tap shows a toast and no keyword is passed on.
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    int position = getAdapterPosition();
                    // getAdapterPosition returns -1 (NO_POSITION) while the holder is detached or
                    // its data is changing, so such taps are ignored instead of reading a wrong
                    // index.
                    if (position > -1) {
                        HotSearch hotSearch = hotWords.get(getAdapterPosition());
                        //回调，向外传递关键字
                        if (callback != null)
                            callback.onResult(hotSearch.getKeyword());
                    }
                } else {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
