/*
 * Shows the current user's favorites of type 1 as a list that can be reordered, cleared, pruned
 * row by row and played. The view tree is built lazily: either in onCreateView when the page is
 * already visible, or in setUserVisibleHint when it is first shown. initView then starts loadData,
 * which puts a loading view in the container and runs FavoriteLoadTask. That task reads records
 * from FavoriteProvider off the main thread and swaps the content in when it finishes. The adapter
 * is handed the fragment's own musicList. Playback goes through MusicPlayerService only after
 * RewardAdManager agrees the coin cost can be met.
 */
package com.norvino.fragmentnet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.AudioPlayActivity;
import com.norvino.fragment.AttachFragment;
import com.norvino.handler.ContextHandler;
import com.norvino.info.FavoriteRecord;
import com.norvino.info.MusicInfo;
import com.norvino.net.NetworkUtils;
import com.norvino.provider.FavoriteProvider;
import com.norvino.service.MusicPlayerService;
import com.norvino.util.BackgroundTask;
import com.norvino.util.RewardAdManager;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.EmptyRecyclerView;
import com.norvino.widget.SafeClickListener;
import com.norvino.widget.jump.widgets.TintImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MyFavoriteUnitStoryFragment extends AttachFragment {


    /**
     * Used by the background task to turn each record's scDate into text stored in artistId, which
     * onBindViewHolder later passes to StringUtils.formatTime.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Each completed load gives the adapter this same instance. Until clear-all hands the adapter
     * a fresh list, row deletes in the adapter and the in-place reversal here act on one list.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<>();
    private TextView countText;
    private Handler handler;
    private View contentView;
    private EmptyRecyclerView recyclerView;
    /**
     * Only flips the label and reverses the list in place; nothing is re-sorted. For example,
     * loaded A,B,C becomes C,B,A after one tap and A,B,C again after a second.
     */
    private int order = 0;            //升序或者倒序


    /**
     * Holds the loading view while a load runs; onPostExecute clears it and puts contentView in
     * its place.
     */
    private FrameLayout container;
    private View loadingView;
    private FavoriteLoadTask loadTask;
    private TextView clearAllButton;
    private MyAdapter adapter;
    private RelativeLayout emptyView;
    private LinearLayout playAllLayout;
    private TextView orderText;

    private int pendingFlag;


    /**
     * Inflates the content layout, wires the order, play-all and clear-all controls and the list,
     * then starts the first load. contentView is not attached here; it only enters the container
     * when a load finishes.
     */
    private void initView() {

        contentView = LayoutInflater.from(activity).inflate(R.layout.fragment_myfavorite, container, false);

        orderText = contentView.findViewById(R.id.order);

        orderText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {

                if (order == 0) {
                    orderText.setText("倒序⬇");
                    order = 1;
                } else {
                    orderText.setText("顺序⬆");
                    order = 0;
                }
                // Before the first load has produced an adapter, only the label and flag change
                // and the list is left untouched.
                if (null != adapter) {
                    Collections.reverse(musicList);
                    adapter.updateData(musicList);
                }
            }
        });


        countText = (TextView) contentView.findViewById(R.id.play_all_number);


        playAllLayout = (LinearLayout) contentView.findViewById(R.id.play_all_layout);
        playAllLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Playback is refused without a network, with a toast instead.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                playAll();
            }
        });

        clearAllButton = (TextView) contentView.findViewById(R.id.clear_all);

        clearAllButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Clearing is refused without a network, before any dialog is shown.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("确定要清空吗?")
                        .setPositiveButton(activity.getString(R.string.sure),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes every type 1 favorite for the user id, which
                                        // StringUtils.toInt parses from the stored settings value.
                                        // Only then is the local list emptied and the count set to
                                        // zero.
                                        FavoriteProvider.getInstance(activity).removeFavoritesByType(1, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));
                                        musicList.clear();
                                        if (adapter != null){
                                            // The adapter gets a new empty list rather than the
                                            // cleared musicList. From here the two lists differ
                                            // until a reorder or a reload passes musicList to the
                                            // adapter again.
                                            adapter.updateData(new ArrayList<MusicInfo>());
                                        }
                                        countText.setText("(" + "共 " + 0 +" 个"+ ")");
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(activity.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                // Buttons exist only after show(), so styling must come after it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));

            }
        });

        recyclerView = (EmptyRecyclerView) contentView.findViewById(R.id.my_recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        recyclerView.setHasFixedSize(true);
        DividerItemDecoration divider = new DividerItemDecoration(activity, 1, true);
        recyclerView.addItemDecoration(divider);
        emptyView = (RelativeLayout) contentView.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);

        loadData();
    }

    /**
     * Only with a network does this show the loading view and start a task. Without one it shows a
     * toast, and the container keeps whatever it holds; on the first load that means contentView
     * is never shown until a later reloadData succeeds.
     */
    private void loadData() {

        if (NetworkUtils.isNetworkAvailable(activity)) {
            loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, container, false);

            container.addView(loadingView);

            // A new task is created on each call because each task instance fills its own loaded
            // list.
            loadTask = new FavoriteLoadTask();
            loadTask.execute();

        } else {

            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Rebinds every row, so each row re-reads the current id and playing state from
     * MusicPlayerService.
     */
    @Override
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Does nothing until initView has built contentView, because loadData needs the views and
     * container it sets up.
     */
    @Override
    public void reloadData() {
        if (contentView != null) {
            loadData();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        handler = ContextHandler.getInstance(activity);
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        // Stored before initView runs, since both initView and loadData inflate into and add to
        // this container.
        this.container = (FrameLayout) view.findViewById(R.id.loadframe);

        // The view tree and first load are built here if the fragment is visible at creation time;
        // otherwise setUserVisibleHint builds them when it is first shown.
        if (super.getUserVisibleHint()){
            initView();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page whose view was built while hidden is built when it is first shown.
        if (isVisibleToUser && container != null && contentView == null) {
            initView();
        }
    }

    /**
     * doInBackground builds rows into its private list, and onPostExecute copies them into
     * musicList. onPostExecute does not read the Boolean result. If reading fails part way, the
     * list is still replaced with whatever rows were built before the exception, possibly none.
     */
    class FavoriteLoadTask extends BackgroundTask<Void, Void, Boolean> {
        private final List<MusicInfo> loaded = new ArrayList<>();


        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // Reads type 1 favorites for the user id parsed from settings.
                List<FavoriteRecord> list = FavoriteProvider.getInstance(activity).getFavorites(1, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));
                // Rows are built apart from the shown list, which onPostExecute replaces on the main
                // thread.
                for (FavoriteRecord record : list) {
                    // Record fields go into MusicInfo fields under other names: the track title
                    // goes into path, the album name into title, the cover URL into artist, the
                    // duration into album, the category name into lyricPath and the coin cost into
                    // sourceType. The rest of this code reads them by those names.
                    MusicInfo music = new MusicInfo();
                    music.id = record.gsid;
                    music.path = record.title;
                    music.downloaded = false;
                    music.quality = record.albumId;
                    music.title = record.albumName;
                    // Favorite time becomes text such as "2020-01-31 08:05:09" in the yyyy-MM-dd
                    // HH:mm:ss pattern.
                    music.artistId = dateFormat.format(record.scDate); //给音乐加上收藏时间
                    music.artist = record.img;
                    music.coverUrl = record.audio;
                    music.album = record.duration;
                    music.trackNumber = record.playCount;
                    music.lyricPath = record.cateName;
                    music.sourceType = record.coin;

                    loaded.add(music);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            musicList.clear();
            musicList.addAll(loaded);
            // The count updates even if the fragment is no longer attached.
            countText.setText("(" + "共 " + musicList.size() +" 个"+ ")");

            // The adapter is only built while attached, since it decodes resources through the
            // activity and fragment.
            if (isAdded()) {

                adapter = new MyAdapter(activity, musicList);
                recyclerView.setAdapter(adapter);
            }

            // Removes the loading view and shows the content, whether or not an adapter was set.
            container.removeAllViews();
            container.addView(contentView);
        }
    }


    /**
     * Binds favorite rows and handles row taps and per-row deletes. Its musicList is the list
     * deletes act on and the one playAll reads.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * 数据源
         */
        public ArrayList<MusicInfo> musicList;

        private Activity activity;
        private Bitmap showTimeIcon;
        private ImageSpan showTimeSpan;
        private SpannableString showTimeText;

        private Bitmap coinIcon;
        private ImageSpan coinSpan;
        private SpannableString coinText;


        /**
         * Both icons are decoded and wrapped in spannables once, then reused for every row.
         */
        public MyAdapter(Activity activity, ArrayList<MusicInfo> musicList) {
            this.musicList = musicList;
            this.activity = activity;

            showTimeIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_show_time);
            showTimeSpan = new ImageSpan(this.activity, showTimeIcon, ImageSpan.ALIGN_CENTER);
            showTimeText = new SpannableString("icon");
            // The span covers all four characters of "icon", so that word is drawn as the image.
            showTimeText.setSpan(showTimeSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            // Resources come from the enclosing fragment here, but from the activity for the first
            // icon.
            coinIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.coin);
            coinSpan = new ImageSpan(this.activity, coinIcon, ImageSpan.ALIGN_CENTER);
            coinText = new SpannableString("icon");
            coinText.setSpan(coinSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Swaps the reference without copying, so later changes to the passed list show up in this
         * adapter.
         */
        public void updateData(ArrayList<MusicInfo> data) {
            this.musicList = data;
            notifyDataSetChanged();
        }


        @Override
        public int getItemCount() {
            if (musicList == null) {
                return 0;
            }
            return musicList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            MusicInfo music = musicList.get(position);

            ItemViewHolder viewholder = (ItemViewHolder) holder;

            viewholder.titleView.setText(music.path);

            // Shows the album name with a prefix when present; otherwise falls back to the
            // category name kept in lyricPath.
            if (StringUtils.isNotEmpty(music.title)) {
                viewholder.albumView.setText("专辑：" + music.title);    //专辑
            } else {
                viewholder.albumView.setText(music.lyricPath);
            }
            // The icon is set first and the duration appended after it, so each bind starts from
            // the icon again.
            viewholder.durationView.setText(showTimeText);
            viewholder.durationView.append(" " + music.album);
            // The coin is shown only when the settings flag is on and the cost is above zero;
            // otherwise it is hidden with GONE.
            if (SettingsManager.getInstance(activity).isHuaweiAdRequired() && music.sourceType > 0){
                viewholder.coinView.setVisibility(View.VISIBLE);
                viewholder.coinView.setText(coinText);
                viewholder.coinView.append(" " + music.sourceType);
            }else {
                viewholder.coinView.setVisibility(View.GONE);
            }
            viewholder.timeView.setText(StringUtils.formatTime(music.artistId));    //收藏的时间

            // An empty cover value leaves the image view as it is.
            if (!StringUtils.isEmpty(music.artist)){
                viewholder.stateView.setImageURI(Uri.parse(music.artist));
            }


            // Marks only the row whose id matches the service's current id, with a different image
            // for playing and paused.
            if (MusicPlayerService.getCurrentId() == music.id) {
                viewholder.playingIcon.setVisibility(View.VISIBLE);
                if (MusicPlayerService.isPlaying()) {
                    viewholder.playingIcon.setImageResource(R.drawable.list_loading);
                } else {
                    viewholder.playingIcon.setImageResource(R.drawable.loading1);
                }
            } else {
                viewholder.playingIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_my_detail_item, parent, false);
            return new ItemViewHolder(view);
        }


        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView titleView;
            protected TextView albumView;
            ImageView deleteButton;
            SimpleDraweeView stateView;
            protected TextView durationView;
            TintImageView playingIcon;

            protected TextView coinView;

            protected TextView timeView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.song_title);
                albumView = (TextView) itemView.findViewById(R.id.album_name);
                deleteButton = (ImageView) itemView.findViewById(R.id.my_delete);
                deleteButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {

                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // getAdapterPosition returns -1 when the holder is not bound to a
                        // position, so the delete is skipped then.
                        int pos = getAdapterPosition();

                        if (pos > -1) {
                            long id = musicList.get(pos).id;
                            int albumId = musicList.get(pos).quality;
                            // Removes this favorite for the user, passing the id narrowed to int
                            // and the album id kept in quality.
                            FavoriteProvider.getInstance(activity).removeFavorite(
                                    1
                                    , StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId())
                                    , (int)id, albumId,0);

                            // While this list is the fragment's musicList, the fragment's list and
                            // count shrink with it.
                            musicList.remove(pos);
                            notifyItemRemoved(pos);
                            // Renumbers the rows after the removed one unless it was the last. For
                            // example, removing position 2 of 5 leaves 4 rows and refreshes the
                            // range starting at 2 with count 2.
                            if (pos != musicList.size()) {
                                notifyItemRangeChanged(pos, musicList.size() - pos);
                            }
                            notifyDataSetChanged();
                            countText.setText("(" + "共 " + musicList.size() +" 个"+ ")");
                        }
                    }
                });
                stateView = (SimpleDraweeView) itemView.findViewById(R.id.play_state);  //封面
                durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red); //播放时间
                playingIcon = (TintImageView) itemView.findViewById(R.id.my_playing);
                coinView = (TextView) itemView.findViewById(R.id.coin);

                timeView = (TextView) itemView.findViewById(R.id.oprtime);  //收藏时间

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The position may be -1 for an unbound holder; playFrom ignores that case.
                getOuterFragment().playFrom(musicList, getAdapterPosition());
            }
        }

        final MyFavoriteUnitStoryFragment getOuterFragment() {
            return MyFavoriteUnitStoryFragment.this;
        }
    }

    /**
     * Queues every listed favorite in list order, so the current reversal state sets the play
     * order. The ids go into an array and each music goes into a map by id. The coin costs are
     * summed and checked once; for example, costs 0, 2 and 3 give 5. With duplicate ids the map
     * keeps the last entry while the array keeps both.
     */
    private void playAll() {
        if (adapter != null && adapter.musicList != null) {
            HashMap<Long, MusicInfo> musics = new HashMap<Long, MusicInfo>();
            MusicInfo firstMusic = null;
            long[] listIds = new long[adapter != null ? adapter.musicList.size() : 0];
            int sumCoin = 0;
            for (int i=0,count=listIds.length;i<count;i++){
                MusicInfo music = adapter.musicList.get(i);
                long id = music.id;
                listIds[i] = id;
                sumCoin += music.sourceType;
                musics.put(id, music);
                if (i == 0){
                    firstMusic = music;
                }
            }
            // An empty list leaves firstMusic null, so nothing is played or opened.
            if(firstMusic != null){
                // Playback stops here when RewardAdManager reports the coins as insufficient.
                if (RewardAdManager.getInstance(activity).checkCoinsInsufficient(sumCoin)){
                    return;
                }
                MusicPlayerService.playAll(musics,listIds);
                Intent intent = new Intent(activity, AudioPlayActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        }
    }

    /**
     * Plays only the tapped favorite as a one-item queue, after checking its own coin cost.
     */
    private void playFrom(List<MusicInfo> musics,int position){

        if (position > -1){
            MusicInfo oneMusic = musics.get(position);
            // A new queue starts only when nothing is current (id below zero) or a different
            // positive id is current. If the tapped item is already current, or the current id is
            // exactly 0, no playback call is made and only the player screen opens.
            if (MusicPlayerService.getCurrentId() < 0
                    || (MusicPlayerService.getCurrentId() > 0 && oneMusic.id != MusicPlayerService.getCurrentId())){
                if (RewardAdManager.getInstance(activity).checkCoinsInsufficient(oneMusic.sourceType)){
                    return;
                }
                HashMap<Long, MusicInfo> musicMap = new HashMap<Long, MusicInfo>();
                long[] listIds = new long[1];
                listIds[0] = oneMusic.id;
                musicMap.put(oneMusic.id, oneMusic);
                MusicPlayerService.playAll(musicMap,listIds);
            }
            // The player screen opens whether or not playback was restarted.
            Intent intent = new Intent(activity, AudioPlayActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
        }

    }


}
