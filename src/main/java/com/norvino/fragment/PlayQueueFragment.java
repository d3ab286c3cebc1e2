/*
 * Shows the current play queue in a frameless dialog anchored to the bottom of the screen, and
 * lets the user change play mode, reverse the order, clear the queue, delete a track, open a
 * per-track menu or tap a track to play it. onCreate gets the shared provider and handler and
 * registers a broadcast receiver, which onDestroy unregisters. onCreateView styles the dialog
 * window and shows a loading view. It then builds the track list off the main thread from
 * MusicPlayerService's id map and id order. When loading finishes, it swaps in the content view
 * and sizes the dialog to the row count. The adapter keeps the same ArrayList object as musicList,
 * so reversing it or deleting rows changes what both of them see.
 */
package com.norvino.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvino.R;
import com.norvino.handler.ContextHandler;
import com.norvino.info.MusicInfo;
import com.norvino.provider.LocalMusicProvider;
import com.norvino.service.MediaService;
import com.norvino.service.MusicPlayerService;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.RewardAdManager;
import com.norvino.util.SettingsManager;
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.SafeClickListener;
import com.norvino.widget.jump.widgets.TintImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PlayQueueFragment extends AttachDialogFragment{

    private RecyclerView recyclerView;
    private PlayQueueAdapter adapter;

    private FrameLayout loadFrame;
    private View loadingView;
    private View contentView;

    private LinearLayoutManager layoutManager;
    private LinearLayout playingModeLayout, cancelLayout;
    private TextView playListNumberText, clearAllText;
    private ImageView playingModeIcon;

    private Handler handler;
    /**
     * Number of queued tracks shown in the play-mode label. It is set after loading and after each
     * single-row delete.
     */
    private int trackCount;


    /**
     * musicById and musicList are written in the background task and read on the main thread in
     * onPostExecute. Both stay null when the service reports an empty or null map.
     */
    private HashMap<Long, MusicInfo> musicById = null;
    private ArrayList<MusicInfo> musicList = null;


    private TextView orderText;
    /**
     * Only 0 or 1. It picks the order label text and has no effect on how the list is ordered.
     */
    private int sortOrder = 0;

    private DividerItemDecoration itemDecoration;

    private LocalMusicProvider queueProvider;



    /**
     * Sets the window height to fit at most five rows plus the fixed header and footer, so longer
     * queues scroll inside the list. If dipToPxFloat(66) returns 132 and dipToPxFloat(96) returns
     * 192, then 8 tracks cap at 5 rows: 5 * (132 + 1) = 665, plus 192 plus 3 gives 860 px. With no
     * list loaded, itemNumber stays 0 and only 192 + 3 is used.
     */
    private void resizeDialog() {
        // 获取对话框的窗口对象
        int itemNumber = 0;
        if (musicList != null) {
            itemNumber = musicList.size() > 5 ? 5 : musicList.size();
        }

        // The dialog or its window can be null when the fragment isn't showing a dialog, so
        // resizing is skipped in that case.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog()
                    .getWindow()
                    .setLayout(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            (int) (itemNumber * (AppUtils.dipToPxFloat(66) + 1))
                                    + (int) AppUtils.dipToPxFloat(96) + 3);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the default dialog frame so the custom style and transparent
        // background control the look.
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);

        queueProvider = LocalMusicProvider.getInstance(activity);
        handler = ContextHandler.getInstance(activity);

        IntentFilter stateSetFilter = new IntentFilter();
        stateSetFilter.addAction("com.norvino.change_music");
        stateSetFilter.addAction("com.norvino.playstatechanged");
        // The receiver is registered here for the fragment's whole life and is unregistered in
        // onDestroy. Those two calls must stay paired, or the activity leaks the receiver or
        // throws on unregister.
        activity.registerReceiver(changeReceiver, stateSetFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 去除Dialog默认的Title头部
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        //透明化主题的背景
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // The gravity places the sheet at the bottom edge. The width and height are set later by
        // resizeDialog once the row count is known.
        WindowManager.LayoutParams lp = this.getDialog().getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER;// 设置对话框显示在底部及水平居中
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().getWindow().setAttributes(lp);
        this.getDialog().setCanceledOnTouchOutside(true);

        // The root view is a frame that holds the loading view first and the real content after
        // loading. Content is inflated into loadFrame's layout params but not attached yet.
        View rootView = inflater.inflate(R.layout.load_framelayout,
                container, false);
        loadFrame = (FrameLayout) rootView.findViewById(R.id.loadframe);


        contentView = LayoutInflater.from(activity).inflate(R.layout.fragment_queue,
                loadFrame, false);


        playingModeLayout = (LinearLayout) contentView.findViewById(R.id.playing_mode_layout);
        playingModeLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The mode is toggled in the service first, so updatePlayModeText reads the new
                // mode. The label reuses trackCount, which is 0 until loading finishes.
                MusicPlayerService.togglePlayMode();
                updatePlayModeText(trackCount);
                Intent intentMode = new Intent("com.norvino.playmodechanged");
                // setPackage limits delivery of the broadcast to this app's own receivers.
                intentMode.setPackage(activity.getPackageName());
                activity.sendBroadcast(intentMode);
            }
        });
        playListNumberText = (TextView) contentView.findViewById(R.id.play_list_number);
        playingModeIcon = (ImageView) contentView.findViewById(R.id.playing_mode);


        orderText = (TextView) contentView.findViewById(R.id.order);
        orderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label flips on every tap. The list is reversed in place only once the
                // adapter exists, and because the adapter holds the same list object, updateItems
                // just triggers a full rebind.
                if (sortOrder == 0) {
                    orderText.setText("倒序⬇");
                    sortOrder = 1;
                } else {
                    orderText.setText("顺序⬆");
                    sortOrder = 0;
                }
                if (adapter != null) {
                    Collections.reverse(musicList);
                    adapter.updateItems(musicList);
                    MusicPlayerService.saveQueueOrder();
                }
            }
        });


        clearAllText = (TextView)contentView.findViewById(R.id.playlist_clear_all);
        // Clearing asks for confirmation first. The positive button tears down playback in the
        // same order the single-row delete uses for the last track.
        clearAllText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("确定要清空播放列表吗?")
                        .setPositiveButton(activity
                                        .getString(R.string.sure),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }

                                        // Playback is stopped and the service queue cleared before
                                        // MediaService gets the stop action, and then the
                                        // provider's stored tracks are cleared and the sheet
                                        // closes.
                                        MusicPlayerService.stopPlayback();
                                        MusicPlayerService.clearQueue();
                                        Intent intentStop = new Intent(activity, MediaService.class);
                                        intentStop.setAction("com.norvino.stop");
                                        // From API 26 a service started while the app may be in
                                        // the background has to use startForegroundService, so the
                                        // start call is chosen by SDK level.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            activity.startForegroundService(intentStop);
                                        } else {
                                            activity.startService(intentStop);
                                        }
                                        queueProvider.clearTracks();
                                        PlayQueueFragment.this.dismiss();

                                    }

                                }

                        )
                        .setNegativeButton(
                                activity.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                        dialog.dismiss();
                                    }

                                })
                        .show();


                // AlertDialog buttons exist only after show(), so the button styling has to come
                // after the builder's show call.
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextSize(18);
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));

                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextSize(18);
                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));




            }
        });

        cancelLayout = (LinearLayout) contentView.findViewById(R.id.cancel_layout);
        cancelLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismiss();
            }
        });

        recyclerView = (RecyclerView) contentView.findViewById(R.id.play_list);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);


        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);


        // Loading runs off the main thread. doInBackground only fills fields, and all view work
        // happens in onPostExecute on the main thread.
        new BackgroundTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                musicById = MusicPlayerService.getPlaylistMap();
                if (musicById != null && musicById.size() > 0) {
                    // 得到正在播放列表的音乐ID;
                    long[] musicIds = MusicPlayerService.getPlaylistIds();
                    // musicList follows the id array's order, not the map's. An id missing from
                    // the map adds a null entry.
                    int idCount = musicIds.length;

                    musicList = new ArrayList<>();
                    for (int i = 0; i < idCount; i++) {
                        musicList.add(musicById.get(musicIds[i]));
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // An empty or null queue creates no adapter, but the content view still replaces
                // the loading view and the dialog is sized for zero rows.
                if (musicList != null && musicList.size() > 0) {
                    // isAdded guards against the fragment being detached while loading ran, since
                    // the adapter needs activity resources.
                    if (isAdded()) {


                        adapter = new PlayQueueAdapter(musicList);
                        recyclerView.setAdapter(adapter);

                        itemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, false);
                        recyclerView.addItemDecoration(itemDecoration);

                        trackCount = musicList.size();
                        updatePlayModeText(trackCount);
                        // 查找正在播放的歌曲
                        for (int i = 0; i < musicList.size(); i++) {
                            MusicInfo info = musicList.get(i);
                            if (info != null) {
                                if (MusicPlayerService.getCurrentId() == info.id) {
                                    recyclerView.scrollToPosition(i);
                                }
                            }
                        }


                    }
                }
                // The loading view is dropped and the content view attached whether or not any
                // tracks loaded.
                loadFrame.removeAllViews();
                loadFrame.addView(contentView);

                resizeDialog();
            }

        }.execute();

        return rootView;
    }

    /**
     * The three play modes each set an icon and a label with the track count. Any other value
     * leaves both views unchanged.
     */
    private void updatePlayModeText(int trackCount) {
        switch (MusicPlayerService.getPlayMode()) {
            case MediaService.MODE_SHUFFLE: {
                playingModeIcon.setImageResource(R.drawable.play_queen_shuffle_blue);
                playListNumberText.setText("顺序播放（" + trackCount + "）");
                break;
            }
            case MediaService.MODE_ONE: {
                playingModeIcon
                        .setImageResource(R.drawable.play_queen_one_blue);
                playListNumberText.setText("单曲循环（" + trackCount + "）");
                break;
            }
            case MediaService.MODE_LOOP: {
                playingModeIcon
                        .setImageResource(R.drawable.play_queen_loop_blue);
                playListNumberText.setText("列表循环（" + trackCount + "）");
                break;
            }
        }
    }

    /**
     * Binds each MusicInfo to a queue row and handles the row's play, delete and menu actions.
     * items is the fragment's musicList object, so edits made here also change musicList.
     */
    class PlayQueueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<MusicInfo> items;

        /**
         * The three icon bitmaps and spans are decoded once per adapter and reused by every row,
         * not decoded on each bind.
         */
        private Bitmap timeIconBitmap, countIconBitmap, coinIconBitmap;
        private ImageSpan timeIconSpan, countIconSpan, coinIconSpan;
        private SpannableString timeText, countText, coinText;

        /**
         * Every row reports the same view type, so onCreateViewHolder always inflates the same row
         * layout.
         */
        private int viewType = 1;

        public PlayQueueAdapter(ArrayList<MusicInfo> items) {
            this.items = items;
            timeIconBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_show_time);
            timeIconSpan = new ImageSpan(activity, timeIconBitmap, DynamicDrawableSpan.ALIGN_CENTER);
            timeText = new SpannableString("icon");
            // The span covers all four characters of the placeholder "icon", so the text shows
            // only the image. The same applies to the count and coin spans.
            timeText.setSpan(timeIconSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            countIconBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_show_count);
            countIconSpan = new ImageSpan(activity, countIconBitmap, DynamicDrawableSpan.ALIGN_CENTER);
            countText = new SpannableString("icon");
            countText.setSpan(countIconSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            coinIconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.coin);
            coinIconSpan = new ImageSpan(activity, coinIconBitmap, DynamicDrawableSpan.ALIGN_CENTER);
            coinText = new SpannableString("icon");
            coinText.setSpan(coinIconSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }


        public void updateItems(ArrayList<MusicInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        /**
         * Rows are recycled, so each bind resets every text, visibility and color it touches. A
         * holder bound before to another track keeps nothing stale.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PlayQueueViewHolder) {
                final MusicInfo musicInfo = items.get(position);
                final PlayQueueViewHolder vh = (PlayQueueViewHolder) holder;

                vh.musicNameView.setText(items.get(position).path);
                // setText resets the view to the icon span before the value is appended, so
                // rebinding never adds text twice.
                vh.durationView.setText(timeText);
                String duration = items.get(position).album;
                vh.durationView.append(" " + duration);


                vh.listenCountView.setText(countText);
                int count = items.get(position).trackNumber;

                int cou = 0;
                // Counts above 10000 use integer division with the 万 suffix, so 23456 shows as "
                // 2万". A count of exactly 10000 takes the else branch and shows as " 10000".
                if (count > 10000) {
                    cou = count / 10000;
                    vh.listenCountView.append(" " + cou +"万");
                } else {
                    vh.listenCountView.append(" " + items.get(position).trackNumber);
                }

                // The coin view is shown only when the setting is on and sourceType is positive,
                // and it shows sourceType after the coin icon. Every other case hides it.
                if (SettingsManager.getInstance(activity).isHuaweiAdRequired()) {
                    if (musicInfo.sourceType > 0) {
                        vh.coinView.setVisibility(View.VISIBLE);
                        vh.coinView.setText(coinText);
                        vh.coinView.append(" " + musicInfo.sourceType);
                    } else {
                        vh.coinView.setVisibility(View.GONE);
                    }
                } else {
                    vh.coinView.setVisibility(View.GONE);
                }


                String cateName = items.get(position).lyricPath;
                vh.albumView.setText(cateName);

                // 如果是正在播放的歌曲，则将名字变为红色，并显示红色播放图标;
                if (MusicPlayerService.getCurrentId() == musicInfo.id) {
                    vh.trackNumberView.setVisibility(View.GONE);
                    vh.playStateView.setVisibility(View.VISIBLE);

                    if (MusicPlayerService.isPlaying()) {
                        vh.playStateView.setImageResource(R.drawable.list_loading);
                    }else {
                        vh.playStateView.setImageResource(R.drawable.loading1);
                    }

                    vh.musicNameView.setTextColor(ContextCompat.getColor(activity, R.color.text_color_red));
                } else {
                    vh.playStateView.setVisibility(View.GONE);
                    vh.trackNumberView.setVisibility(View.VISIBLE);
                    vh.trackNumberView.setText(position + 1 + "");

                    vh.musicNameView.setTextColor(ContextCompat.getColor(activity, R.color.text_color));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PlayQueueViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_playqueue_item, parent, false));

        }


        /**
         * Holds one row's views. Click handlers are set once here and read the row's current
         * adapter position when they fire, not the position it was bound at.
         */
        class PlayQueueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TintImageView playStateView;
            TextView trackNumberView, musicNameView, albumView, durationView,
                    listenCountView,
                    coinView;
            ImageView deleteButton, popupMenuButton;

            public PlayQueueViewHolder(View itemView) {
                super(itemView);

                playStateView = (TintImageView) itemView.findViewById(R.id.play_state);
                trackNumberView = (TextView) itemView.findViewById(R.id.trackNumber);
                deleteButton = (ImageView) itemView.findViewById(R.id.play_list_delete);
                popupMenuButton = (ImageView) itemView.findViewById(R.id.popup_menu);

                musicNameView = (TextView) itemView.findViewById(R.id.play_list_musicname);
                durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                listenCountView = (TextView) itemView.findViewById(R.id.playlist_listen_count_red);
                coinView = (TextView) itemView.findViewById(R.id.coin);

                albumView = (TextView) itemView.findViewById(R.id.albumname);

                itemView.setOnClickListener(this);

                deleteButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        // Deleting when only one row remains, whatever the tapped position, clears
                        // everything the same way as clear-all and closes the sheet without
                        // touching the adapter.
                        if (items.size() == 1) {
                            MusicPlayerService.stopPlayback();
                            MusicPlayerService.clearQueue();
                            Intent intentStop = new Intent(activity, MediaService.class);
                            intentStop.setAction("com.norvino.stop");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                activity.startForegroundService(intentStop);
                            } else {
                                activity.startService(intentStop);
                            }
                            queueProvider.clearTracks();
                            PlayQueueFragment.this.dismiss();
                            return;
                        }

                        // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) when the holder
                        // is no longer tied to an adapter position, so those taps are ignored.
                        int position = getAdapterPosition();
                        if (position > -1) {
                            // 取得song id
                            long trackID = items.get(position).id;
                            // 从列表移除。
                            items.remove(position);
                            notifyItemRemoved(position);
                            int size = items.size();
                            // Rows after the removed one show position + 1, so they are rebound to
                            // renumber them. With 6 rows and position 2 removed, size becomes 5
                            // and positions 2 to 4 are rebound. No range is needed when the last
                            // row is removed.
                            if (position != size) {
                                notifyItemRangeChanged(position, size - position);
                            }

                            // The track id is read before removal, so the service queue and the
                            // provider both drop the same track the row showed.
                            MusicPlayerService.removeFromQueue(trackID);
                            queueProvider.deleteTrack(trackID);
                            notifyDataSetChanged();
                            trackCount = items.size();
                            updatePlayModeText(trackCount);
                            // 如果正在播放的歌曲要删除，则暂停
                            if (MusicPlayerService.isPlaying()) {
                                if (MusicPlayerService.getCurrentId() == trackID) {
                                    MusicPlayerService.pause();

                                }
                            }

                            // The row count may now be under five, so the dialog height is
                            // recomputed.
                            resizeDialog();
                        }
                    }
                });

                popupMenuButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        int position = getAdapterPosition();
                        if (position > -1) {
                            // The menu gets the row's MusicInfo and the argument 1, and is shown
                            // through the activity's support fragment manager. That means activity
                            // must be an AppCompatActivity.
                            MoreFragment moreMenuFragment = MoreFragment.newInstance(items.get(position), 1);
                            moreMenuFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "morefragment");
                        }

                    }
                });
            }


            @Override
            public void onClick(View view) {
                // Playback starts 70 ms later on the shared handler. The position is read again
                // inside the runnable because the row may have moved or been removed during the
                // delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int position = getAdapterPosition();
                        if (position < 0) {
                            return;
                        }
                        // The track plays only when checkCoinsInsufficient returns false for the
                        // track's sourceType. Otherwise the tap does nothing here.
                        if (!RewardAdManager.getInstance(activity).checkCoinsInsufficient(items.get(position).sourceType)) {
                            MusicPlayerService.playAt(position);
                        }
                    }
                }, 70L);
            }
        }
    }

    /**
     * Both actions trigger a full rebind so the highlighted row and its play or pause icon follow
     * the service's current track and state. Broadcasts that arrive before loading finishes are
     * ignored because the adapter is still null.
     */
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.norvino.change_music") || action.equals("com.norvino.playstatechanged")) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };


    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate before the fragment is torn down.
        activity.unregisterReceiver(changeReceiver);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
