/*
 * Shows the detail screen for one series. On creation it reads the sid extra, starts one
 * background task for the album info and one for the song list, and wires the play-all, share and
 * favorite buttons. The album info fills the header text and cover, then posts a task that loads
 * the cover through Fresco, blurs it and cross-fades it into the top background. The songs go into
 * one shared list, which is cut into 20-song pages; each page is a RecyclerView in the ViewPager
 * with its own adapter, and a row of dots follows the selected page. A row tap or play all first
 * checks coins with RewardAdManager, then hands the tracks to MusicPlayerService and opens the
 * player screen.
 */
package com.norvino.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.adapter.ViewPageAdapter;
import com.norvino.fragment.AlbumDescFragment;
import com.norvino.fragment.MoreFragment;
import com.norvino.fragment.ShareFragment;
import com.norvino.handler.ContextHandler;
import com.norvino.info.MusicInfo;
import com.norvino.json.GeDanGeInfo;
import com.norvino.json.GedanInfo;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.provider.FavoriteProvider;
import com.norvino.provider.MainPlayJumpActionProvider;
import com.norvino.service.MusicPlayerService;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.CoverUtils;
import com.norvino.util.RewardAdManager;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.SafeClickListener;
import com.norvino.widget.jump.widgets.TintImageView;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 一个系列故事的详情页面。
 */
public class OneSeriesDetailActivity extends BaseActivity {

	/**
	 * Songs per ViewPager page; buildPages uses it for the page count, and each adapter uses it
	 * for its offset into the shared list.
	 */
	private static final int PAGE_SIZE = 20;

	private Context context;
	private Handler handler;
	private ViewPager viewPager;
	private LinearLayout dotsLayout;
	private FrameLayout loadingFrame;
	private TextView titleView, descView;
	private SimpleDraweeView playlistArt;
	private LinearLayout playAllLayout;
	private LinearLayout shareLayout;
	private LinearLayout favLayout;
	private ImageView favIcon;
	private TextView playAllNumberView;
	private TextView toolbarTitle;
	private Toolbar toolbar;
	private ActionBar actionBar;
	public MainPlayJumpActionProvider playJumpProvider;
	private ImageView topPicBg;
	private AppBarLayout appBar;

	/**
	 * Kept so onDestroy can cancel the song fetch if it is still running.
	 */
	private OneSeriesDetailActivity.SongListLoader songLoader;
	private View loadingView;
	/**
	 * Set by buildPages as the ceiling of list size over PAGE_SIZE, and read by createDots and
	 * highlightDot.
	 */
	private int pageCount;// 总页数
	/**
	 * One dot per page, filled by createDots; the index matches the ViewPager position.
	 */
	private ArrayList<View> dotViews = new ArrayList<View>();
	private ArrayList<View> pageViews = new ArrayList<View>();
	/**
	 * Filled by SongListLoader on its background thread and passed by reference to every page
	 * adapter, which index into it by page offset.
	 */
	private ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();
	/**
	 * After buildPages this is the adapter of the last page built; playAll reads its musicList,
	 * which is the shared full list, so every song is queued.
	 */
	private OneSerieslistDetailAdapter currentAdapter;
	private RecyclerView currentRecyclerView;
	private ImageRequest imageRequest;

