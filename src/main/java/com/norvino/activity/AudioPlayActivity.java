/*
 * Full-screen player screen that mirrors the static state of MusicPlayerService into its views,
 * sends user actions back to that service, and reacts to the playback callbacks it overrides from
 * BaseActivity. onCreate binds the views, wires the listeners, starts a LooperThread whose handler
 * runs next/previous off the main thread, and calls refreshPlayState. refreshPlayState redraws the
 * title, times, cover and play button. When the unit id differs from the last one seen, it also
 * reloads album info and favourite state and may request an ad. Three runnables keep the screen
 * live: coverUpdater loads a blurred cover, seekUpdater polls the position every 200 ms while
 * playing, and timerTick redraws the sleep-timer countdown every 100 ms. The pendingId/currentId
 * pair is compared with lastPendingId/lastCurrentId to tell a track change from a plain refresh.
 */
package com.norvino.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.fragment.PlayQueueFragment;
import com.norvino.fragment.ShareFragment;
import com.norvino.fragment.StoryContentFragment;
import com.norvino.fragment.UnitDingshiFragment;
import com.norvino.handler.ContextHandler;
import com.norvino.json.ContentGson;
import com.norvino.json.GedanInfo;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.provider.FavoriteProvider;
import com.norvino.service.MediaService;
import com.norvino.service.MusicPlayerService;
import com.norvino.util.AdManager;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.CoverUtils;
import com.norvino.util.RewardAdManager;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.PlayerSeekBar;
import com.norvino.widget.SafeClickListener;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

public class AudioPlayActivity extends BaseActivity {
	
	/** 上一曲 */
	private static final int MSG_PREV = 1;
	
	/** 下一曲 */
	private static final int MSG_NEXT = 0;
	
	/** 播放模式-ImageView */
	private ImageView playingMode;
	
	/** 播放-ImageView */
	private ImageView playButton;
	
	/** 下一曲-ImageView */
	private ImageView nextButton;
	
	/** 上一曲-ImageView */
	private ImageView preButton;
	
	/** 查看播放列表-ImageView */
	private ImageView playlistButton;
	
	/** 故事文稿-ImageView */
	private ImageView lyricsButton;
	
	/** 定时-ImageView */
	private ImageView timerButton;
	
	/** 定时剩余时间-TextView */
	private TextView timerNumberView;
	
	/** 收藏-ImageView */
	private ImageView favButton;

	/** 分享-ImageView */
	private ImageView shareButton;

	/** 当前播放进度-TextView */
	private TextView elapsedView;

	/** 总时间长度-TextView */
	private TextView durationView;

	/** 进度SeekBar */
	private PlayerSeekBar seekBar;
	
	/**
	 * Album row; it is visible only when the track has a positive sid and an album title is known,
	 * and clicking it opens OneSeriesDetailActivity for that sid.
	 */
	private RelativeLayout seriesLayout;
	
	/**
	 * Fresco view fed the cover URL directly, separate from the blurred background drawn into
	 * albumArt.
	 */
	private SimpleDraweeView storyImage;
	
	private TextView albumTitleView;

	/**
	 * Album title taken from the album info response and cleared to "" when the track has no sid;
	 * it is passed to addFavorite when the user favourites the track.
	 */
	private String albumTitle;

	/**
	 * Raw value of info.getCollectnum() from the album info response; it stays null until a
	 * response arrives and is parsed to an int for addFavorite.
	 */
	private String albumId;
	
	/** 封面-ImageView */
	private ImageView albumArt;
	
	private ActionBar actionBar;
	
	private Toolbar toolbar;
	
	private TextView titleView;
	
	/** 是否已经收藏 */
	private boolean favorited = false;

	/**
	 * Set to this in onCreate and used wherever a Context is needed inside anonymous listeners.
	 */
	private Context context;
	
	/**
	 * Background thread whose looper serves serviceHandler; it is started in onCreate and its
	 * looper is quit in onDestroy.
	 */
	private LooperThread progressThread;
	
	/**
	 * Assigned inside LooperThread.run, so it becomes non-null only once that thread has started
	 * running; it carries MSG_NEXT and MSG_PREV to the background looper.
	 */
	private Handler serviceHandler;
	
	/**
	 * Main-thread handler obtained in onCreate; it runs coverUpdater, timerTick and the first
	 * seekUpdater pass, and is nulled in onDestroy after its callbacks are removed.
	 */
	private Handler mainHandler;// 主线程handler
	
	/**
	 * 当前正在播放的专辑id=歌曲详情Sid
	 */
	long pendingId = -1;
	/**
	 * 当前正在播放的歌曲unitid 
	 */
	long currentId = 0;
	
	/**
	 * 上一个播放的专辑id=歌曲详情Sid
	 */
	private long lastPendingId = -1;

	/**
	 * 上一个播放的歌曲unitid
	 */
	private long lastCurrentId = 0;
	
