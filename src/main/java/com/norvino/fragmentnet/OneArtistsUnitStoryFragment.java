/*
 * Shows one artist's songs, fetched over the network, as a list that can be reversed, played one
 * song at a time, or played all at once. onCreateView reads the artist id and builds the page at
 * once if it is visible; otherwise setUserVisibleHint builds it the first time it is shown.
 * Building the page shows a loading view and starts LoadStoriesTask, which parses the response
 * into MusicInfo rows on a worker thread; onPostExecute fills musicList and swaps the loading view
 * for the built page. The fragment and MyAdapter share the same musicList instance, so reversing
 * or refilling it changes what the adapter shows. Each play path first asks RewardAdManager
 * whether coins are short, then passes an id-to-song map plus an ordered id array to
 * MusicPlayerService and opens AudioPlayActivity.
 */
package com.norvino.fragmentnet;

import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.AudioPlayActivity;
import com.norvino.fragment.AttachFragment;
import com.norvino.fragment.MoreFragment;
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
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.EmptyRecyclerView;
import com.norvino.widget.SafeClickListener;
import com.norvino.widget.jump.widgets.TintImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The activity field used throughout is not declared here, so it comes from AttachFragment;
 * refreshAdapter overrides a hook from there.
 */
public class OneArtistsUnitStoryFragment extends AttachFragment {

    private FrameLayout contentLayout;
    private View fragmentView;
    private View loadingView;

    private EmptyRecyclerView recyclerView;
    private RelativeLayout emptyLayout;
    private TextView playAllNumber;
    private LinearLayout playAllLayout;
    private TextView orderText;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private LoadStoriesTask loadTask;
    private MyAdapter adapter;
    /**
     * This instance is handed to MyAdapter and is never replaced, so clear, addAll and reverse on
     * it change the adapter's rows in place.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<>();
    private MusicInfo currentMusic;
    /**
     * Written on the worker thread in doInBackground; it only bounds the parsing loop.
     */
    private int songCount;
    private int artistId;

    /**
     * 0 means rows are in the order received and 1 means reversed; each tap on orderText flips it.
     */
    private int order = 0;

