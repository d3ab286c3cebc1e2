/*
 * Shows one artist's series as a list fetched from the network, built lazily the first time the
 * page becomes visible to the user. onCreateView keeps the empty frame and reads the artist id.
 * setUserVisibleHint then calls initViews, which inflates the list and starts SeriesLoadTask. The
 * task fills the shared musicList in the background, packing each JSON entry's fields into
 * MusicInfo fields, and onPostExecute swaps the loading view for the list. MyAdapter binds each
 * row, toggles a favourite record for that row's list id through FavoriteProvider, and opens the
 * series detail screen on tap.
 */
package com.norvino.fragmentnet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.OneSeriesDetailActivity;
import com.norvino.fragment.AttachFragment;
import com.norvino.info.MusicInfo;
import com.norvino.json.GedanInfo;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.provider.FavoriteProvider;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.EmptyRecyclerView;
import com.norvino.widget.SafeClickListener;

import java.util.ArrayList;

public class OneArtistsSeriesStoryFragment extends AttachFragment {
    private RelativeLayout emptyView;
    /**
     * Filled by the background task and handed to the adapter as the same list object, so rows
     * read whatever the last load put here.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<>();
    private TextView playAllNumber;
    private EmptyRecyclerView recyclerView;
    private MyAdapter adapter;
    private View loadingView;
    private FrameLayout loadContainer;
    private View contentView;
    private SeriesLoadTask loadTask;
    private TextView orderView;
    private ImageView playAllIcon;
    private int artistId;
    private TextView playAllText;
    /**
     * Number of entries in the last parsed content array.
     */
    private int count;
    /**
     * Rewritten on every row bind, so it holds the last bound item, not a selected one.
     */
    private MusicInfo currentMusic;

    /**
     * 初始化界面
     */
    private void initViews() {
        // Inflated without attaching, so layout params come from loadContainer but the view only
        // joins the frame in onPostExecute.
        contentView = LayoutInflater.from(activity).inflate(R.layout.fragment_oneartists, loadContainer, false);
        orderView = (TextView) contentView.findViewById(R.id.order);
        // The order control is hidden, and the play-all icon and label are reused as an album
        // header with a count.
        orderView.setVisibility(View.GONE);
        playAllIcon = (ImageView) contentView.findViewById(R.id.play_all);
        playAllIcon.setImageResource(R.mipmap.myalbum_blue);
        playAllText = (TextView) contentView.findViewById(R.id.play_all_text);
        playAllText.setText("专辑");
        playAllNumber = (TextView) contentView.findViewById(R.id.play_all_number);
        //初始化recyclerview
        recyclerView = (EmptyRecyclerView) contentView.findViewById(R.id.my_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setHasHeader(false);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(activity, 1, true);
        recyclerView.addItemDecoration(itemDecoration);

        emptyView = (RelativeLayout) contentView.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);
        // Runs last so the task starts only after the list, empty view and header it updates all
        // exist.
        loadData();
    }