	/**
	 * Loader for full-screen video ads, recreated on every call to loadFullScreenAdInstance.
	 */
	private TTAdNative adNative;

	/**
	 * 腾讯广告
	 */
	private UnifiedInterstitialAD interstitialAd;
	/**
	 * Reset to false in maybeShowAd and set when one ad network's failure starts the other. This
	 * allows at most one switch per maybeShowAd call.
	 */
	private boolean adFallbackTried;

	/**
	 * Reuses the cached cover when CoverUtils already holds one for this exact positive unit id.
	 * Otherwise it fetches the cover through Fresco, blurs it with radius 8 and cross-fades it in.
	 * An empty cover URL leaves the current cover in place.
	 */
	private Runnable coverUpdater = new Runnable() {
		@Override
		public void run() {
			if (CoverUtils.instance.getCurrentId() == currentId && currentId > 0l) {
				albumArt.setImageDrawable(CoverUtils.instance.getCoverDrawable());
			} else {
				if(!StringUtils.isEmpty(getCoverUrl())) {
					ImageRequest imageRequest = ImageRequestBuilder
							.newBuilderWithSource(Uri.parse(getCoverUrl()))
							.setProgressiveRenderingEnabled(true)
							.build();
	
					ImagePipeline imagePipeline = Fresco.getImagePipeline();
					DataSource<CloseableReference<CloseableImage>>
							dataSource = imagePipeline.fetchDecodedImage(imageRequest, AudioPlayActivity.this);
					// The subscriber runs on the UI thread through
					// UiThreadImmediateExecutorService, so setCoverWithFade can touch albumArt
					// directly; a failed fetch does nothing and keeps the old cover.
					dataSource.subscribe(new BaseBitmapDataSubscriber() {
		
						@Override
						public void onFailureImpl(
								DataSource<CloseableReference<CloseableImage>> dataSource) {
						}
		
						@Override
						public void onNewResultImpl(@Nullable Bitmap bitmap) {
		
							if (bitmap != null) {
								Drawable drawable = null;
								try {
									// Any exception from blurring is swallowed, and the null
									// drawable then falls through to the plain playing_background
									// colour below.
									drawable = CoverUtils.blur(bitmap, AudioPlayActivity.this, 8);
								} catch (Exception e) {
								}
								if (drawable == null) {
									drawable = new ColorDrawable(ContextCompat.getColor(context, R.color.playing_background));
								}
								setCoverWithFade(drawable);
							}
						}
					}, UiThreadImmediateExecutorService.getInstance());
				}
			}
		}
	};
	
	/**
	 * Re-enters onStopPlayTime, which posts this runnable again every 100 ms for as long as a stop
	 * mode is active.
	 */
	private Runnable timerTick = new Runnable() {
		@Override
		public void run() {
			onStopPlayTime();
		}
	};

