/*
 * Shows the signed-in user's play history as a list that can be played whole, played from a tapped
 * row, pruned row by row or cleared. The view is built lazily: onCreateView or setUserVisibleHint
 * calls initViews, which wires the header buttons and list and then calls loadHistory. loadHistory
 * stacks a loading view in the frame and starts LoadHistoryTask, which reads HistoryProvider rows
 * off the main thread and maps each one into a MusicInfo. On the main thread the task refills
 * musicList, builds a new MyAdapter and puts contentView back in the frame. Playback goes through
 * a RewardAdManager coin check, then MusicPlayerService.playAll, then opens AudioPlayActivity.
 */
package com.norvino.fragmentnet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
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
import com.norvino.info.HistoryInfo;
import com.norvino.info.MusicInfo;
import com.norvino.net.NetworkUtils;
import com.norvino.provider.HistoryProvider;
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
import java.util.HashMap;
import java.util.List;

public class MyPlayHistoryUnitStoryFragment extends AttachFragment {
    /**
     * Rows shown by the adapter. onPostExecute clears and refills this same list and hands it to a
     * new MyAdapter, so row deletions in the adapter remove from it too, until the clear button
     * gives the adapter a fresh empty list instead.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<>();
    /**
     * Used only in LoadHistoryTask.doInBackground, to turn each playDate into the text stored in
     * MusicInfo.artistId.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private FrameLayout loadFrameLayout;
    private View loadingView;
    private View contentView;
    private EmptyRecyclerView recyclerView;
    private RelativeLayout emptyView;
    private LoadHistoryTask loadTask;

    private TextView playAllNumber;
    private LinearLayout playAllLayout;
    private TextView clearAllButton;

    private MyAdapter adapter;

    /**
     * Rebinds every row, which also redraws the playing marker; it does nothing before the first
     * load has built an adapter.
     */
    @Override
    public void refreshAdapter() {
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void reloadData() {
        // contentView stays null until initViews runs, so a reload asked for before the page is
        // first shown is dropped; initViews starts its own load.
        if (contentView != null) {
            loadHistory();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.load_framelayout, container, false);

        loadFrameLayout = (FrameLayout) v.findViewById(R.id.loadframe);

        // Views are built here if the fragment is already visible when its view is created;
        // otherwise setUserVisibleHint builds them when it is first shown.
        if (super.getUserVisibleHint()) {
            initViews();
        }

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page whose view was built while hidden is built when it is first shown.
        if (isVisibleToUser && loadFrameLayout != null && contentView == null) {
            initViews();
        }
    }

    /**
     * Needs loadFrameLayout to be set first. contentView is inflated without being attached, and
     * it only enters the frame when LoadHistoryTask finishes.
     */
    private void initViews() {
        contentView = LayoutInflater.from(activity).inflate(R.layout.fragment_myplayhistory, loadFrameLayout, false);
        playAllNumber = (TextView) contentView.findViewById(R.id.play_all_number);
        playAllLayout = (LinearLayout) contentView.findViewById(R.id.play_all_layout);
        playAllLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                playAll();
            }
        });
        clearAllButton = (TextView) contentView.findViewById(R.id.clear_all) ;
        clearAllButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Confirming clears the stored history for this user, then empties the list by
                // handing the adapter a new empty list rather than clearing musicList.
                AlertDialog dlg = new AlertDialog.Builder(activity).setTitle("确定要清空吗?").setPositiveButton(
                        activity.getString(R.string.sure),
                        new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passes the same first argument 1 and numeric user id as the load
                                // and delete calls, so it clears the same rows that
                                // LoadHistoryTask reads.
                                HistoryProvider.getInstance(activity).clearHistory(1, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));
                                if (null != adapter)
                                    adapter.setItems(new ArrayList<MusicInfo>());
                                playAllNumber.setText("(共 " + 0 + " 个)");
                                dialog.dismiss();
                            }
                        }).setNegativeButton(
                        activity.getString(R.string.cancel),
                        new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

                // AlertDialog creates its buttons only once show() has run, which is why this
                // styling comes after show().
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));
                dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));
            }
        });

        recyclerView = (EmptyRecyclerView) contentView.findViewById(R.id.my_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration decoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, true);
        recyclerView.addItemDecoration(decoration);
        emptyView = (RelativeLayout) contentView.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);

        loadHistory();
    }

    /**
     * Without a network nothing loads and the frame keeps what it shows. With one, the loading
     * view sits on top in the frame until onPostExecute removes every child.
     */
    private void loadHistory() {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrameLayout, false);
            loadFrameLayout.addView(loadingView);
            loadTask = new LoadHistoryTask();
            loadTask.execute();
        } else {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 播放全部，并且进入播放页面
     */
    private void playAll() {
        if (null == adapter) {
            return;
        }

        ArrayList<MusicInfo> items = adapter.items;
        if (null == items) {
            return;
        }

        long[] musicids;
        MusicInfo firstItem = null;
        // num comes from adapter.items, which was already checked for null above.
        int num = adapter != null ? adapter.items.size() : 0;
        musicids = new long[num];
        HashMap<Long, MusicInfo> musicInfoMap = new HashMap<Long, MusicInfo>();
        int totalCoins = 0;

        MusicInfo mi;
        for (int i = 0; i < num; i++) {
            mi = adapter.items.get(i);
            musicids[i] = mi.id;
            // sourceType holds each row's coin cost, and the sum is checked once for the whole
            // list. For example, rows costing 2, 0 and 3 need 5 coins.
            totalCoins += mi.sourceType;
            // The ids array keeps the list order, and the map pairs each id with its row; both go
            // to playAll together.
            musicInfoMap.put(musicids[i], mi);

            if (i == 0)
                firstItem = mi;
        }

        // firstItem is null only when the list is empty, so an empty history starts nothing and
        // opens no player.
        if (null != firstItem) {
            // 检查金币是否足够
            if (RewardAdManager.getInstance(activity).checkCoinsInsufficient(totalCoins)) {
                return;
            }
            MusicPlayerService.playAll(musicInfoMap, musicids);

            Intent intent = new Intent(activity, AudioPlayActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
        }
    }

    /**
     * position comes from getAdapterPosition, which returns -1 when the row is no longer bound, so
     * such taps do nothing.
     */
    private void startPlaybackAt(List<MusicInfo> musicInfos, int position) {
        if (position > -1) {
            MusicInfo mi = musicInfos.get(position);

            // A one-song queue is started only when no song is current (id below zero) or a
            // different song is current. Tapping the song that is already current, say id 5 while
            // id 5 is loaded, skips the coin check and just opens the player. A current id of
            // exactly 0 also skips starting playback.
            if (MusicPlayerService.getCurrentId() < 0 || (MusicPlayerService.getCurrentId() > 0 && mi.id != MusicPlayerService.getCurrentId())) {
                // 检查金币是否足够
                if (RewardAdManager.getInstance(activity).checkCoinsInsufficient(mi.sourceType)) {
                    return;
                }
                HashMap<Long, MusicInfo> map = new HashMap<>();
                long[] ids = new long[1];
                map.put(mi.id, mi);
                ids[0] = mi.id;
                MusicPlayerService.playAll(map, ids);
            }

            Intent intent = new Intent(activity, AudioPlayActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
        }
    }

    /**
     * Each run builds rows into its own loaded list. The shared musicList is only touched on the
     * main thread in onPostExecute.
     */
    class LoadHistoryTask extends BackgroundTask<Void, Void, Boolean> {
        private final List<MusicInfo> loaded = new ArrayList<>();
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // This runs off the main thread. Rows are built apart from the shared musicList that
                // the adapter holds, which onPostExecute replaces on the main thread, so a reload
                // replaces the rows instead of appending to them.
                List<HistoryInfo> infos = HistoryProvider.getInstance(activity).getHistory(1, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));
                for (HistoryInfo hi : infos) {
                    MusicInfo mi = new MusicInfo();
                    // MusicInfo fields hold history data here. id holds gsid, path the title,
                    // quality the album id and title the album name. artist holds the image URL,
                    // album the duration text, coverUrl the audio URL, lyricPath the category name
                    // and sourceType the coin cost.
                    mi.id = hi.gsid;
                    mi.path = hi.title;
                    mi.downloaded = false;
                    mi.quality = hi.albumId;
                    mi.title = hi.albumName;
                    // playDate is turned into "yyyy-MM-dd HH:mm:ss" text here. The row later
                    // reformats that text for display.
                    mi.artistId = dateFormat.format(hi.playDate);
                    mi.artist = hi.img;
                    mi.album = hi.duration;
                    mi.coverUrl = hi.audio;
                    mi.lyricPath = hi.cateName;
                    mi.sourceType = hi.coin;
                    loaded.add(mi);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The Boolean result is not read, so any rows added to loaded before an exception are
            // still shown.
            super.onPostExecute(aBoolean);
            musicList.clear();
            musicList.addAll(loaded);

            playAllNumber.setText("(共 " + musicList.size() + " 个)");

            // When the fragment is not added, no adapter is built, but the frame still switches to
            // contentView below.
            if (isAdded()) {
                adapter = new MyAdapter(activity, musicList);
                recyclerView.setAdapter(adapter);
            }

            // removeAllViews drops the loading view and any contentView left from an earlier load,
            // so contentView is added to the frame exactly once.
            loadFrameLayout.removeAllViews();
            loadFrameLayout.addView(contentView);
        }
    }

    /**
     * Binds each MusicInfo to a fragment_my_detail_item row and handles row taps and deletes.
     * items is either musicList itself or a list given through setItems.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<MusicInfo> items;
        private Activity activity;

        private Bitmap timeIcon;
        private ImageSpan timeSpan;
        private SpannableString timeText;

        private Bitmap coinIcon;
        private ImageSpan coinSpan;
        private SpannableString coinText;

        /**
         * The two icon texts are built once and shared by every row. In each SpannableString an
         * ImageSpan, centred on the text, covers all four placeholder characters, so setText shows
         * only the icon and append then adds the value after it.
         */
        public MyAdapter(Activity activity, ArrayList<MusicInfo> items) {
            this.items = items;
            this.activity = activity;
            timeIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_show_time);
            timeSpan = new ImageSpan(this.activity, timeIcon, DynamicDrawableSpan.ALIGN_CENTER);
            timeText = new SpannableString("icon");
            timeText.setSpan(timeSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            coinIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.coin);
            coinSpan = new ImageSpan(this.activity, coinIcon, DynamicDrawableSpan.ALIGN_CENTER);
            coinText = new SpannableString("icon");
            coinText.setSpan(coinSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Replaces the reference without copying it, then rebinds every row.
         */
        public void setItems(ArrayList<MusicInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MusicInfo info = items.get(position);
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.titleText.setText(info.path);
            // A row with no album name shows the category name from lyricPath instead.
            if (StringUtils.isNotEmpty(info.title)) {
                viewHolder.albumText.setText("专辑：" + info.title);
            } else {
                viewHolder.albumText.setText(info.lyricPath);
            }

            viewHolder.durationText.setText(timeText);
            viewHolder.durationText.append(" " + info.album);

            // The coin cost shows only when the settings flag checked here is on and the row costs
            // more than 0. Every other case sets the view to GONE, so a recycled row never keeps
            // an old cost.
            if (SettingsManager.getInstance(activity).isHuaweiAdRequired()) {
                if (info.sourceType > 0) {
                    viewHolder.coinText.setVisibility(View.VISIBLE);
                    viewHolder.coinText.setText(coinText);
                    viewHolder.coinText.append(" " + info.sourceType);
                } else {
                    viewHolder.coinText.setVisibility(View.GONE);
                }
            } else {
                viewHolder.coinText.setVisibility(View.GONE);
            }

            viewHolder.timeText.setText(StringUtils.formatTime(info.artistId));
            if (!StringUtils.isEmpty(info.artist))
                viewHolder.stateImage.setImageURI(Uri.parse(info.artist));

            // 正在播放动画
            if (MusicPlayerService.getCurrentId() == info.id) {
                // The marker shows only for the song that is current in MusicPlayerService, with
                // list_loading while it plays and loading1 otherwise.
                viewHolder.playingIcon.setVisibility(View.VISIBLE);
                if (MusicPlayerService.isPlaying()) {
                    viewHolder.playingIcon.setImageResource(R.drawable.list_loading);
                } else {
                    viewHolder.playingIcon.setImageResource(R.drawable.loading1);
                }
            } else {
                viewHolder.playingIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_my_detail_item, parent, false));
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView titleText;
            protected TextView albumText;
            ImageView deleteButton;
            SimpleDraweeView stateImage;
            protected TextView durationText;
            TintImageView playingIcon;
            protected TextView coinText;
            protected TextView timeText;

            public ItemViewHolder(View view) {
                super(view);
                titleText = (TextView) view.findViewById(R.id.song_title);
                albumText = (TextView) itemView.findViewById(R.id.album_name);
                deleteButton = (ImageView) view.findViewById(R.id.my_delete);
                deleteButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // getAdapterPosition returns -1 while the row is being removed or is not
                        // laid out, so such clicks are ignored.
                        int pos = getAdapterPosition();
                        if (pos > -1) {
                            // The song id is narrowed to int for the delete call, so an id above
                            // the int range wraps.
                            long id = items.get(pos).id;
                            HistoryProvider.getInstance(activity).removeHistory(1, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), (int) id);
                            // This removes from the list the adapter shows, which is musicList
                            // itself after a normal load.
                            items.remove(pos);
                            notifyItemRemoved(pos);
                            if (pos != items.size()) // Don't need to do this if we removed the final item in the list.
                                notifyItemRangeChanged(pos, items.size() - pos);
                            notifyDataSetChanged();
                            // The header count follows the rows that remain.
                            playAllNumber.setText("(共 " + items.size() + " 个)");
                        }
                    }
                });
                stateImage = (SimpleDraweeView) view.findViewById(R.id.play_state);
                durationText = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                playingIcon = (TintImageView) view.findViewById(R.id.my_playing);
                coinText = (TextView) view.findViewById(R.id.coin);
                timeText = (TextView) itemView.findViewById(R.id.oprtime);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Passes the adapter's own items, so the tapped position indexes the list that is
                // actually shown.
                startPlaybackAt(items, getAdapterPosition());
            }
        }
    }
}
