/*
 * Shows the signed-in user's favorite videos (favorites type 4) as a list that is built the first
 * time the fragment becomes visible. initFavoriteView inflates the list layout, then loadFavorites
 * puts a loading view into contentContainer and runs LoadFavoritesTask. That task turns favorite
 * records into MusicInfo rows off the main thread. Its onPostExecute copies the rows into
 * musicList, attaches a new MyAdapter and replaces the loading view with rootView. The adapter
 * holds the same musicList instance, so a row deleted in the list also changes the count in the
 * header. contentContainer is set in onCreateView and must exist before initFavoriteView or
 * loadFavorites runs.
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
import com.norvino.handler.ContextHandler;
import com.norvino.info.FavoriteRecord;
import com.norvino.info.MusicInfo;
import com.norvino.net.NetworkUtils;
import com.norvino.provider.FavoriteProvider;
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
import java.util.Date;
import java.util.List;

public class MyFavoriteVideoFragment extends AttachFragment {
	private View rootView;
	private EmptyRecyclerView recyclerView;
	private RelativeLayout emptyView;
	private MyAdapter adapter;
	private ImageView playAllIcon;
	private TextView playAllText, playAllNumber, clearAllButton;
	private TextView orderText;
	/**
	 * Used on the loader thread to turn each record's favorite timestamp into the text stored in
	 * MusicInfo.artistId.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Filled in place by LoadFavoritesTask and passed to the adapter as the same instance; after
	 * clear-all the adapter holds its own empty list until the next load.
	 */
	private ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();
	private View loadingView;
	private Handler handler;
	private FrameLayout contentContainer;
	private LoadFavoritesTask loadTask;
	private int selectedIndex;

    /**
     * Fields of MusicInfo are reused here: path is the title, lyricPath the category, artistId the
     * favorite time, artist the cover URL, sourceType the coin cost.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ArrayList<MusicInfo> musicList;
        private Activity activity;
        private Bitmap coinBitmap;
        private ImageSpan coinSpan;
        private SpannableString coinText;

        public MyAdapter(Activity pactivity,ArrayList<MusicInfo> list) {//带参数的构造函数
			this.musicList = list;
			activity = pactivity;
			coinBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.coin);// 方法，用于解析静态的位图的图像文件
			coinSpan = new ImageSpan(activity, coinBitmap, 2);
			coinText = new SpannableString("icon");
			// The span covers all four characters of "icon", so the word is drawn as the coin
			// image; the exclusive flags keep text appended later outside the span.
			coinText.setSpan(coinSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

        public void updateData(ArrayList<MusicInfo> musicList) {//更新adapter中的数据,musicList是adapter中的数据，updateData中，传入的musicList是一个新的数据源列表
            this.musicList = musicList;
			///更新完数据后调用notifyDataSetChanged函数，这个函数是RecycleView控件中的
			// 这个函数中通知RecycleView控件刷新所有可见Item
			// 又引出重要函数onBindViewHolder。其可以绑定数据到Holder到某个位置。
            notifyDataSetChanged();
        }

		@Override
		public int getItemCount() {
			//加空指针判断，若为null，则返回0
			return musicList == null ? 0 : musicList.size();
		}

        @Override//绑定RecyclerView子项的数据
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            final MusicInfo musicInfo = musicList.get(i);
            final ItemViewHolder holder = (ItemViewHolder) viewHolder;
			holder.titleView.setText(musicInfo.path);
			holder.albumView.setText(musicInfo.lyricPath);
			// The coin cost shows only when this setting is on and the cost is positive, e.g.
			// sourceType 5 shows the coin image followed by " 5". Both GONE branches are needed
			// because recycled holders may still have the view visible.
			if (SettingsManager.getInstance(activity).isHuaweiAdRequired()) {
				if(musicInfo.sourceType > 0){
					holder.coinView.setVisibility(View.VISIBLE);
					holder.coinView.setText(coinText);
					holder.coinView.append(" "+ musicInfo.sourceType);
				}else{
					holder.coinView.setVisibility(View.GONE);
				}
			} else {
				holder.coinView.setVisibility(View.GONE);
			}
			holder.timeView.setText(StringUtils.formatTime(musicInfo.artistId));
			if (!StringUtils.isEmpty(musicInfo.artist)) {
				holder.coverView.setImageURI(Uri.parse(musicInfo
						.artist));
			}
			// playingVideoId holds the id of the item clicked last, so only that row shows the
			// playing indicator; ids are cut to int for the comparison.
			if (AppUtils.playingVideoId == (int) musicInfo.id) {
				holder.playingIndicator.setVisibility(View.VISIBLE);
				holder.playingIndicator
						.setImageResource(R.drawable.loading1);
			} else {
				holder.playingIndicator.setVisibility(View.GONE);
			}
		}


		@Override//创建item的viewholder
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View view = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.fragment_my_detail_item, viewGroup, false);//view代表主页面下一个个item的条目
			return new ItemViewHolder(view);
		}

		/**
		 * The delete listener and the row click are set once per holder and read the current
		 * position when clicked, so they follow the holder as it is rebound to other rows.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {//确定RecyclerView的子项。被赋予点击操作
			protected TextView titleView, albumView, durationView,
					coinView, timeView;
			TintImageView playingIndicator;
			SimpleDraweeView coverView;
            ImageView deleteButton;

            public ItemViewHolder(View view) {
                super(view);//super在这里goes to RecylerView.ViewHolder()函数
                titleView = (TextView) view.findViewById(R.id.song_title);//view.findidbyids返回指定ID对应的View
				albumView = (TextView) itemView.findViewById(R.id.album_name);
				deleteButton = (ImageView) view.findViewById(R.id.my_delete);
				//monitor deleteButtion
				deleteButton.setOnClickListener(new SafeClickListener() {
					@Override
					public void onSafeClick(View v) {
						// Deleting needs the network; without it only a toast is shown and the row
						// stays.
						if (!NetworkUtils.isNetworkAvailable(activity)) {
							Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						// getAdapterPosition returns -1 when the holder has no bound position, for
						// example while a removal is being laid out, so such clicks are ignored.
						int position = getAdapterPosition();
						if (position > -1) {
							// The record is keyed by user and video id, with album id 0 as VideoPlayActivity stores it; the row
							// is removed locally right after the delete call, with no check of its
							// outcome.
							long videoId = musicList.get(position).id;
							FavoriteProvider
									.getInstance(activity)
									.removeFavorite(4,
											StringUtils
													.toInt(SettingsManager
															.getInstance(MainApplication.appContext)
															.getUserId()),
											(int) videoId, 0, 0);
							// Trailing rows are rebound so their positions match again. For
							// example, removing position 1 from five rows leaves four and rebinds
							// positions 1 to 3. Removing the last row makes position equal size,
							// so no range is rebound.
							musicList.remove(position);
							notifyItemRemoved(position);
							if (position != musicList.size()) {
								notifyItemRangeChanged(position,
										(musicList.size() - position));
							}//刷新数据
							notifyDataSetChanged();//通知recycleview刷新数据,而非直接加载整个界面
							// The header count is taken from the adapter's list after the removal.
							playAllNumber.setText("(共 " + musicList.size() + " 个)");
						}
					}
				});
				coverView = (SimpleDraweeView) view
						.findViewById(R.id.play_state);
				durationView = (TextView) itemView
						.findViewById(R.id.playlist_one_duraion_red);
				// This view is hidden for every row.
				durationView.setVisibility(View.GONE);

				playingIndicator = (TintImageView) view
						.findViewById(R.id.my_playing);
				coinView = (TextView) view.findViewById(R.id.coin);
				timeView = (TextView) itemView.findViewById(R.id.oprtime);
				// A click on the whole row goes to onClick below.
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				if (!NetworkUtils.isNetworkAvailable(activity)) {
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				//点击之后
				if (getAdapterPosition() > -1) {
					MusicInfo musicInfo = musicList.get(getAdapterPosition());
					RewardAdManager rewardAdManager = RewardAdManager.getInstance(activity);
					// When checkCoinsInsufficient returns true for the row's coin cost, nothing
					// further happens.
					if (rewardAdManager.checkCoinsInsufficient(musicInfo.sourceType)) {
						return;
					}
					// The id is stored before the broadcast and the rebind, so receivers and
					// onBindViewHolder see the newly chosen video. setPackage limits the broadcast
					// to this app.
					AppUtils.playingVideoId = (int) musicInfo.id;
					Intent intent = new Intent("com.norvino.videoidchanged");
					intent.setPackage(activity.getPackageName());
					activity.sendBroadcast(intent);
					intent = new Intent(activity, VideoPlayActivity.class);
					// VideoPlayActivity gets the video id as a string extra under "danquId".
					intent.putExtra("danquId", "" + musicInfo.id);
					activity.startActivity(intent);//跳转到videoplayactivity
					activity.overridePendingTransition(
							R.anim.slide_in_right, R.anim.slide_no_anim);
					// Rebinding moves the playing indicator to the clicked row.
					notifyDataSetChanged();
				}

			}

		}

	}


	class LoadFavoritesTask extends
			BackgroundTask<Void, Void, Boolean> {
		/**
		 * Rows are collected here first and copied into musicList only on the main thread.
		 */
		private final List<MusicInfo> loaded = new ArrayList<>();

		@Override
		protected Boolean doInBackground(Void... params) {

			// Any exception ends the load with false; rows converted before the failure stay in
			// loaded, and onPostExecute shows them because it does not check the result.
			try{
				List<FavoriteRecord> list = FavoriteProvider
						.getInstance(activity)
						.getFavorites(4,
								StringUtils.toInt(SettingsManager
										.getInstance(MainApplication.appContext)
										.getUserId()));
				// Rows are built apart from the shown list, which onPostExecute replaces on the main
				// thread.
				for (FavoriteRecord item : list) {
					MusicInfo info = new MusicInfo();
					info.id = item.gsid;
					info.path = item.title;
					info.artistId = dateFormat.format(new Date(item.scDate));
					info.artist = item.img;
					info.trackNumber = item.playCount;
					info.lyricPath = item.cateName;
					info.sourceType = item.coin;
					loaded.add(info);
				}
			}catch (Exception e){
				e.printStackTrace();
				return  false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Clearing and refilling in place keeps musicList the same instance that the adapter
			// and its delete handler work on.
			musicList.clear();
			musicList.addAll(loaded);
			playAllNumber.setText("(共 " + musicList.size() + " 个)");
			// The adapter is only created while the fragment is attached; the header count and the
			// container are updated either way.
			if(isAdded()) {
				adapter = new MyAdapter(activity,musicList);
				recyclerView.setAdapter(adapter);
			}
			// Removing all children drops the loading view, and on a reload also the old rootView,
			// so views do not pile up across reloads.
			contentContainer.removeAllViews();
			contentContainer.addView(rootView);
		}
	}


	/**
	 * Runs once, from setUserVisibleHint, while rootView is still null.
	 */
	private void initFavoriteView() {
		rootView = LayoutInflater.from(activity).inflate(
				R.layout.fragment_myfavorite, contentContainer, false);
		orderText = (TextView) rootView.findViewById(R.id.order);
		orderText.setVisibility(View.GONE);
		playAllIcon = (ImageView) rootView.findViewById(R.id.play_all);
		playAllIcon.setImageResource(R.mipmap.icon_vod);
		playAllNumber = (TextView) rootView.findViewById(R.id.play_all_number);
		playAllText = (TextView) rootView.findViewById(R.id.play_all_text);
		playAllText.setText("看戏视频");
		clearAllButton = (TextView) rootView.findViewById(R.id.clear_all);
        // Clear-all needs the network and a confirmation in a dialog.
        clearAllButton.setOnClickListener(new SafeClickListener() {

            @Override

            public void onSafeClick(View v) {

                //弹出对话框

                if (!NetworkUtils.isNetworkAvailable(activity)) {
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}

                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("确定要清空吗?").setPositiveButton(activity.getString(R.string.sure), new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog, int which) {

                        //清空list
						FavoriteProvider
								.getInstance(activity)
								.removeFavoritesByType(4,
										StringUtils.toInt(SettingsManager
												.getInstance(MainApplication.appContext)
												.getUserId()));
						if (adapter != null) {
							adapter.updateData(new ArrayList<>());
						}
						playAllNumber.setText("(共 0 个)");

                        dialog.dismiss();

                    }

                }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }

                }).show();

                // The dialog's buttons exist only after show(), so the styling has to come after
                // it.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));

            }

        });
		recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.my_recyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setHasFixedSize(true);//RecyclerView大小不随item内容变化
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
				activity, LinearLayoutManager.VERTICAL, true);
		recyclerView.addItemDecoration(dividerItemDecoration);//给到recyclerview控件
		emptyView = (RelativeLayout) rootView.findViewById(R.id.empty);
		recyclerView.setEmptyView(emptyView);

		//从数据库中读收藏
		loadFavorites();
	}

	/**
	 * When offline only a toast is shown: no loading view is added and the current list stays as
	 * it is.
	 */
	private void loadFavorites() {
		if (NetworkUtils.isNetworkAvailable(activity)) {
			loadingView = LayoutInflater.from(activity).inflate(
					R.layout.loading, contentContainer, false);
			contentContainer.addView(loadingView);
			loadTask = new LoadFavoritesTask();
			loadTask.execute();
		} else {
			Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reloading runs only after initFavoriteView has built rootView; before that a reload does
	 * nothing.
	 */
	@Override
	public void reloadData() {
		if (rootView != null) {
			loadFavorites();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		handler = ContextHandler.getInstance(activity);
		View view = inflater.inflate(
				R.layout.load_framelayout, container, false);
		// This frame first holds the loading view and later rootView.
		contentContainer = (FrameLayout) view
				.findViewById(R.id.loadframe);//使用view.findidbyid找到指定id对应的布局

		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && rootView == null) {
			initFavoriteView();//视图列表可以第一次可见，则需初始化
		}
	}
}