	/**
	 * Polls the service and maps position onto the 0..1000 seek scale. For example, position 30000
	 * ms of 120000 ms gives progress 250. A negative position is clamped to 0, and a non-positive
	 * duration leaves the bar and elapsed text at zero. It reposts itself every 200 ms only while
	 * playing.
	 */
	private Runnable seekUpdater = new Runnable() {
		public void run() {
			if (seekBar != null) {
				seekBar.setProgress(0);
				elapsedView.setText(StringUtils.formatDuration(AudioPlayActivity.this, 0));
				
				long position = MusicPlayerService.getCurrentPosition() < 0 ? 0 : MusicPlayerService.getCurrentPosition();
				long duration = MusicPlayerService.getDuration();
				if (duration > 0) {
					// position and duration are longs, so 1000 * position is computed in long
					// arithmetic before the cast to int.
					seekBar.setProgress((int) (1000 * position / duration));
					elapsedView.setText(StringUtils.formatDuration(AudioPlayActivity.this, position));
					durationView.setText(StringUtils.formatDuration(AudioPlayActivity.this, duration));
				}

				// Check again in a little bit
				if (MusicPlayerService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 200);
				} else {
					seekBar.removeCallbacks(seekUpdater);
				}
			}
		}
	};

	/**
	 * Opens the sleep-timer dialog; the chosen mode comes back through onStopPlayTime and
	 * onStopPlayTimeCancelled.
	 */
	private void showTimerDialog() {
		UnitDingshiFragment instance = UnitDingshiFragment.newInstance();
		instance.show(getSupportFragmentManager(), "unitDingshiFragment");
	}

	/**
	 * 刷新封面、标题和时长显示
	 */
	private void updateView() {
		// The cover is reloaded only when the track changed. For album tracks that means the sid
		// differs from lastPendingId; with sid 0, the unit id must differ from lastCurrentId. For
		// example, sid 0 with unit 42 and lastCurrentId 17 posts coverUpdater. refreshPlayState
		// calls this before updating the last ids, so the comparison is against the previous
		// track.
		if (!StringUtils.isEmpty(getCoverUrl())) {
			storyImage.setImageURI(Uri.parse(getCoverUrl()));
			
			if ((StringUtils.parseLong(getSid()) > 0 && StringUtils.parseLong(getSid()) != lastPendingId)
					|| (StringUtils.parseLong(getSid()) == 0 && StringUtils.parseLong(getUnitId()) != lastCurrentId)) {
				mainHandler.post(coverUpdater);
			}
		}

		titleView.setText(getSongTitle());

		// Positions and durations that are not positive show the fixed "00:00" instead of a
		// formatted value.
		elapsedView.setText(MusicPlayerService.getCurrentPosition() > 0 ? StringUtils.formatDuration(AudioPlayActivity.this, MusicPlayerService.getCurrentPosition()) : "00:00");
		durationView.setText(MusicPlayerService.getDuration() > 0 ? StringUtils.formatDuration(AudioPlayActivity.this, MusicPlayerService.getDuration()) : "00:00");
	}

	/** 设置播放模式 */
	private void updatePlayModeWithToast() {

		// Called right after togglePlayMode, so it shows the new mode's icon and names it in a
		// toast; an unrecognised mode changes nothing and shows no toast.
		int mode = MusicPlayerService.getPlayMode();
		switch (mode) {
			case MediaService.MODE_LOOP:
				playingMode.setImageResource(R.drawable.play_icn_loop);
				Toast.makeText(this, getString(R.string.loop_play), Toast.LENGTH_SHORT).show();	
				break;
			case MediaService.MODE_SHUFFLE:
				playingMode.setImageResource(R.drawable.play_icn_shuffle);
				Toast.makeText(this, getString(R.string.random_play), Toast.LENGTH_SHORT).show();
				break;
			case MediaService.MODE_ONE:
				playingMode.setImageResource(R.drawable.play_icn_one);
				Toast.makeText(this, getString(R.string.play_one), Toast.LENGTH_SHORT).show();
				break;		
		}
	}

	/**
	 * Maps a null play position to "", so addFavorite receives an empty string rather than null.
	 */
	private String getFormattedPosition() {
		return StringUtils.nullToEmpty(MusicPlayerService.getPlayPosition());
	}
	
	private String getTrackId() {
		return MusicPlayerService.getTrackId();
	}

	private String getFormattedDuration() {
		return StringUtils.formatDuration(this, MusicPlayerService.getDuration());
	}
	
	/**
	 * String concatenation turns the numeric unit id into text, which callers parse back with
	 * parseLong or toInt.
	 */
	private String getUnitId() {
		return MusicPlayerService.getUnitId() + "";
	}
	
	private String getArtist() {
		return MusicPlayerService.getArtist();
	}

	private String getCoverUrl() {
		return MusicPlayerService.getCoverUrl();
	}

	private String getSeriesId() {
		return MusicPlayerService.getSeriesId();
	}

	/**
	 * Same string form for the sid; a value of 0 marks a track with no album and hides the album
	 * row.
	 */
	private String getSid() {
		return MusicPlayerService.getSid() + "";
	}

	private String getSongTitle() {
		return MusicPlayerService.getTitle();
	}

	/**
	 * Queries the favourites store with type 1, the parsed user id, unit id and sid, then sets
	 * both the icon and the favorited flag that the favourite button reads to choose between add
	 * and remove.
	 */
	private void refreshFavoriteState() {
		// 检测当前音乐是否已经收藏
		boolean isFav = FavoriteProvider.getInstance(context).isFavorite(
				1,
				StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()),
				StringUtils.toInt(getUnitId()),
				StringUtils.toInt(getSid()),
				0);

		if (isFav) {
			favButton.setImageResource(R.drawable.play_icn_loved);
			favorited = true;
		} else {
			favButton.setImageResource(R.drawable.play_rdi_icn_love);
			favorited = false;
		}
	}

	/**
	 * Same mapping as updatePlayModeWithToast but silent; it is used on create and when the mode
	 * changes from elsewhere.
	 */
	private void updatePlayModeIcon() {
		int mode = MusicPlayerService.getPlayMode();
		switch (mode) {
			case MediaService.MODE_LOOP:
				playingMode.setImageResource(R.drawable.play_icn_loop);
	
				break;
			case MediaService.MODE_SHUFFLE:
				playingMode.setImageResource(R.drawable.play_icn_shuffle);
	
				break;
			case MediaService.MODE_ONE:
				playingMode.setImageResource(R.drawable.play_icn_one);
	
				break;		
		}
	}

	/** 加载专辑信息 */
	private void loadAlbumInfo() {
		// Only tracks with a positive sid have album info. The network request is skipped when
		// CoverUtils already holds a title for this same positive unit id. That cached id is
		// written in setCoverWithFade, so the fast path applies once this unit's cover has been
		// shown.
		final String sid = getSid();
		if (StringUtils.parseLong(sid) > 0) {
			// 如果歌曲相同, 不请求
			if ((CoverUtils.instance.getCurrentId() == StringUtils.parseLong(getUnitId()))&& !StringUtils.isEmpty(getUnitId()) 
					&& StringUtils.parseLong(getUnitId()) > 0 && !StringUtils.isEmpty(CoverUtils.instance.getAlbumTitle())) {
				seriesLayout.setVisibility(View.VISIBLE);
				albumTitleView.setText("专辑: " + CoverUtils.instance.getAlbumTitle());
			} else {
				new BackgroundTask<Void, Void, GedanInfo>() {

					@Override
					protected GedanInfo doInBackground(Void... params) {
						String _url = ApiUrls.albumInfoUrl(sid);
						JsonObject json = ResponseParser.fetchJson(_url);
						// A missing response or an empty content array returns null, which leaves
						// the album row exactly as it was.
						if (json == null) {
							return null;
						}

						JsonArray root = ResponseParser.contentArray(json);
						
						if (root == null || root.size() < 1) {
							return null;
						}

						// Only the first element of the content array is used as the album record.
						GedanInfo info = MainApplication.getGson().fromJson(root.get(0), GedanInfo.class);

						if (info != null) {
							return info;
						}

						return null;
					}

					@Override
					protected void onPostExecute(GedanInfo info) {
						super.onPostExecute(info);
						if (info != null) {
							// Storing the title and id in CoverUtils feeds the fast path above on
							// later calls for the same unit.
							albumTitle = info.getTitle();
							albumId = info.getCollectnum();

							albumTitleView.setText("专辑: " + albumTitle);
							CoverUtils.instance.setAlbumTitle(albumTitle);
							CoverUtils.instance.setAlbumId(StringUtils.parseLong(albumId));
							
							seriesLayout.setVisibility(View.VISIBLE);
						}
					}
				}.execute();
			}
		} else {
			// A sid that is not positive hides the row and clears the title stored with new
			// favourites.
			seriesLayout.setVisibility(View.GONE);
			albumTitle = "";
		}
	}

	/**
	 * 加载全屏广告实例
	 */
	private void loadFullScreenAdInstance() {
		// 播放页面插屏
		String codeId = getResources().getString(R.string.csj_home_chaping);
		// Builds a vertical full-screen video request from the play-page code id; the ad is shown
		// only after it has been cached.
		adNative = AdManager.getAdManager().createAdNative(this);

		// step2:创建广告请求参数AdSlot
		AdSlot adSlot = new AdSlot.Builder().setCodeId(codeId)
										 .setSupportDeepLink(true)
										 .setOrientation(TTAdConstant.VERTICAL)
										 .setAdLoadType(TTAdLoadType.LOAD)
										 .setExpressViewAcceptedSize(500, 500)
										 .build();

		// step3:调用loadFullScreenVideoAd请求广告
		adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {

			@Override
			public void onError(int code, String message) {
				// On load failure the GDT interstitial is tried, but only if the
				// "playing_chaping=CSJ-Y" slot is enabled and no network was tried in its place yet.
				if (!adFallbackTried && SettingsManager.getInstance(AudioPlayActivity.this).adConfigContains("playing_chaping=CSJ-Y")) {
					adFallbackTried = true;
					loadInterstitialAdInstance();
				}
			}

			@Override
			public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
			}

			@Override
			public void onFullScreenVideoCached() {
			}

			// The ad is shown from the cached callback, so a loaded but uncached ad never appears.
			@Override
			public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
				// step4:在获取到广告后展示
				ad.showFullScreenVideoAd(AudioPlayActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
			}
		});
	}

	/**
	 * 加载优量汇(腾讯)插屏广告实例
	 */
	private void loadInterstitialAdInstance() {
		// Interstitial request for the play page; on render success it is shown at once, and on no
		// fill the other network may be tried.
		String splashPosId = getResources().getString(R.string.gdt_home_chaping);
		interstitialAd = new UnifiedInterstitialAD(this, splashPosId, new UnifiedInterstitialADListener() {
			
			@Override
			public void onNoAD(AdError adError) {
				// This mirrors the CSJ fallback, so with both slot flags enabled and both networks
				// failing, the second failure ends the attempt.
				if (!adFallbackTried && SettingsManager.getInstance(AudioPlayActivity.this).adConfigContains("playing_chaping=GDT-Y")) {
					adFallbackTried = true;
					loadFullScreenAdInstance();
				}
			}

			@Override
			public void onADReceive() {
			}

			@Override
			public void onVideoCached() {
			}

			// Showing is tied to a successful render, so a render failure shows nothing.
			@Override
			public void onRenderSuccess() {
				interstitialAd.show();
			}

			@Override
			public void onRenderFail() {
			}

			@Override
			public void onADExposure() {
			}

			@Override
			public void onADClicked() {
			}

			@Override
			public void onADClosed() {
			}

			@Override
			public void onADLeftApplication() {
			}

			@Override
			public void onADOpened() {
			}
		});

		// 开启自动播放静音
		VideoOption videoOption = new VideoOption.Builder().setAutoPlayMuted(true)
														   .setDetailPageMuted(true)
														   .build();

		// 应该在调用 setVideoOption 之后再调用 loadAD
		interstitialAd.setVideoOption(videoOption);

		// 加载广告
		interstitialAd.loadAD();
	}

	/**
	 * Resetting adFallbackTried here allows each call one switch between networks. Nothing loads
	 * when ads are not required or the build channel equals the fixed channel string. Both
	 * remaining branches load the full-screen video ad: one when the time code has expired, the
	 * other when the device flag is false.
	 */
	private void maybeShowAd() {
		adFallbackTried = false;
		// 不显示广告;(华为渠道不加载广告)
		if (!(SettingsManager.getInstance(this).isAdRequired()) || MainApplication.channel.equals("huawei")) {
			return;
		}

		// 优先加载穿山甲广告
		if (SettingsManager.getInstance(this).isTimecodeExpired()) {
			loadFullScreenAdInstance();
		}
		// 未优先腾讯广告时, 同样加载穿山甲广告
		else if (!SettingsManager.getInstance(this).isVivoOrOppoForAd()) {
			loadFullScreenAdInstance();
		}
	}

	/**
	 * Seek-bar handling is set up first, then the click listeners; both need the views bound in
	 * onCreate.
	 */
	private void setupListeners() {
		setupSeekBar();
		setupClickListeners();
	}

	/**
	 * 修改专辑封面
	 * 
	 * @param newCover 新的封面
	 */
	private void setCoverWithFade(Drawable newCover) {
		// Cross-fades from the currently shown cover to the new one over 800 ms. If the current
		// drawable is itself a transition, only its end layer is kept, so transitions never nest.
		// A missing drawable becomes transparent. The result is cached in CoverUtils under the
		// current unit id for coverUpdater to reuse.
		if (newCover != null) {
			// TransitionDrawable
			Drawable prev = albumArt.getDrawable();
			if (prev == null) {
				prev = new ColorDrawable(0x00000000);
			} else if (prev instanceof TransitionDrawable) {
				prev = ((TransitionDrawable) prev).getDrawable(1);
			}
			TransitionDrawable transitionDrawable = new TransitionDrawable(
					new Drawable[] {
							prev,
							newCover
					});

			transitionDrawable.setCrossFadeEnabled(true);
			transitionDrawable.startTransition(800);
			albumArt.setImageDrawable(transitionDrawable);
			CoverUtils.instance.setCurrentId(StringUtils.parseLong(getUnitId()));
			CoverUtils.instance.setCoverDrawable(transitionDrawable);
		}
	}

	/**
	 * Only user drags seek. The setProgress calls from seekUpdater also reach onProgressChanged,
	 * but with fromuser false, and are ignored.
	 */
	private void setupSeekBar() {
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {

					// Converts the 0..1000 progress back to milliseconds. For example, progress
					// 250 with duration 120000 gives 30000. The product is formed as a long before
					// the cast.
					int position = (int) (progress * MusicPlayerService.getDuration() / 1000);

					if (fromuser) {
						MusicPlayerService.seekTo(position);
						elapsedView.setText(StringUtils.formatDuration(AudioPlayActivity.this, position));
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar bar) {

				}
				@Override
				public void onStopTrackingTouch(SeekBar bar) {

				}
			});
		}
	}

	/**
	 * Each listener is a SafeClickListener; most network-dependent actions first check
	 * connectivity and show a toast instead of acting.
	 */
	private void setupClickListeners() {
		playingMode.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				MusicPlayerService.togglePlayMode();
				updatePlayModeWithToast();
			}
		});

		// Previous is sent as MSG_PREV to serviceHandler so that playPrevious runs on the
		// background looper, not on the main thread.
		preButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				if (!NetworkUtils.isNetworkAvailable(context)) {
					Toast.makeText(AudioPlayActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				Message msg = new Message();
				msg.what = MSG_PREV;
				
				serviceHandler.sendMessage(msg);
			}
		});

		playButton.setOnClickListener(new SafeClickListener() {

			@Override
			public void onSafeClick(View view) {
				// Pausing or playing is skipped when the queue is empty, though the icon is still
				// changed.
				if (MusicPlayerService.isPlaying()) {
					playButton.setImageResource(R.drawable.play_rdi_btn_pause);
					if (MusicPlayerService.getQueueSize() != 0)
						MusicPlayerService.pause();
				} else {
					// 如果当前时间进度<=0
					if (MusicPlayerService.getCurrentPosition() <= 0
						// 且检查金币是否不足
						&& RewardAdManager.getInstance(context).checkCoinsInsufficient(StringUtils.toInt(getTrackId()))
					) {
						return;
					}
					playButton.setImageResource(R.drawable.play_rdi_btn_play);
					if (MusicPlayerService.getQueueSize() != 0)
						MusicPlayerService.play();
				}
			}
		});

		// Next goes to the background looper as MSG_NEXT, the same way as previous.
		nextButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				if (!NetworkUtils.isNetworkAvailable(context)) {
					Toast.makeText(AudioPlayActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				Message msg = new Message();
				msg.what = MSG_NEXT;
				
				serviceHandler.sendMessage(msg);
			}
		});

		playlistButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				PlayQueueFragment instance = new PlayQueueFragment();
				instance.show(getSupportFragmentManager(), "playlistframent");
			}
		});

		lyricsButton.setOnClickListener(new SafeClickListener() {

			@Override
			public void onSafeClick(View view) {
				if (!NetworkUtils.isNetworkAvailable(context)) {
					Toast.makeText(AudioPlayActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				// Fetches the unit's story text in the background. HTML is flattened to plain
				// text, and a failed fetch still opens the dialog with an empty body.
				new BackgroundTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {

						String _url = ApiUrls.getContentUrl(StringUtils.parseLong(getUnitId()));
						JsonObject object = ResponseParser.fetchJson(_url);
						if (object == null) {
							return null;
						}

						ContentGson root = MainApplication.getGson().fromJson(object, ContentGson.class);

						if (root != null) {
							return root.getContent();
						}

						return null;
					}

					@Override  
					protected void onPostExecute(String content) {
						super.onPostExecute(content);
						String text = content == null ? "" : Html.fromHtml(content).toString();
						StoryContentFragment instance = StoryContentFragment.newInstance(getSongTitle(), text);
						instance.show(getSupportFragmentManager(), "storyContentFragment");
					}
				}.execute();
			}
		});

		favButton.setOnClickListener(new SafeClickListener() {

			@Override
			public void onSafeClick(View view) {
				if (!NetworkUtils.isNetworkAvailable(context)) {
					Toast.makeText(AudioPlayActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				// favorited mirrors the last refreshFavoriteState or click, and it decides whether
				// this click removes or adds the favourite.
				if (favorited) {
					FavoriteProvider.getInstance(context).removeFavorite(
							1,
							StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()),
							StringUtils.toInt(getUnitId()),
							StringUtils.toInt(getSid()),
							0);
					
					favButton.setImageResource(R.drawable.play_rdi_icn_love);
					favorited = false;

					// 发送广播
					Intent intent = new Intent("com.norvino.favorite_list_changed");
					intent.setPackage(getPackageName());
					sendBroadcast(intent);

					Toast.makeText(AudioPlayActivity.this, "取消收藏", Toast.LENGTH_SHORT).show();

				} else {

					// The album title and id come from the last loadAlbumInfo response; when it
					// has not arrived, the entry carries the previous values.
					FavoriteProvider.getInstance(context).addFavorite(
							1,
							StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()),
							StringUtils.toInt(getUnitId()),
							getSongTitle(),
							StringUtils.toInt(getSid()),
							albumTitle,
							0,
							"",
							getCoverUrl(),
							getFormattedDuration(),
							StringUtils.toInt(getSeriesId()),
							StringUtils.toInt(albumId),
							getArtist(),
							getFormattedPosition(),
							StringUtils.toInt(getTrackId())
					);

					favButton.setImageResource(R.drawable.play_icn_loved);
					favorited = true;

					// 发送广播
					Intent intent = new Intent("com.norvino.favorite_list_changed");
					intent.setPackage(getPackageName());
					sendBroadcast(intent);

					Toast.makeText(AudioPlayActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Sharing needs the network for the content fetch in shareSong.
		shareButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				if (!NetworkUtils.isNetworkAvailable(context)) {
					Toast.makeText(AudioPlayActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				shareSong();
			}
		});

		timerButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				showTimerDialog();
			}
		});
	}

	/**
	 * The toolbar must already be found; setSupportActionBar makes getSupportActionBar return the
	 * bar configured here.
	 */
	private void setupToolbar() {
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		// 去除默认Title显示  
		actionBar.setDisplayShowTitleEnabled(false);  
		// 设置返回按钮  
		actionBar.setDisplayHomeAsUpEnabled(true);  
		// 设置返回按钮图标
		actionBar.setHomeAsUpIndicator(R.drawable.arrow_down);
		// 设置标题
		actionBar.setTitle("");	

		// The down-arrow navigation icon closes the screen like the back key.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Uses the same content request as the story text. When the content is null or blank, the
	 * share description falls back to the formatted duration, and the link points at the unit's
	 * page under the app's web directory.
	 */
	private void shareSong() {

		new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {

				String _url = ApiUrls.getContentUrl(StringUtils.parseLong(getUnitId()));
				JsonObject object = ResponseParser.fetchJson(_url);
				if (object == null) {
					return null;
				}

				ContentGson root = MainApplication.getGson().fromJson(object, ContentGson.class);

				if (root != null) {
					return root.getContent();
				}

				return null;

			}

			@Override
			protected void onPostExecute(String content) {
				super.onPostExecute(content);
				String desc = "";
				if (content == null || content.trim().equals("")) {
					desc = getFormattedDuration();
				} else {
					desc = Html.fromHtml(content).toString();
				}
				String link = AppUtils.getWebDir(MainApplication.appContext) + "html/unit/" + getUnitId() + ".html";
				ShareFragment instance = ShareFragment.newInstance(getSongTitle(), getCoverUrl(), link, desc);
				instance.show(getSupportFragmentManager(), "shareframent");
			}
		}.execute();
	}
	/**
	 * 重置定时时间
	 * @return 是否需要继续刷新倒计时
	 */
	private boolean updateSleepTimer() {

		// Mode 5 treats stopPlayTime as remaining milliseconds of the current track (set in
		// refreshPlayState). Other modes treat it as an absolute wall-clock time, so the shown
		// value is stopPlayTime minus now. For example, a stop time 90000 ms ahead is formatted
		// from 90000. The return value says whether the countdown should keep refreshing.
		long stopPlayTime = MusicPlayerService.getStopPlayTime();

		if (MusicPlayerService.getStopPlayMode() >= 1 && stopPlayTime > 0) {

			if (MusicPlayerService.getStopPlayMode() == 5) {
				// In mode 5 the countdown keeps going only while playing and while at least one
				// second remains; when paused, the time is shown frozen.
				if (MusicPlayerService.isPlaying()) {
					if (stopPlayTime >= 1000) {
						String time = StringUtils.formatDuration(this, stopPlayTime);
						timerNumberView.setText(time);
						return true;
					} else {
						timerNumberView.setText("");
						return false;
					}
				} else {
					String time = StringUtils.formatDuration(this, stopPlayTime);
					timerNumberView.setText(time);
					return false;
				}
			} else {
				if (stopPlayTime > 0) {
					String time = StringUtils.formatDuration(this, stopPlayTime - System.currentTimeMillis());
					timerNumberView.setText(time);
					return true;
				} else {
					timerNumberView.setText("");
					return false;
				}
			}
		}
		timerNumberView.setText("");
		return false;
	}

	/**
	 * The order matters: the content view comes before findViewById, mainHandler before anything
	 * is posted, and the album row views before loadAlbumInfo. The seek bar max of 1000 matches
	 * the scale used by seekUpdater and onBufferProgress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		setContentView(R.layout.activity_audio_play);
		
		mainHandler = ContextHandler.getInstance(this);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		titleView = (TextView) findViewById(R.id.title);
		setupToolbar();

		albumArt = (ImageView) findViewById(R.id.albumArt);
		playingMode = (ImageView) findViewById(R.id.playing_mode);
		playButton = (ImageView) findViewById(R.id.playing_play);
		nextButton = (ImageView) findViewById(R.id.playing_next);
		preButton = (ImageView) findViewById(R.id.playing_pre);
		playlistButton = (ImageView) findViewById(R.id.playing_playlist);
		lyricsButton = (ImageView) findViewById(R.id.playing_txt_img);
		timerButton = (ImageView) findViewById(R.id.playing_time);
		shareButton = (ImageView) findViewById(R.id.playing_share);
		timerNumberView = (TextView) findViewById(R.id.playing_time_number);
		favButton = (ImageView) findViewById(R.id.playing_fav);
		elapsedView = (TextView) findViewById(R.id.music_duration_played);
		durationView = (TextView) findViewById(R.id.music_duration);
		seekBar = (PlayerSeekBar) findViewById(R.id.play_seek);

		storyImage = (SimpleDraweeView) findViewById(R.id.story_image);

		seriesLayout = (RelativeLayout) findViewById(R.id.oneserieslayout);
		albumTitleView = (TextView) findViewById(R.id.album_title);
		loadAlbumInfo();

		seriesLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (!NetworkUtils.isNetworkAvailable(context)) {
					Toast.makeText(AudioPlayActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(AudioPlayActivity.this, OneSeriesDetailActivity.class);
				intent.putExtra("sid", getSid());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
			}
		});

		seekBar.setIndeterminate(false);
		seekBar.setProgress(1);
		seekBar.setMax(1000);
		setupListeners();

		updatePlayModeIcon();
		refreshFavoriteState();
		
		// The background looper is started here; serviceHandler exists only once its run method
		// has executed.
		progressThread = new LooperThread();
		progressThread.start();
		
		refreshPlayState();
		// With a sleep timer already active, the stop-time-changed broadcast is sent so the
		// countdown gets refreshed on this new screen.
		if (MusicPlayerService.getStopPlayMode() > 0) {
			// 发送广播
			Intent intent = new Intent("com.norvino.stopplaytimechanged");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Prepares a looper on this thread, binds serviceHandler to it and loops until onDestroy quits
	 * it; playNext and playPrevious therefore run here.
	 */
	public class LooperThread extends Thread {
		@Override
		public void run() {
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			serviceHandler = new Handler(Looper.myLooper()) {
				@Override  
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
						case MSG_NEXT:
	                		// play next
							MusicPlayerService.playNext(AudioPlayActivity.this);
							
	                		break;
						case MSG_PREV:
							MusicPlayerService.playPrevious(AudioPlayActivity.this, true);
							
		                	break;
					}
				}
			};
			Looper.loop();
		}
	}
	
	/**
	 * Drops queued messages and quits the background looper before nulling the handler, then
	 * removes every pending runnable so that none runs after destruction.
	 */
	@Override
	public void onDestroy() {
		serviceHandler.removeCallbacksAndMessages(null);
		serviceHandler.getLooper().quit();
		serviceHandler = null;
		seekBar.removeCallbacks(seekUpdater);
		
		mainHandler.removeCallbacks(coverUpdater);
		mainHandler.removeCallbacks(timerTick);
		mainHandler = null;
		super.onDestroy();
	}

	/**
	 * Resyncs the buffered range and restarts position polling each time the screen returns to the
	 * foreground.
	 */
	@Override
	public void onResume() {
		onBufferProgress(MusicPlayerService.getBufferProgress());
		mainHandler.post(seekUpdater);

		super.onResume();
	}

	/**
	 * Removing timerTick before reposting keeps a single 100 ms chain even when this is called
	 * both by the tick and by the service; a stop mode of 0 ends the chain.
	 */
	@Override
	public void onStopPlayTime() {
		if (MusicPlayerService.getStopPlayMode() > 0) {
			updateSleepTimer();
			mainHandler.removeCallbacks(timerTick);
			mainHandler.postDelayed(timerTick, 100);
		} else {
			updateSleepTimer();
			mainHandler.removeCallbacks(timerTick);
		}
	}

	@Override
	public void onStopPlayTimeCancelled() {
		mainHandler.removeCallbacks(timerTick);
		updateSleepTimer();
	}

	/**
	 * Buffer percent is scaled to the 0..1000 bar, so 50 percent becomes 500.
	 */
	@Override
	public void onBufferProgress(int percent) {
		seekBar.setSecondaryProgress(percent * 10);
	}

	@Override
	public void onTrackError(String error) {
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

	/**
	 * An empty queue stops playback and closes the player, since there is nothing left to show.
	 */
	@Override
	public void onQueueChanged() {
		if (MusicPlayerService.getQueueSize() == 0) {
			MusicPlayerService.stopPlayback();
			finish();
		}
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
		seekBar.setLoading(isLoading);
	}

	@Override
	public void notifyListenersFavoritesChanged() {
		refreshFavoriteState();
	}

	@Override
	public void onPlayModeChanged() {
		updatePlayModeIcon();
	}

	/**
	 * Returns early with an empty queue. Otherwise, in stop mode 5 it resets the stop time to the
	 * remaining track length; for example, duration 300000 and position 120000 gives 180000.
	 * Unparsable ids default to -1 for the sid and 0 for the unit.
	 */
	@Override
	public void refreshPlayState() {
		if (MusicPlayerService.getQueueSize() == 0) {
			return;
		}

		// 按单集定时时, 以剩余播放时长作为定时时间
		if (MusicPlayerService.getStopPlayMode() == 5 && MusicPlayerService.getDuration() > 0) {
			MusicPlayerService.setStopTime(MusicPlayerService.getDuration() - MusicPlayerService.getCurrentPosition());
		}
		pendingId = StringUtils.parseLong(getSid(), -1l);
		currentId = StringUtils.parseLong(getUnitId(), 0);
		
		updateView();

		// Polling restarts only while playing, and removing the callback first avoids stacking a
		// second polling chain.
		if (MusicPlayerService.isPlaying()) {
			seekBar.removeCallbacks(seekUpdater);
			seekBar.postDelayed(seekUpdater, 200);
			playButton.setImageResource(R.drawable.play_rdi_btn_pause);
		} else {
			seekBar.removeCallbacks(seekUpdater);
			playButton.setImageResource(R.drawable.play_rdi_btn_play);
		}

		// 更换歌曲时重新加载专辑信息与收藏状态
		if (currentId != lastCurrentId) {
			loadAlbumInfo();
			refreshFavoriteState();
			lastPendingId = pendingId;
			lastCurrentId = currentId;
			
			maybeShowAd();
		}
	}
}
