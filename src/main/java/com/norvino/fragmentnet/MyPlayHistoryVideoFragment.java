/*
 * Shows the current user's type-2 play history as a list, loading it lazily the first time the
 * fragment becomes visible. onCreateView returns only an empty frame. setUserVisibleHint then
 * builds the list content, and HistoryLoadTask reads storage off the main thread and swaps that
 * content into the frame. MyAdapter draws each row with its coin cost, time, image and a marker
 * for the row that matches AppUtils.playingVideoId. Tapping a row opens VideoPlayActivity, while
 * delete and clear-all update HistoryProvider first and then the shown list and the "(共 N 个)"
 * count label.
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
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.norvino.activity.VideoPlayActivity;
import com.norvino.fragment.AttachFragment;
import com.norvino.info.HistoryInfo;
import com.norvino.info.MusicInfo;
import com.norvino.net.NetworkUtils;
import com.norvino.provider.HistoryProvider;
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
import java.util.List;

/**
 * The frame from onCreateView holds either a loading view or contentView, never both once a load
 * finishes, because onPostExecute empties it before adding contentView.
 */
public class MyPlayHistoryVideoFragment extends AttachFragment {
    private MyAdapter adapter;
    private EmptyRecyclerView recyclerView;
    private ImageView playAllIcon;
    private TextView playAllText;
    private TextView playAllNumber;
    private TextView clearAllButton;
    private View loadingView;
    private HistoryLoadTask historyTask;
    private View contentView;
    private FrameLayout frameContainer;
    private RelativeLayout emptyView;
    /**
     * Turns each HistoryInfo.playDate into the string stored in MusicInfo.artistId. Only
     * HistoryLoadTask uses it.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * onPostExecute refills this one instance in place and hands it to each new adapter. Clear-all
     * gives the adapter a separate empty list, so this list keeps old rows until the next load
     * rebuilds the adapter over it.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<>();

    /**
     * Inflates the list content without attaching it to frameContainer; only onPostExecute
     * attaches it. Without network no task runs, so the frame stays empty until reloadData
     * succeeds.
     */
    private void initContentView() {
        contentView = LayoutInflater.from(activity).inflate(R.layout.fragment_myplayhistory, frameContainer, false);
        playAllIcon = contentView.findViewById(R.id.play_all);
        playAllIcon.setImageResource(R.mipmap.icon_vod);  // 设置为看戏视频图标
        
        playAllNumber = contentView.findViewById(R.id.play_all_number);
        playAllText = contentView.findViewById(R.id.play_all_text);
        playAllText.setText("看戏视频");  // 设置为看戏视频文字
        clearAllButton = contentView.findViewById(R.id.clear_all);
        clearAllButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                // Clearing is refused offline, the same check used by delete and play.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle("确定要清空吗?")
                            .setPositiveButton(activity.getString(R.string.sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Storage is cleared before the adapter, for history type 2
                                    // and the saved user id parsed to int.
                                    HistoryProvider.getInstance(activity).clearHistory(2, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));
                                    // adapter is still null until a load has finished while the
                                    // fragment was added, so only the label is reset then.
                                    if (adapter != null) {
                                        adapter.setItems(new ArrayList<MusicInfo>());
                                    }
                                    playAllNumber.setText("(共 0 个)");

                                    dialog.dismiss();
                                }
                            }).setNegativeButton(activity.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                    // AlertDialog creates its buttons during show(), so getButton can only style
                    // them after the chain above has called show().
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));
                }
            }
        });

        recyclerView = contentView.findViewById(R.id.my_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // Row count changes never resize the RecyclerView itself, so it can skip relayout on
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(activity, 1, true);
        recyclerView.addItemDecoration(itemDecoration);
        emptyView = contentView.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);
        // Runs last so that recyclerView, playAllNumber and emptyView already exist when
        // onPostExecute touches them.
        loadHistory();
    }

    /**
     * Each call stacks a new loading view on the frame and starts a new task; historyTask keeps
     * only the latest. onPostExecute's removeAllViews clears every stacked loading view at once.
     */
    private void loadHistory() {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, frameContainer, false);
            frameContainer.addView(loadingView);
            historyTask = new HistoryLoadTask();
            historyTask.execute();
        } else {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void reloadData() {
        if (contentView != null) {
            loadHistory();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        frameContainer = view.findViewById(R.id.loadframe);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && contentView == null) {
            initContentView();
        }
    }

    /**
     * Rows reuse MusicInfo fields for history data: path holds the title, lyricPath the category
     * name, sourceType the coin cost, artistId the formatted play time and artist the image URI.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ArrayList<MusicInfo> items;
        private Activity activity;
        private Bitmap coinBitmap;
        private ImageSpan coinSpan;
        private SpannableString coinText;

        public MyAdapter(Activity activity, ArrayList<MusicInfo> items) {
            this.items = items;
            this.activity = activity;
            // The coin image is decoded once per adapter. getResources needs the fragment
            // attached, which is why onPostExecute builds the adapter only when isAdded.
            coinBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.coin);
            coinSpan = new ImageSpan(this.activity, coinBitmap, ImageSpan.ALIGN_CENTER);
            coinText = new SpannableString("icon");
            // The span covers all four characters of "icon", so the text draws as the coin image
            // alone.
            coinText.setSpan(coinSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Swaps the list reference rather than copying, then redraws every row.
         */
        public void setItems(ArrayList<MusicInfo> musicItems) {
            items = musicItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (null == items) {
                return 0;
            }
            return items.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            MusicInfo item = items.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.titleView.setText(item.path);
            itemHolder.albumView.setText(item.lyricPath);
            // The coin line needs both the setting and a positive coin cost; a cost of 5 shows the
            // coin image followed by " 5".
            if (SettingsManager.getInstance(activity).isHuaweiAdRequired() && item.sourceType > 0) {
                itemHolder.coinView.setVisibility(View.VISIBLE);
                itemHolder.coinView.setText(coinText);
                itemHolder.coinView.append(" " + item.sourceType);
            } else {
                itemHolder.coinView.setVisibility(View.GONE);
            }
            itemHolder.timeView.setText(StringUtils.formatTime(item.artistId));
            if (!StringUtils.isEmpty(item.artist)) {
                // The image URI comes from HistoryInfo.img and is set only when that string is
                // non-empty.
                itemHolder.stateView.setImageURI(Uri.parse(item.artist));
            }
            // The row whose id, cut to int, equals AppUtils.playingVideoId gets the playing marker.
            // onClick sets playingVideoId the same way, so both sides compare the same truncated
            // value.
            if (AppUtils.playingVideoId == (int) item.id) {
                itemHolder.playingIcon.setVisibility(View.VISIBLE);
                itemHolder.playingIcon.setImageResource(R.drawable.loading1);
            } else {
                itemHolder.playingIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // A single row layout serves every position, so viewType is not consulted.
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_my_detail_item, parent, false));
        }

        /**
         * Listeners are attached once per holder and look up the row through getAdapterPosition at
         * click time, so recycled holders act on their current row.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            protected TextView titleView;
            protected TextView albumView;
            SimpleDraweeView stateView;
            ImageView deleteButton;
            protected TextView durationView;
            TintImageView playingIcon;
            protected TextView coinView;
            protected TextView timeView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.song_title);
                albumView = itemView.findViewById(R.id.album_name);
                deleteButton = itemView.findViewById(R.id.my_delete);
                deleteButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        } else {
                            int position = getAdapterPosition();
                            // getAdapterPosition gives -1 while the holder is not bound to a row,
                            // and such clicks do nothing.
                            if (position > -1) {
                                long id = items.get(position).id;
                                // The history row is deleted from storage before the in-memory
                                // list changes. The id is cut to int because removeHistory takes an
                                // int.
                                HistoryProvider.getInstance(activity).removeHistory(2, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), (int) id);
                                // With five rows, deleting position 2 leaves four, and rows 2 and
                                // 3 are rebound to fix their positions. Deleting the last row
                                // makes position equal size, so the range update is skipped.
                                items.remove(position);
                                notifyItemRemoved(position);
                                if (position != items.size()) {
                                    notifyItemRangeChanged(position, items.size() - position);
                                }
                                // The full refresh follows the targeted notifications and redraws
                                // every row regardless.
                                notifyDataSetChanged();
                                // The label follows the adapter's own list, so it stays right even
                                // after clear-all detached it from musicList.
                                playAllNumber.setText("(共 " + items.size() + " 个)");
                            }
                        }
                    }
                });
                stateView = itemView.findViewById(R.id.play_state);
                durationView = itemView.findViewById(R.id.playlist_one_duraion_red);
                // This layout's duration field is always hidden for history rows.
                durationView.setVisibility(View.GONE);
                playingIcon = itemView.findViewById(R.id.my_playing);
                coinView = itemView.findViewById(R.id.coin);
                timeView = itemView.findViewById(R.id.oprtime);
                // A tap anywhere on the row, apart from the delete button which has its own
                // listener, goes to onClick below.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if(!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                final int position = getAdapterPosition();
                if(position > -1) {
                    MusicInfo info = items.get(position);

                    // 检查金币是否足够
                    if (RewardAdManager.getInstance(activity).checkCoinsInsufficient(info.sourceType)) {
                        // 金币不足，直接返回
                        return;
                    }

                    // 金币足够或无需检查，跳转到播放界面
                    AppUtils.playingVideoId = (int) info.id;
                    // setPackage limits the broadcast to receivers in this app. It goes out after
                    // playingVideoId changes, so receivers see the new id.
                    Intent intent = new Intent("com.norvino.videoidchanged");
                    intent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(intent);
                    Intent playIntent = new Intent(activity, VideoPlayActivity.class);
                    // The full long id is passed as a decimal string, although playingVideoId
                    // keeps only its int cast.
                    playIntent.putExtra("danquId", "" + info.id);
                    activity.startActivity(playIntent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    // Redraws rows so the playing marker moves to the tapped row on return.
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads this user's type-2 history off the main thread and copies each entry into a MusicInfo
     * for the adapter. On any exception it returns false, and musicList then takes whatever was
     * added before the failure.
     */
    class HistoryLoadTask extends BackgroundTask<Void, Void, Boolean> {
        /**
         * Filled only inside doInBackground and read only in onPostExecute, so the main thread
         * never sees it while it is still being built.
         */
        private final List<MusicInfo> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Uses the same type 2 and user id lookup as clear and delete, so all three act on
                // the same set of rows.
                List<HistoryInfo> historyInfos = HistoryProvider.getInstance(activity).getHistory(2, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));
                // Rows are built apart from the shown list, which onPostExecute replaces on the main
                // thread.
                for (HistoryInfo historyInfo : historyInfos) {
                    MusicInfo info = new MusicInfo();
                    // gsid becomes the row id that delete and play both cut to int.
                    info.id = historyInfo.gsid;
                    info.path = historyInfo.title;
                    // artistId carries the play time formatted as "yyyy-MM-dd HH:mm:ss", not an
                    // artist id. onBindViewHolder passes it to StringUtils.formatTime for
                    // display.
                    info.artistId = dateFormat.format(historyInfo.playDate);
                    info.artist = historyInfo.img;
                    // playCount is copied into trackNumber, but no row view shows it.
                    info.trackNumber = historyInfo.playCount;
                    info.lyricPath = historyInfo.cateName;
                    info.sourceType = historyInfo.coin;
                    loaded.add(info);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // The false result is never read, because onPostExecute shows loaded the same way
                // on success or failure.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            musicList.clear();
            musicList.addAll(loaded);
            // The count label is set even when the fragment is detached, since contentView exists
            // once initContentView has run.
            playAllNumber.setText("(共 " + musicList.size() + " 个)");
            // Without this guard the adapter constructor's getResources call would throw on a
            // detached fragment.
            if (isAdded()) {
                adapter = new MyAdapter(activity, musicList);
                recyclerView.setAdapter(adapter);
            }
            // Clearing first removes the loading views and any earlier contentView. This lets
            // reloadData re-add contentView without it already having a parent.
            frameContainer.removeAllViews();
            frameContainer.addView(contentView);
        }
    }
}
