/*
 * Shows the current user's favorite albums as a list inside a frame that holds a loading view
 * until data arrives. When the page becomes visible and its frame exists, initContentView builds
 * the list screen once, wires the clear-all button and calls loadData. loadData adds a loading
 * view and runs LoadFavoritesTask, which reads the stored favorite records for the user id and
 * maps each into a MusicInfo row. onPostExecute copies the rows into musicList, builds a fresh
 * MyAdapter over it and swaps the loading view for the content view. Every action first checks for
 * a network and shows a toast when there is none.
 */
package com.norvino.fragmentnet;

import android.app.Activity;
import android.content.DialogInterface;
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
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.OneSeriesDetailActivity;
import com.norvino.fragment.AttachFragment;
import com.norvino.info.FavoriteRecord;
import com.norvino.info.MusicInfo;
import com.norvino.net.NetworkUtils;
import com.norvino.provider.FavoriteProvider;
import com.norvino.util.BackgroundTask;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.EmptyRecyclerView;
import com.norvino.widget.SafeClickListener;
import com.norvino.widget.jump.widgets.TintImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyFavoriteSeriesStoryFragment extends AttachFragment {
    private View loadingView;
    private EmptyRecyclerView recyclerView;
    private View contentView;
    private MyAdapter adapter;
    private FrameLayout loadFrame;
    private ImageView playAllImage;
    private TextView playAllText,playAllNumber;
    private TextView clearAllButton;
    private TextView orderText;
    private RelativeLayout emptyView;
    private LoadFavoritesTask loadTask;
    /**
     * Formats each record's scDate in doInBackground into the string kept in MusicInfo.artistId.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * This list is filled on the main thread from each load and then handed to the adapter as its
     * backing list. Deletes in the adapter therefore mutate this same list.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();



    /**
     * Reached only while contentView is null, so it runs at most once per fragment; loadFrame must
     * already exist because it supplies the layout params for the inflate. The content view is
     * built here but attached only by onPostExecute once loading ends.
     */
    private void initContentView() {
        contentView = LayoutInflater.from(activity).inflate(R.layout.fragment_myfavorite, loadFrame, false);
        orderText = (TextView) contentView.findViewById(R.id.order);
        orderText.setVisibility(View.GONE);
        playAllImage = (ImageView) contentView.findViewById(R.id.play_all);
        playAllImage.setImageResource(R.mipmap.myalbum_blue);
        playAllText = (TextView) contentView.findViewById(R.id.play_all_text);
        playAllText.setText("收藏的专辑");
        playAllNumber = (TextView) contentView.findViewById(R.id.play_all_number);
        clearAllButton = (TextView) contentView.findViewById(R.id.clear_all);
        clearAllButton.setOnClickListener(new SafeClickListener() {
            public void onSafeClick(View v) {
                // Clearing needs a network, like every other action here; otherwise only a toast
                // is shown.
                if (NetworkUtils.isNetworkAvailable(activity)){
                    AlertDialog clearDialog = new AlertDialog.Builder(activity)
                            .setTitle("确定要清空吗?")
                            .setPositiveButton(activity.getString(R.string.sure),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Removes every favorite of the same type 2 that the
                                            // load and the row deletes use, for the user id from
                                            // SettingsManager turned into an int by
                                            // StringUtils.toInt.
                                            FavoriteProvider.getInstance(activity).removeFavoritesByType(2,
                                                    StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));
                                            // The adapter exists only after a load has finished,
                                            // so a clear before that still removes the stored
                                            // favorites but leaves the list alone.
                                            if (adapter!=null)adapter.setItems(new ArrayList<MusicInfo>());
                                            playAllNumber.setText("(共 0 个)");
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    // AlertDialog creates its buttons only once shown, so the buttons are styled
                    // after show(); before it getButton would return null.
                    clearDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                    clearDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity,R.color.dialogSureBg));
                    clearDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                    clearDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity,R.color.dialogCancelBg));
                }else {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                }

            }
        });
        recyclerView = (EmptyRecyclerView) contentView.findViewById(R.id.my_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(activity,
                1, true);
        recyclerView.addItemDecoration(itemDecoration);
        emptyView = (RelativeLayout) contentView.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);
        // Loading starts only after recyclerView and playAllNumber are set, since onPostExecute
        // writes to both.
        loadData();
    }

    /**
     * Binds MusicInfo rows to a single row layout, with delete and open-detail actions on each
     * row. items is the list handed in or set later and may be musicList itself; getItemCount
     * treats null as empty.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Activity activity;
        public ArrayList<MusicInfo> items;

        public MyAdapter(Activity activity,ArrayList<MusicInfo> items) {
            this.items=items;
            this.activity=activity;
        }

        /**
         * Replaces the whole backing list and redraws every row.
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
            MusicInfo entry = items.get(position);
            ItemViewHolder itemHolder=(ItemViewHolder)holder;
            itemHolder.titleText.setText(entry.title);
            // Joins the episode count and the category from lyricPath, e.g. trackNumber 12 gives
            // "共 12 集  " followed by the category.
            itemHolder.albumText.setText("共 " + entry.trackNumber + " 集  "+entry.lyricPath);
            // artist holds the cover image address string, which is parsed into a Uri for the
            // drawee view.
            itemHolder.coverImage.setImageURI(Uri.parse(entry.artist));
            // artistId holds the date string made in doInBackground, reformatted here by
            // StringUtils.formatTime.
            itemHolder.timeText.setText(StringUtils.formatTime(entry.artistId));
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v=LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_my_detail_item,parent,false);;
            return new ItemViewHolder(v);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            protected TextView titleText;
            ImageView deleteButton;
            SimpleDraweeView coverImage;
            protected TextView albumText,durationText;
            TintImageView playingIcon;
            protected TextView timeText;
            public ItemViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.song_title);
                deleteButton = (ImageView) itemView.findViewById(R.id.my_delete);
                deleteButton.setOnClickListener(new SafeClickListener() {
                    public void onSafeClick(View v) {
                        if (NetworkUtils.isNetworkAvailable(activity)){
                            // getAdapterPosition gives -1 (RecyclerView.NO_POSITION) when the
                            // holder is not tied to a position, e.g. while a layout is pending, so
                            // such clicks are ignored.
                            final int pos=getAdapterPosition();
                            if (pos>-1){
                                // quality carries the album id set in doInBackground; it goes to
                                // removeFavorite with type 2, the user id and zeros for the other
                                // arguments.
                                int quality=items.get(pos).quality;
                                FavoriteProvider.getInstance(activity).removeFavorite(2,
                                        StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), 0, quality,0);
                                items.remove(pos);
                                // The removal is animated first; when the deleted row was not the
                                // last, the rows after it are rebound. Example: 5 rows, delete
                                // position 1, size becomes 4, range (1, 3).
                                notifyItemRemoved(pos);
                                if (pos!=items.size())notifyItemRangeChanged(pos, items.size()-pos);
                                notifyDataSetChanged();
                                // The header count follows the list size after removal, e.g. "(共 4
                                // 个)".
                                playAllNumber.setText("(共 " + items.size() + " 个)");
                            }
                        }else {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                coverImage = (SimpleDraweeView) itemView.findViewById(R.id.play_state);
                albumText = (TextView) itemView.findViewById(R.id.album_name);
                durationText = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                durationText.setVisibility(View.GONE);
                playingIcon = (TintImageView) itemView.findViewById(R.id.my_playing);
                timeText = (TextView) itemView.findViewById(R.id.oprtime);
                itemView.setOnClickListener(this);
            }

            /**
             * Opens the album detail page for the tapped row when a network is available.
             */
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(activity)){
                    int pos=getAdapterPosition();
                    if (pos>-1){
                        MusicInfo entry = items.get(pos);
                        Intent intent=new Intent(activity, OneSeriesDetailActivity.class);
                        // The detail page gets the album id as a string, e.g. quality 37 becomes
                        // "37".
                        intent.putExtra("sid",""+entry.quality);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    }
                }else {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Loads the favorite albums and installs them in the list. Each task owns its own loaded list,
     * so every run starts empty and never touches musicList until onPostExecute.
     */
    class LoadFavoritesTask extends BackgroundTask<Void, Void, Boolean> {
        private final List<MusicInfo> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                List<FavoriteRecord> list = FavoriteProvider.getInstance(activity).getFavorites(2,
                        StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));
                // Rows are built apart from the shown list, which onPostExecute replaces on the main
                // thread.
                for (FavoriteRecord record : list) {
                    MusicInfo item = new MusicInfo();
                    item.downloaded = false ;
                    item.quality = record.albumId;
                    item.title = record.albumName;
                    // scDate becomes a "yyyy-MM-dd HH:mm:ss" string, which onBindViewHolder
                    // passes through StringUtils.formatTime.
                    item.artistId = dateFormat.format(record.scDate);
                    item.artist = record.img;
                    item.trackNumber = record.storyCount;
                    item.lyricPath = record.cateName;
                    loaded.add(item);
                }
                // Any exception ends the loop and returns false; onPostExecute ignores the result,
                // so rows added before the failure are still shown.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Clearing and refilling keeps the same list object that the new adapter then holds.
            musicList.clear();
            musicList.addAll(loaded);
            playAllNumber.setText("(共 " + musicList.size() + " 个)");
            // A new adapter is made on every load rather than updating the old one.
            adapter = new MyAdapter(activity, musicList);
            recyclerView.setAdapter(adapter);
            // Removing all children drops the loading view added by loadData, and on a reload also
            // the old content view, before adding contentView back once.
            loadFrame.removeAllViews();
            loadFrame.addView(contentView);
        }
    }

    /**
     * Adds a loading view over the frame and starts a new LoadFavoritesTask; with no network
     * nothing is loaded and a toast is shown.
     */
    private void loadData() {
        if (NetworkUtils.isNetworkAvailable(activity)){
            loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
            loadFrame.addView(loadingView);
            loadTask=new LoadFavoritesTask();
            loadTask.execute();
        }else {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ignored until the content view exists, since the first build in initContentView already
     * loads.
     */
    @Override
    public void reloadData() {
        if (contentView!=null){
            loadData();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.load_framelayout,container,false);
        loadFrame=(FrameLayout)view.findViewById(R.id.loadframe);
        // A page shown before its view existed is built now.
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
        return view;
    }

    /**
     * The first visible call with loadFrame present builds the content; later calls do nothing
     * because contentView is then set. Calls that come before onCreateView are caught up there.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser){
            if (contentView == null && loadFrame != null)initContentView();
        }
    }
}