    /**
     * 加载网络数据
     */
    private void loadData() {
        //无网络，不读取数据
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
            return;
        }
        //显示正在加载
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadContainer, false);
        // Placed in the frame until onPostExecute clears it with removeAllViews.
        loadContainer.addView(loadingView);
        //启动任务读取数据
        loadTask = new SeriesLoadTask();
        loadTask.execute();
    }

    /**
     * 创建实例
     *
     * @param artistid 艺术家ID
     */
    public static OneArtistsSeriesStoryFragment newInstance(int artistid) {
        // The id travels in the arguments Bundle, which the framework restores when it recreates
        // the fragment, instead of through a constructor.
        OneArtistsSeriesStoryFragment fragment = new OneArtistsSeriesStoryFragment();
        Bundle args = new Bundle();
        args.putInt("artistid", artistid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.load_framelayout, container, false);
        //读取后显示的内容区
        loadContainer = (FrameLayout) result.findViewById(R.id.loadframe);

        // Without arguments artistId stays 0 and that is what the request uses.
        if (getArguments() != null) {
            artistId = getArguments().getInt("artistid");
        }
        // A page shown before its view existed is built now.
        if (getUserVisibleHint()) {
            // Re-enters setUserVisibleHint now that loadContainer exists, so initViews can run.
            setUserVisibleHint(true);
        }
        return result;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // loadContainer proves the view exists; contentView is only assigned in initViews and
            // never cleared, so the list is built at most once per fragment instance.
            if (contentView == null && loadContainer != null) {
                initViews();
            }
        }
    }

    //加载数据的界面任务
    class SeriesLoadTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... paramArgs) {
            try {
                // Cleared first so a repeated load does not append duplicates to the list the
                // adapter shares.
                musicList.clear();
                String result;
                // Builds the request URL from the id as text, e.g. 42 becomes "42"; fetchJson then
                // does the actual request.
                result = ApiUrls.getArtistSeriesUrl("" + artistId);
                JsonArray data;
                JsonObject object = ResponseParser.fetchJson(result);
                // JsonObject.get returns null for a missing "content" key, so the call fails and
                // the catch below returns false.
                data = object.get("content").getAsJsonArray();
                count = data.size();
                // Each MusicInfo field holds a series value: quality the list id, title the title,
                // artist the 300px cover URL, trackNumber the collect count, lyricPath the
                // category name.
                for (int i = 0; i < count; i++) {
                    GedanInfo item = MainApplication.getGson().fromJson(data.get(i), GedanInfo.class);
                    MusicInfo music = new MusicInfo();
                    music.downloaded = false;
                    music.quality = AppUtils.parseIntSafe(item.getListid());
                    music.title = item.getTitle();
                    music.artist = item.getPic_300();
                    music.trackNumber = AppUtils.parseIntSafe(item.getCollectnum());
                    music.lyricPath = item.getCatename();
                    musicList.add(music);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after an exception; entries added before it stay in musicList.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The result flag is not read, so a failed load still shows the content; with three
            // entries the header reads "(共 3 个)".
            playAllNumber.setText("(共 " + musicList.size() + " 个)");
            // A fresh adapter wraps the same musicList each time the task finishes.
            adapter = new MyAdapter(activity, musicList);
            recyclerView.setAdapter(adapter);
            //更新结果
            loadContainer.removeAllViews();
            loadContainer.addView(contentView);
        }
    }

    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Activity activity;
        public ArrayList<MusicInfo> items;
        /**
         * Constant, so every row uses the one ItemViewHolder layout.
         */
        private int viewType = 1;

        public MyAdapter(Activity activity, ArrayList<MusicInfo> items) {
            this.items = items;
            this.activity = activity;
        }

        /**
         * Swaps the list the adapter reads and redraws every row.
         */
        public void setItems(ArrayList<MusicInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows instead of throwing.
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                currentMusic = items.get(position);
                ItemViewHolder item = (ItemViewHolder) holder;
                item.titleView.setText(currentMusic.title);
                item.timeView.setText("共 " + currentMusic.trackNumber + " 集");
                item.albumNameView.setText(currentMusic.lyricPath);
                // The artist field carries the cover URL here, which the Drawee view loads from
                // the parsed Uri.
                item.coverImage.setImageURI(Uri.parse(currentMusic.artist));
                // The heart shows whether this series is a stored favourite.
                item.favoriteIcon.setImageResource(FavoriteProvider.getInstance(activity).isFavorite(2, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), 0, currentMusic.quality, 0)
                        ? R.drawable.play_icn_loved_blue : R.drawable.play_rdi_icn_love_blue);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_my_detail_item, parent, false);
            return new ItemViewHolder(itemLayoutView);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView albumNameView;
            SimpleDraweeView coverImage;
            ImageView favoriteIcon;
            protected TextView titleView;
            protected TextView durationView;
            protected TextView timeView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.song_title);
                favoriteIcon = (ImageView) itemView.findViewById(R.id.my_delete);
                // Default unfilled heart; onBindViewHolder replaces it with the stored favourite
                // state.
                favoriteIcon.setImageResource(R.drawable.play_rdi_icn_love_blue);
                favoriteIcon.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // getAdapterPosition returns -1 (NO_POSITION) while the row is being
                        // removed or rebound, so the click is ignored then.
                        int pos = getAdapterPosition();
                        if (pos > -1) {
                            int sid;
                            sid = items.get(pos).quality;
                            // The toggle reads the stored record rather than the icon, so a heart
                            // drawn stale still flips the real state.
                            if (!FavoriteProvider.getInstance(activity).isFavorite(2, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), 0, sid, 0)) {
                                // Saves the row's list id, title, cover URL, collect count and
                                // category for the current user id.
                                FavoriteProvider.getInstance(activity).addFavorite(2, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), 0, "", sid, items.get(pos).title, 0, "", items.get(pos).artist, "", 0, items.get(pos).trackNumber, "", items.get(pos).lyricPath, 0);
                                favoriteIcon.setImageResource(R.drawable.play_icn_loved_blue);
                                Toast.makeText(activity, "收藏成功", Toast.LENGTH_SHORT).show();
                            } else {
                                FavoriteProvider.getInstance(activity).removeFavorite(2, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), 0, sid, 0);
                                favoriteIcon.setImageResource(R.drawable.play_rdi_icn_love_blue);
                                Toast.makeText(activity, "取消收藏", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                coverImage = (SimpleDraweeView) itemView.findViewById(R.id.play_state);
                albumNameView = (TextView) itemView.findViewById(R.id.album_name);
                durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                // Series rows have no duration, so that field is hidden.
                durationView.setVisibility(View.GONE);
                timeView = (TextView) itemView.findViewById(R.id.oprtime);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                int pos = getAdapterPosition();
                if(pos > -1){
                    MusicInfo info = items.get(pos);
                    Intent intent = new Intent(activity, OneSeriesDetailActivity.class);
                    // The list id is passed as text, e.g. quality 123 goes as "123".
                    intent.putExtra("sid", "" + info.quality);
                    activity.startActivity(intent);
                    // Slides the detail screen in from the right while this screen stays still.
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }
        }
    }
}