	private String sid;
	private String picUrl;
	private String albumTitle;
	private String albumDesc;
	/**
	 * Size of the fetched content array, written in the background and shown as the total in the
	 * play-all label.
	 */
	private int songCount;
	private String collectNum;
	private String cateName;
	/**
	 * Mirrors whether the favorite store holds this series for the current user; updateFavIcon
	 * sets it and the favorite button toggles it.
	 */
	private boolean favorited = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_oneseriesdetail);

		this.context = this;
		handler = ContextHandler.getInstance(this);

		viewPager = (ViewPager) findViewById(R.id.viewpage);
		dotsLayout = (LinearLayout) findViewById(R.id.oval_layout);
		loadingFrame = (FrameLayout) findViewById(R.id.loading_frame);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupToolbar();
		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		appBar = (AppBarLayout) findViewById(R.id.appbar);
		// Only the fully collapsed state gets the actionbar_back icon, a solid background, a blue
		// action icon and the album title; the expanded and in-between states share the white
		// icon, transparent background and empty title.
		appBar.addOnOffsetChangedListener(new AppBarStateChangeListener() {
			@Override
			public void onStateChanged(AppBarLayout appBarLayout, State state) {
				if (state == State.EXPANDED) {
					// 展开状态
					if (toolbar != null) {
						toolbar.setNavigationIcon(R.drawable.actionbar_back_white);
						toolbar.setBackgroundColor(0);
					}
					// playJumpProvider stays null until onCreateOptionsMenu has run.
					if (playJumpProvider != null) {
						playJumpProvider.setIconColor(OneSeriesDetailActivity.this, R.color.white);
					}
					toolbarTitle.setText("");
				} else if (state == State.COLLAPSED) {
					// 折叠状态
					if (toolbar != null) {
						toolbar.setNavigationIcon(R.drawable.actionbar_back);
						toolbar.setBackgroundColor(context.getResources().getColor(R.color.background_material_light_1));
					}
					if (playJumpProvider != null) {
						playJumpProvider.setIconColor(OneSeriesDetailActivity.this, R.color.blue);
					}
					toolbarTitle.setText(albumTitle);
				} else {
					// 中间状态
					if (toolbar != null) {
						toolbar.setNavigationIcon(R.drawable.actionbar_back_white);
						toolbar.setBackgroundColor(0);
					}
					if (playJumpProvider != null) {
						playJumpProvider.setIconColor(OneSeriesDetailActivity.this, R.color.white);
					}
					toolbarTitle.setText("");
				}
			}
		});

		topPicBg = (ImageView) findViewById(R.id.top_pic_bg);
		titleView = (TextView) findViewById(R.id.album_title);
		descView = (TextView) findViewById(R.id.album_desc);
		descView.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Opens the description dialog with the values loadAlbumInfo stored; until that
				// result arrives they are still null.
				AlbumDescFragment albumDescFragment = AlbumDescFragment.newInstance(sid, albumTitle, albumDesc);
				albumDescFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "albumDescFragment");
			}
		});
		playlistArt = (SimpleDraweeView) findViewById(R.id.playlist_art);

		playAllLayout = (LinearLayout) findViewById(R.id.play_all_layout);
		playAllLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Play all needs the network, as does the favorite toggle below; without it only a
				// toast is shown.
				if (!NetworkUtils.isNetworkAvailable(context)) {
					Toast.makeText(OneSeriesDetailActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				playAll();
			}
		});

		playAllNumberView = (TextView)findViewById(R.id.play_all_number);
		shareLayout = (LinearLayout) findViewById(R.id.share_layout);
		shareLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				shareAlbum();
			}
		});

		favIcon = (ImageView) findViewById(R.id.fav_view);
		favLayout = (LinearLayout) findViewById(R.id.fav_layout);
		favLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (!NetworkUtils.isNetworkAvailable(context)) {
					Toast.makeText(OneSeriesDetailActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				// The store call, the icon and the flag change together; type 2 with the parsed
				// user id and the series id as an int is the same key updateFavIcon queries.
				if (favorited) {
					// 取消收藏
					FavoriteProvider.getInstance(context).removeFavorite(2,
							StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()),
							0, StringUtils.toInt(sid), 0);
					favIcon.setImageResource(R.drawable.rcd_icn_love_blue);
					favorited = false;
					// 发送广播通知收藏列表改变
					Intent favrite_intent = new Intent("com.norvino.favorite_list_changed");
					// setPackage limits the favorite_list_changed broadcast to receivers inside
					// this app.
					favrite_intent.setPackage(getPackageName());
					sendBroadcast(favrite_intent);
					Toast.makeText(OneSeriesDetailActivity.this, "取消收藏", Toast.LENGTH_SHORT).show();
				} else {
					// 收藏
					FavoriteProvider.getInstance(context).addFavorite(2,
							StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()),
							0, "", StringUtils.toInt(sid), albumTitle, 0, "", picUrl,
							"", 0, StringUtils.toInt(collectNum), "", cateName, 0);
					favIcon.setImageResource(R.drawable.rcd_icn_love_selected_blue);
					favorited = true;
					// 发送广播通知收藏列表改变
					Intent favrite_intent = new Intent("com.norvino.favorite_list_changed");
					favrite_intent.setPackage(getPackageName());
					sendBroadcast(favrite_intent);
					Toast.makeText(OneSeriesDetailActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Without extras, sid stays null and no album info is fetched, but the favorite check and
		// the song fetch below still run.
		if (getIntent().getExtras() != null) {
			sid = getIntent().getStringExtra("sid");
			loadAlbumInfo();
		}

		updateFavIcon();
		// Started right after loadAlbumInfo; the header and the song pages are filled by separate
		// tasks.
		loadSongList();
	}

	private void loadAlbumInfo() {

		new BackgroundTask<Void, Void, GedanInfo>() {

			@Override
			protected GedanInfo doInBackground(Void... params) {
				// Returns null if there is no response, if the content array is missing or empty,
				// or if Gson yields null; only the first content element is parsed.
				JsonObject jsonResponse = ResponseParser.fetchJson(ApiUrls.albumInfoUrl(sid));
				if (jsonResponse == null)
					return null;

				JsonArray content = ResponseParser.contentArray(jsonResponse);
				if (content == null || content.size() < 1) {
					return null;
				}

				GedanInfo info = MainApplication.getGson().fromJson(content.get(0), GedanInfo.class);   //解析到实体类
				if (info == null) {
					return null;
				}
				return info;
			}

			@Override
			protected void onPostExecute(GedanInfo info) {
				super.onPostExecute(info);

				// A null result leaves the header untouched and never posts the cover background
				// task.
				if (info != null) {
					picUrl = info.getPic_300();
					albumTitle = info.getTitle();
					albumDesc = info.getDesc();
					collectNum = info.getCollectnum();
					cateName = info.getCatename();

					titleView.setText(albumTitle);
					// An empty description shows a placeholder text, but albumDesc itself stays
					// empty, so shareAlbum builds its own intro.
					if (StringUtils.isEmpty(albumDesc)) {
						descView.setText("专辑介绍还在努力整理中...");
					} else {
						descView.setText(albumDesc);
					}
					if (!StringUtils.isEmpty(picUrl)) {
						playlistArt.setImageURI(Uri.parse(picUrl));
					}

					// Posted only after picUrl is assigned, because imageLoadTask builds its
					// request from that field.
					handler.post(imageLoadTask);
				}
			}
		}.execute();
	}

	private void loadSongList() {
		// When offline it shows a toast and stops, so no loading view is added and no pages are
		// built.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
			return;
		}

		// The loading view stays in loadingFrame until buildPages clears the frame with
		// removeAllViews.
		loadingView = LayoutInflater.from(OneSeriesDetailActivity.this).inflate(R.layout.loading, loadingFrame, false);
		loadingFrame.addView(loadingView);

		songLoader = new OneSeriesDetailActivity.SongListLoader();
		songLoader.execute();
	}

	// 后台读取网络歌曲列表数据
	class SongListLoader extends BackgroundTask<Void, Void, Boolean> {
		public void cancelLoad() {
			this.cancel(true);
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			// The fetch and all parsing share one try block: a null response, a missing content
			// key or a song id that is not a number throws, is printed, and makes the task return
			// false.
			try {
				JsonObject jsonResponse = ResponseParser.fetchJson(ApiUrls.albumSongsUrl(sid));
				JsonArray array = jsonResponse.get("content").getAsJsonArray();
				// songCount and musicList are written here, off the UI thread; musicList is
				// cleared first, so only this response's songs remain.
				songCount = array.size();
				musicList.clear();
				for (int i = 0; i < songCount; i++) {
					GeDanGeInfo info = MainApplication.getGson().fromJson(array.get(i), GeDanGeInfo.class);
					MusicInfo musicInfo = new MusicInfo();
					// MusicInfo fields carry other data, as the adapter and playAll expect: path
					// holds the song title, title the album title, quality the album id, albumId
					// the lyric, artist the picture, coverUrl the path, album the duration,
					// trackNumber the play count, lyricPath the category and sourceType the coin
					// cost.
					musicInfo.id = Long.parseLong(info.getSong_id());
					musicInfo.path = info.getTitle(); // 歌曲名
					musicInfo.title = info.getAlbum_title();
					musicInfo.downloaded = false;
					musicInfo.quality = StringUtils.toInt(info.getAlbum_id());  //albumId
					musicInfo.albumId = info.getLrc();
					musicInfo.artist = info.getPic();
					musicInfo.coverUrl = info.getPath();
					musicInfo.album = info.getDuration(); // 播放时长
					musicInfo.trackNumber = info.getPlaycount();
					musicInfo.lyricPath = info.getCatename();
					musicInfo.sourceType = info.getCoin(); // 所需金币数
					musicList.add(musicInfo);
				}

				return true;

			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean response) {
			super.onPostExecute(response);
			// Pages are built only when parsing succeeded; a false result leaves the ViewPager
			// without an adapter.
			if (response) {
				///每构造ViewPage之前都显示歌曲列表数目
				buildPages();
			}
		}
	}

	private void buildPages() {
		playAllNumberView.setText("(共" + songCount + "个)");
		// The page count is the ceiling of size over PAGE_SIZE. For 45 songs, 45 % 20 = 5, so 45 /
		// 20 + 1 = 3 pages; 40 songs give exactly 2; an empty list gives 0 pages and no dots.
		if (musicList.size() % PAGE_SIZE == 0) { ///20个一页
			pageCount = musicList.size() / PAGE_SIZE;
		} else {
			pageCount = musicList.size() / PAGE_SIZE + 1;
		}

		// A single page shows no dot row.
		if (pageCount > 1) {
			dotsLayout.setVisibility(View.VISIBLE);
		} else {
			dotsLayout.setVisibility(View.GONE);
		}
		// Pages are numbered from 1 because each adapter computes its start as (index - 1) *
		// PAGE_SIZE; all page adapters share musicList and differ only in their index.
		for (int i = 1; i <= pageCount; i++) {///给每个页都设置setAdapter
			// The RecyclerView found inside the inflated layout becomes the page view.
			currentRecyclerView = (RecyclerView) LayoutInflater.from(this).inflate(R.layout.story_ofoneseries_list,
					viewPager, false).findViewById(R.id.recyclerview);
			currentRecyclerView.setVisibility(View.VISIBLE);
			LinearLayoutManager layoutManager = new LinearLayoutManager(this);
			currentRecyclerView.setLayoutManager(layoutManager);
			currentRecyclerView.setHasFixedSize(true);

			currentAdapter = new OneSerieslistDetailAdapter(this, musicList, i, PAGE_SIZE);
			currentRecyclerView.setAdapter(currentAdapter);
			pageViews.add(currentRecyclerView);
		}
		// The dots are created after the adapter is set and before the listener and the first
		// selection, so highlightDot finds one dot per page.
		viewPager.setAdapter(new ViewPageAdapter(pageViews));
		loadingFrame.removeAllViews();
		createDots();
		setPageChangeListener();
		viewPager.setCurrentItem(0);
	}

	public void setPageChangeListener() {
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// 改变所有dots的背景
				highlightDot(position);
			}
		});
	}

	private void highlightDot(int arg) {
		// Skips when there are fewer dots than pages; otherwise it marks the chosen dot and resets
		// all the others.
		if (dotViews == null || dotViews.size() < pageCount)
			return;

		dotViews.get(arg).setBackgroundResource(R.drawable.oval_choose);// 选择状态
		for (int i = 0; i < dotViews.size(); i++) {
			if (i != arg) {
				dotViews.get(i).setBackgroundResource(R.drawable.oval_unchoose);// 未选择状态
			}
		}
	}

	private void createDots() {
        // 用来存储圆点View，当滑动viewpager时，来更改这些圆点的状态
        int padding = (int)AppUtils.dipToPxFloat(7);
		// Each dot is a 7dp square with a 7dp right margin; one params object serves every dot.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(padding, padding);
		params.rightMargin = padding;
		for (int i = 0; i < pageCount; i++) {
			View view = new View(this);
			view.setBackgroundResource(R.drawable.oval_unchoose);
			dotViews.add(view);
			dotsLayout.addView(view, params);
		}
		// 默认显示第一页
		if (dotViews.size() > 0) {
			dotViews.get(0).setBackgroundResource(R.drawable.oval_choose);
		}
	}

	private void shareAlbum() {
		String webDir = AppUtils.getWebDir(MainApplication.appContext);
		// The share link is the web dir plus html/series/<sid>.html; with no description, the
		// intro is built from the category name and the collect count instead.
		String viewUrl = webDir + "html/series/" + sid + ".html";
		String intro = StringUtils.isEmpty(albumDesc) ?
				"【" + cateName + "】戏曲专辑，共 " + collectNum + " 个单曲" : StringUtils.trim(albumDesc);
		ShareFragment shareFragment = ShareFragment.newInstance(albumTitle, picUrl, viewUrl, intro);
		shareFragment.show(getSupportFragmentManager(), "shareframent");
	}

	private void playAll() {
		// Does nothing until buildPages has created at least one adapter.
		if (currentAdapter == null || currentAdapter.musicList == null)
			return;

		HashMap<Long, MusicInfo> playlist = new HashMap<Long, MusicInfo>();
		// All songs go into one track array in list order and into a map keyed by song id, and
		// their coin costs are summed; an empty list leaves firstMusic null, and the method
		// returns.
		long[] trackIds = new long[currentAdapter.musicList.size()];
		MusicInfo firstMusic = null;
		int totalCoins = 0;
		for (int i = 0; i < trackIds.length; i++) {
			MusicInfo music = currentAdapter.musicList.get(i);
			trackIds[i] = music.id;
			totalCoins += music.sourceType;
			playlist.put(music.id, music);
			if (i == 0) {
				firstMusic = music;
			}
		}

		if (firstMusic == null)
			return;

		// 检查金币是否足够，不够则不播放
		if (!RewardAdManager.getInstance(context).checkCoinsInsufficient(totalCoins)) {
			// Runs only when checkCoinsInsufficient returns false for the summed cost; for
			// example, three songs costing 2, 0 and 3 are checked as 5.
			MusicPlayerService.playAll(playlist, trackIds);
			startActivity(new Intent(context, AudioPlayActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
		}
	}

	/**
	 * Shows one page of the shared list. Position p on page i maps to list index p + (i - 1) *
	 * pageSize, and each row shows the title, duration, play count, an optional coin cost, the
	 * category, and either its number or a play-state icon.
	 */
	class OneSerieslistDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		static final int VIEW_TYPE_ITEM = 1;

		private Activity activity;
		public ArrayList<MusicInfo> musicList;
		private int pageIndex;
		private int pageSize;
		private Bitmap showTimeIcon;
		private Bitmap countIcon;
		private Bitmap coinIcon;
		private ImageSpan showTimeSpan;
		private ImageSpan countSpan;
		private ImageSpan coinSpan;
		private SpannableString showTimeText;
		private SpannableString countText;
		private SpannableString coinText;

		public OneSerieslistDetailAdapter(Activity activity, ArrayList<MusicInfo> musicList, int index, int size) {
			this.musicList = musicList;
			this.activity = activity;
			this.pageIndex = index;
			this.pageSize = size;

			// Each icon is decoded once per adapter and wrapped in an ImageSpan over the
			// four-character placeholder, so setText on a row shows the icon and append adds the
			// value after it.
			showTimeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_show_time);
			showTimeSpan = new ImageSpan(this.activity, showTimeIcon, ImageSpan.ALIGN_CENTER);
			showTimeText = new SpannableString("icon");
			showTimeText.setSpan(showTimeSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			countIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_show_count);
			countSpan = new ImageSpan(this.activity, countIcon, ImageSpan.ALIGN_CENTER);
			countText = new SpannableString("icon");
			countText.setSpan(countSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			coinIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.coin);
			coinSpan = new ImageSpan(this.activity, coinIcon, ImageSpan.ALIGN_CENTER);
			coinText = new SpannableString("icon");
			coinText.setSpan(coinSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		/**
		 * Replaces the list reference and redraws; the page index and size stay as they were.
		 */
		public void setMusicList(ArrayList<MusicInfo> musicList) {
			this.musicList = musicList;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			int count = 0;
			if (musicList == null) {
				count = 0;
			} else {
				// A page is full while items remain past its end, otherwise it holds the rest.
				// With 45 songs and a size of 20, pages 1 to 3 hold 20, 20 and 45 - 40 = 5.
				if (musicList.size() > pageIndex * pageSize) {
					count = pageSize;
				} else {
					// 末页，需判断
					count = musicList.size() - (pageIndex - 1) * pageSize;
				}
			}
			return count;
		}

		@Override
		public int getItemViewType(int position) {
			return VIEW_TYPE_ITEM;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			if (viewHolder instanceof ItemViewHolder) {
				// realPosition is the index in the shared list and also gives the shown row
				// number, so page 2 starts at 21.
				final int realPosition = position + (pageIndex - 1) * pageSize;
				final MusicInfo music = musicList.get(realPosition);
				final ItemViewHolder holder = (ItemViewHolder) viewHolder;
				holder.titleView.setText(music.path);
				holder.durationView.setText(showTimeText);  //播放时长
				holder.durationView.append(" " + music.album);
				holder.listenCountView.setText(countText);
				// Counts above 10000 are shown in units of 万 using integer division, so 25300
				// shows 2万; exactly 10000 is shown in full.
				if (music.trackNumber > 10000) {   //播放量
					int counts = music.trackNumber / 10000;
					holder.listenCountView.append(" " + counts + "万");
				} else {
					holder.listenCountView.append(" " + music.trackNumber);
				}
				// 显示金币数
				if (SettingsManager.getInstance(activity).isHuaweiAdRequired() && music.sourceType > 0) {
					// The coin cost shows only when the settings flag checked above is set and the
					// song costs more than zero.
					holder.coinView.setVisibility(View.VISIBLE);
					holder.coinView.setText(coinText);
					holder.coinView.append(" " + music.sourceType);
				} else {
					holder.coinView.setVisibility(View.GONE);
				}

				holder.albumNameView.setText(music.lyricPath);
				// UI，判断音频播放状态
				if (MusicPlayerService.getCurrentId() == music.id) {
					// 当前播放的音频
					holder.trackNumberView.setVisibility(View.GONE);
					// The row of the current track replaces its number with a play-state icon:
					// list_loading while playing and loading1 otherwise.
					holder.playStateView.setVisibility(View.VISIBLE);

					if (MusicPlayerService.isPlaying()) {
						holder.playStateView.setImageResource(R.drawable.list_loading);
					} else {
						holder.playStateView.setImageResource(R.drawable.loading1);
					}
				} else {
					// 非正在播放的音频
					holder.playStateView.setVisibility(View.GONE);
					holder.trackNumberView.setVisibility(View.VISIBLE);
					holder.trackNumberView.setText((realPosition + 1) + "");
				}


				// The listener is replaced on each bind, so the menu opens for the song now bound
				// to this row.
				holder.popupMenuView.setOnClickListener(new SafeClickListener() {
					@Override
					public void onSafeClick(View view) {
						MoreFragment moreFragment = MoreFragment.newInstance(music, 0);
						moreFragment.show(getSupportFragmentManager(), "morefragment");
					}
				});

			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			// Returns null for any view type other than VIEW_TYPE_ITEM, which getItemViewType
			// never produces.
			RecyclerView.ViewHolder viewHolder = null;
			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

			switch (viewType) {
				case VIEW_TYPE_ITEM:
					View itemView = inflater.inflate(R.layout.oneseries_list_loop_item, viewGroup, false);
					viewHolder = new OneSerieslistDetailAdapter.ItemViewHolder(itemView);
					break;
				default:
					break;
			}
			return viewHolder;
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			protected TextView titleView;
			protected TextView trackNumberView;
			TintImageView playStateView;
			protected ImageView popupMenuView;
			protected TextView durationView;
			protected TextView listenCountView;
			protected TextView coinView;
			protected TextView albumNameView;

			public ItemViewHolder(View view) {
				super(view);
				titleView = (TextView) view.findViewById(R.id.song_title);
				trackNumberView = (TextView) view.findViewById(R.id.trackNumber);
				playStateView = (TintImageView) view.findViewById(R.id.play_state);
				popupMenuView = (ImageView) view.findViewById(R.id.popup_menu);
				durationView = (TextView) view.findViewById(R.id.playlist_one_duraion_red);
				listenCountView = (TextView) view.findViewById(R.id.playlist_listen_count_red);
				coinView = (TextView) view.findViewById(R.id.coin);
				albumNameView = (TextView) view.findViewById(R.id.playlist_albumname);
				// The whole row is the click target; onClick checks the network, then calls
				// playItem.
				view.setOnClickListener(this);
			}

			private void playItem() {
				// A position of -1 means the row currently has no adapter position, and the click
				// is ignored.
				if (getAdapterPosition() > -1) {
					int position = getAdapterPosition() + (pageIndex - 1) * pageSize;
					MusicInfo musicInfo = musicList.get(position);

					// A new single-track playlist starts only when no track is current (id below
					// 0) or a different track is. If this song is already current, or the current
					// id is exactly 0, the player screen opens without restarting playback.
					if (MusicPlayerService.getCurrentId() < 0
							|| (MusicPlayerService.getCurrentId() > 0 && musicInfo.id != MusicPlayerService.getCurrentId())) {
						// 检查金币是否足够，不够则不播放
						if (RewardAdManager.getInstance(activity).checkCoinsInsufficient(musicInfo.sourceType)) {
							// If coins are insufficient it stops here, before playback and before
							// the player opens.
							return;
						}
						HashMap<Long, MusicInfo> playlist = new HashMap<Long, MusicInfo>();
						long[] trackId = new long[]{musicInfo.id};
						playlist.put(musicInfo.id, musicInfo);
						MusicPlayerService.playAll(playlist, trackId);
					}
					Intent audioPlay = new Intent(activity, AudioPlayActivity.class);
					startActivity(audioPlay);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
				}
			}

			@Override
			public void onClick(View v) {
				if (!NetworkUtils.isNetworkAvailable(activity)) {
					Toast.makeText(OneSeriesDetailActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				playItem();
			}
		}
	}

	private void setupToolbar() {
		// The toolbar becomes the action bar with no title and the white back arrow as its up
		// indicator; navigation clicks go to onBackPressed.
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_white);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OneSeriesDetailActivity.this.onBackPressed();
			}
		});
	}

	/**
	 * Loads the cover through Fresco with this activity as the caller context; the decoded bitmap
	 * arrives through UiThreadImmediateExecutorService, so the views are set directly.
	 */
	private Runnable imageLoadTask = new Runnable() {
		@Override
		public void run() {
			imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(picUrl))
					.setProgressiveRenderingEnabled(true).build();
			ImagePipeline imagePipeline = Fresco.getImagePipeline();
			DataSource<com.facebook.common.references.CloseableReference<CloseableImage>>
					dataSource = imagePipeline.fetchDecodedImage(imageRequest, OneSeriesDetailActivity.this);
			dataSource.subscribe(new BaseBitmapDataSubscriber() {
				@Override
				public void onFailureImpl(DataSource dataSource) {
				}

				@Override
				public void onNewResultImpl(@Nullable Bitmap bitmap) {
					if (bitmap != null) {
						Drawable drawable = null;
						try {
							// Blurred with an argument of 8. An exception or a null result falls
							// back to a plain playing_background color, so the header still
							// changes; fetch failures are ignored and leave the old background in
							// place.
							drawable = CoverUtils.blur(bitmap, OneSeriesDetailActivity.this, 8);
						} catch (Exception e) {
						}
						if (drawable == null) {
							drawable = new ColorDrawable(ContextCompat.getColor(context, R.color.playing_background));
						}

						crossFadeBackground(drawable);
					}
				}
			}, UiThreadImmediateExecutorService.getInstance());
		}
	};

	private void crossFadeBackground(Drawable drawable) {
		if (drawable != null) {
			Drawable[] layers = new Drawable[2];
			// If the current drawable is a TransitionDrawable from an earlier call, its second
			// layer, the last target, becomes the start, so transitions never nest; with no
			// drawable, the fade starts from transparent.
			layers[0] = topPicBg.getDrawable();
			if (layers[0] == null) {
				layers[0] = new ColorDrawable(0);
			} else if (layers[0] instanceof TransitionDrawable) {
				layers[0] = ((TransitionDrawable) layers[0]).getDrawable(1);
			}
			layers[1] = drawable;

			TransitionDrawable td = new TransitionDrawable(layers);
			td.setCrossFadeEnabled(true);
			// An 800 ms transition in which both layers cross-fade.
			td.startTransition(800);
			topPicBg.setImageDrawable(td);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_playjump, menu);
		MenuItem item = menu.findItem(R.id.main_play_audio_jump);
		// The provider is tinted white to match the expanded header and passed to
		// setStateCallbacks; from then on the app bar listener recolors it.
		playJumpProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(item);
		playJumpProvider.setIconColor(this, R.color.white);
		setStateCallbacks(playJumpProvider);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancels an unfinished song fetch and removes any cover task still queued on the handler.
		if (songLoader != null) {
			songLoader.cancelLoad();
		}
		handler.removeCallbacks(imageLoadTask);
		super.onDestroy();
	}

	// 判断收藏的图标是否要修改
	public void updateFavIcon() {
		// Queries the favorite store with the same key the favorite button writes (type 2, the
		// parsed user id and the series id), then syncs the icon and the flag.
		if (FavoriteProvider.getInstance(context).isFavorite(2,
				StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()),
				0, StringUtils.toInt(sid), 0)) {
			favIcon.setImageResource(R.drawable.rcd_icn_love_selected_blue);
			favorited = true;
		} else {
			favIcon.setImageResource(R.drawable.rcd_icn_love_blue);
			favorited = false;
		}
	}

	/**
	 * Both the queue and play-state callbacks only notify the ViewPager's page adapter, and only
	 * once buildPages has set it.
	 */
	@Override
	public void onQueueChanged() {
		// 更新播放队列
		if (viewPager != null && viewPager.getAdapter() != null)
			viewPager.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void refreshPlayState() {
		// Runs the base handling first, then the same page adapter notification as onQueueChanged.
		super.refreshPlayState();

		// 更新播放图标状态
		if (viewPager != null && viewPager.getAdapter() != null)
			viewPager.getAdapter().notifyDataSetChanged();
	}

}