    private void initViews() {
        fragmentView = LayoutInflater.from(activity).inflate(R.layout.fragment_oneartists,contentLayout,false);
        orderText = fragmentView.findViewById(R.id.order);
        orderText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Reversing twice restores the first order. For example, [A, B, C] becomes [C, B,
                // A] after one tap and [A, B, C] after the next.
                if(order == 0){
                    orderText.setText("倒序\u2b07");
                    order = 1;
                }else{
                    orderText.setText("顺序\u2b06");
                    order = 0;
                }
                if(adapter != null){
                    Collections.reverse(musicList);
                    // The list is already reversed in place, so updateData only triggers a full
                    // rebind.
                    adapter.updateData(musicList);
                }
            }
        });
        playAllNumber = fragmentView.findViewById(R.id.play_all_number);
        playAllLayout = fragmentView.findViewById(R.id.play_all_layout);
        playAllLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Play-all needs the network; otherwise only a toast is shown.
                if(!NetworkUtils.isNetworkAvailable(activity)){
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                }else{
                    playAll();
                }
            }
        });
        recyclerView =  fragmentView.findViewById(R.id.my_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        recyclerView.setHasHeader(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, 1, true);
        recyclerView.addItemDecoration(dividerItemDecoration);
        emptyLayout = fragmentView.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyLayout);
        // Loading starts last, so every view that onPostExecute touches has already been looked
        // up.
        loadStories();
    }

    //先显示loading
    private void loadStories(){

        // Without a network nothing is added to contentLayout and no task runs, so the page stays
        // blank until initViews runs again.
        if(NetworkUtils.isNetworkAvailable(activity)){
            // The loading view sits in contentLayout until onPostExecute clears it and puts
            // fragmentView there instead.
            loadingView = LayoutInflater.from(activity).inflate(R.layout.loading,contentLayout,false);
            contentLayout.addView(loadingView);
            loadTask = new LoadStoriesTask();
            loadTask.execute();
        }else{
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * onCreateView reads the value back under the same "artistid" key; a fragment created without
     * arguments keeps artistId at 0.
     */
    public static OneArtistsUnitStoryFragment newInstance(int unit) {
        OneArtistsUnitStoryFragment fragment = new OneArtistsUnitStoryFragment();
        Bundle args = new Bundle();
        args.putInt("artistid", unit);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.load_framelayout,container,false);
        contentLayout = view.findViewById(R.id.loadframe);
        if(getArguments() != null){
            artistId = getArguments().getInt("artistid");
        }
        // Views are built here when the fragment is visible at creation; otherwise
        // setUserVisibleHint builds them when it is first shown.
        if (super.getUserVisibleHint()) {
            initViews();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page whose view was built while hidden is built when it is first shown.
        if (isVisibleToUser && contentLayout != null && fragmentView == null) {
            initViews();
        }
    }


    /**
     * Each run collects rows into its own loaded list, so the shared musicList is only changed on
     * the main thread.
     */
    class LoadStoriesTask extends BackgroundTask<Void, Void, Boolean> {
        private final List<MusicInfo> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Rows are built apart from the shown list, which onPostExecute replaces on the main
                // thread; a failure partway leaves only the items parsed so far.
                JsonArray jsarr = ResponseParser.fetchJson(ApiUrls.artistSongsUrl(""+artistId)).get("content").getAsJsonArray();
                songCount = jsarr.size();
                for (int i = 0; i < songCount; i++) {
                    GeDanGeInfo geDanGe = MainApplication.getGson().fromJson(jsarr.get(i), GeDanGeInfo.class);
                    MusicInfo music = new MusicInfo();
                    // Long.parseLong throws on a non-numeric song id, which ends the loop early;
                    // the album id goes through parseIntSafe instead.
                    music.id = Long.parseLong(geDanGe.getSong_id());
                    // The row fields are filled from the response by position, not by name:
                    // onBindViewHolder shows path as the row name, parses artist as the cover
                    // image URI, appends album after the time icon, shows trackNumber as the
                    // listen count and uses sourceType as the coin cost.
                    music.path = geDanGe.getTitle();
                    music.downloaded = false;
                    music.quality = AppUtils.parseIntSafe(geDanGe.getAlbum_id());
                    music.title = geDanGe.getAlbum_title();
                    music.artist = geDanGe.getPic();
                    music.coverUrl = geDanGe.getPath();
                    music.album = geDanGe.getDuration();
                    music.trackNumber = geDanGe.getPlaycount();
                    music.lyricPath = geDanGe.getCatename();
                    music.sourceType = geDanGe.getCoin();
                    loaded.add(music);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // The success flag is not checked, so a failed load still replaces the list with
            // whatever was parsed, possibly nothing.
            musicList.clear();
            musicList.addAll(loaded);
            playAllNumber.setText("(共 "+musicList.size()+" 个)");
            // The row count label is set even when the fragment is detached; only creating the
            // adapter is guarded.
            if(isAdded()){
                adapter = new MyAdapter(activity,musicList);
                recyclerView.setAdapter(adapter);
            }
            // This removes the loading view added in loadStories.
            contentLayout.removeAllViews();
            contentLayout.addView(fragmentView);
        }
    }

    /**
     * Renders MusicInfo rows with icon-prefixed labels and sends taps to the player or to
     * MoreFragment.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private int viewType = 1;

        /**
         * Public because playAll reads it to build the whole-list queue.
         */
        public ArrayList<MusicInfo> musicList;
        private Activity activity;
        private Bitmap timeIconBitmap;
        private ImageSpan timeIconSpan;
        private SpannableString timeText ;
        private Bitmap countIconBitmap;
        private ImageSpan countIconSpan;
        private SpannableString countText ;
        private Bitmap coinBitmap;
        private ImageSpan coinSpan;
        private SpannableString coinText;

        public MyAdapter(Activity activity,ArrayList<MusicInfo> songList){
            this.musicList = songList;
            this.activity = activity;
            // The three icon spans are built once per adapter and reused by every row. Each one
            // covers the whole four-character placeholder, offsets 0 to 4, so only the icon is
            // drawn.
            timeIconBitmap = BitmapFactory.decodeResource(activity.getResources(),
                    R.mipmap.icon_show_time);
            timeIconSpan = new ImageSpan(activity,timeIconBitmap, ImageSpan.ALIGN_CENTER);
            timeText = new SpannableString("icon" );
            timeText.setSpan(timeIconSpan,0,4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            countIconBitmap = BitmapFactory.decodeResource(activity.getResources(),
                    R.mipmap.icon_show_count);
            countIconSpan = new ImageSpan(activity,countIconBitmap, ImageSpan.ALIGN_CENTER);
            countText = new SpannableString("icon" );
            countText.setSpan(countIconSpan,0,4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            coinBitmap = BitmapFactory.decodeResource(activity.getResources(),
                    R.mipmap.coin);
            coinSpan = new ImageSpan(activity,coinBitmap, ImageSpan.ALIGN_CENTER);
            coinText = new SpannableString("icon" );
            coinText.setSpan(coinSpan,0,4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        /**
         * The caller passes the shared list after it has changed, so this swaps the reference and
         * redraws every row.
         */
        public void updateData(ArrayList<MusicInfo> musicList) {
            this.musicList = musicList;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list is shown as empty, which lets the empty view appear.
            return musicList == null ? 0 : musicList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_unitstory_item, parent, false));
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView nameText;
            protected TextView albumText;
            protected TextView durationText;
            protected TextView listenCountText;
            SimpleDraweeView artView;
            TintImageView playingIcon;
            LinearLayout popupMenuLayout;
            protected TextView coinText;

            public ItemViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.playlist_name);
                albumText = itemView.findViewById(R.id.album_name);
                artView = itemView.findViewById(R.id.playlist_art);
                durationText = itemView.findViewById(R.id.playlist_one_duraion);
                listenCountText = itemView.findViewById(R.id.playlist_listen_count);
                playingIcon = itemView.findViewById(R.id.my_playing);
                coinText = itemView.findViewById(R.id.coin);

                popupMenuLayout = itemView.findViewById(R.id.popup_menu_layout);
                popupMenuLayout.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        // getAdapterPosition returns -1 while the holder has no bound position, so
                        // taps during a data change are ignored.
                        int pos = getAdapterPosition();
                        if (pos > -1) {
                            MusicInfo musicInfo = musicList.get(pos);
                            MoreFragment.newInstance(musicInfo,0)
                                    .show(((AppCompatActivity)MyAdapter.this.activity).getSupportFragmentManager(),"morefragment");
                        }
                    }
                });

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(MyAdapter.this.activity)) {
                    Toast.makeText(MyAdapter.this.activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                } else {
                    int position = getAdapterPosition();
                    // The same -1 guard as the menu tap; playMusic checks it again.
                    if (position > -1) {
                        playMusic(musicList, position);
                    }
                }
            }


            private void playMusic(List<MusicInfo> songList, int position) {
                if (position > -1) {

                    MusicInfo music = songList.get(position);
                    // && binds tighter than ||, so this reads as id < 0 or (id > 0 and a different
                    // song). For example, with current id 5, tapping song 5 skips re-queuing and
                    // only opens the player, as does a current id of exactly 0.
                    if (MusicPlayerService.getCurrentId() < 0
                            || MusicPlayerService.getCurrentId() > 0
                            && music.id != MusicPlayerService.getCurrentId()) {
                        // When coins are short, it returns before the queue is replaced or the
                        // player is opened.
                        if (RewardAdManager.getInstance(MyAdapter.this.activity).checkCoinsInsufficient(music.sourceType)) {
                            return;
                        }
                        // 更新播放列表
                        HashMap<Long, MusicInfo> mInfos = new HashMap<Long, MusicInfo>();
                        // The tapped song becomes a one-song queue, replacing what was playing.
                        long[] ids = new long[1];
                        ids[0] = music.id;
                        mInfos.put(ids[0], music);
                        MusicPlayerService.playAll(mInfos, ids);
                    }
                    Intent intent = new Intent(MyAdapter.this.activity, AudioPlayActivity.class);
                    MyAdapter.this.activity.startActivity(intent);
                    MyAdapter.this.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof OneArtistsUnitStoryFragment.MyAdapter.ItemViewHolder) {
                // The fragment's currentMusic is overwritten on every bind, so after scrolling it
                // holds the last row bound.
                currentMusic = musicList.get(position);
                final OneArtistsUnitStoryFragment.MyAdapter.ItemViewHolder itemViewHolder = (OneArtistsUnitStoryFragment.MyAdapter.ItemViewHolder) holder;
                itemViewHolder.nameText.setText(currentMusic.path);

                if(StringUtils.isNotEmpty(currentMusic.title)){
                    itemViewHolder.albumText.setText(currentMusic.lyricPath+" 专辑："+currentMusic.title);
                }else{
                    itemViewHolder.albumText.setText(currentMusic.lyricPath);
                }

                // The icon span is set first and the text appended after it, so the icon always
                // comes first.
                itemViewHolder.durationText.setText(timeText);
                itemViewHolder.durationText.append(" "+currentMusic.album);
                itemViewHolder.listenCountText.setText(countText);
                // Counts above 10000 are shown in units of 万 using integer division; 25000 gives
                // "2万", while exactly 10000 is shown as is because the test is strictly greater.
                if(currentMusic.trackNumber>10000){
                    int counts = currentMusic.trackNumber/10000;
                    itemViewHolder.listenCountText.append(" "+counts+"万");
                }else{
                    itemViewHolder.listenCountText.append(" "+currentMusic.trackNumber);
                }
                itemViewHolder.artView.setImageURI(Uri.parse(currentMusic.artist));
                // The coin badge needs both the settings flag and a positive cost; otherwise GONE
                // also hides any badge left from a recycled row.
                if (SettingsManager.getInstance(activity).isHuaweiAdRequired() && currentMusic.sourceType > 0) {
                    itemViewHolder.coinText.setVisibility(View.VISIBLE);
                    itemViewHolder.coinText.setText(coinText);
                    itemViewHolder.coinText.append(" " + currentMusic.sourceType);
                } else {
                    itemViewHolder.coinText.setVisibility(View.GONE);
                }

                // Only the row whose id matches the player's current id shows the indicator, with
                // a different drawable for playing and paused.
                if(MusicPlayerService.getCurrentId() == currentMusic.id){
                    itemViewHolder.playingIcon.setVisibility(View.VISIBLE);
                    if(MusicPlayerService.isPlaying()){
                        itemViewHolder.playingIcon.setImageResource(R.drawable.list_loading);
                    }else{
                        itemViewHolder.playingIcon.setImageResource(R.drawable.loading1);
                    }
                }else{
                    itemViewHolder.playingIcon.setVisibility(View.GONE);
                }
            }

        }
    }
    /**
     * Rebinding every row updates the now-playing indicator after the player changes state
     * elsewhere.
     */
    @Override
    public void refreshAdapter() {

        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Queues every row in the order shown, so a reversed list plays in reverse. The required coins
     * are summed first; for example, costs 2, 0 and 3 need 5 coins in total.
     */
    private void playAll(){
        if(adapter != null){
            if(adapter.musicList != null){
                HashMap<Long,MusicInfo> mlists = new HashMap<>();
                long[] ids = new long[adapter!=null?adapter.musicList.size():0];
                int reqCoins = 0;
                MusicInfo musicInfo = null;
                for(int i = 0; i< ids.length; i++){
                    MusicInfo music = adapter!=null?adapter.musicList.get(i):null;
                    ids[i] = music.id;
                    reqCoins += music.sourceType;
                    // The map is keyed by id, so a duplicate id keeps only its last MusicInfo,
                    // while ids still lists it twice.
                    mlists.put(music.id,music);
                    if(i == 0){
                        musicInfo = music;
                    }
                }
                // musicInfo is only set when the list has at least one row, so an empty list does
                // nothing.
                if (musicInfo != null) {
                    if (RewardAdManager.getInstance(activity).checkCoinsInsufficient(reqCoins)) {
                        return;
                    }
                    MusicPlayerService.playAll(mlists, ids);
                    Intent intent = new Intent(activity, AudioPlayActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }
        }
    }
}
