/*
 * Plays one video described by a server detail record, shows an ad before it on some paths, and
 * lets the user favourite it, share it, cast it to a device found through the Cling library, or
 * switch to a related video. onCreate binds the views and calls startPlayback, which either loads
 * the detail at once or goes through chooseAdOrPlay, whose ad callbacks end in loadVideoDetail.
 * loadVideoDetail fetches the record on a background task and stores title, picture, path,
 * category and coin in fields that the favourite, share and cast handlers read later. It also
 * rebuilds the player, deducts coins and fills the related grid the first time. A related row
 * click replaces danquId and calls startPlayback again, so every switch repeats the ad-then-detail
 * sequence. Casting depends on static state held by MainActivity (clingController,
 * registryListener), and the playing marker depends on AppUtils.playingVideoId.
 */
package com.norvino.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.listener.VideoInfoListener;
import chuangyuan.ycj.videolibrary.video.ExoUserPlayer;
import chuangyuan.ycj.videolibrary.video.VideoPlayerManager;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.cling.entity.ClingActionEvent;
import com.norvino.fragment.AlbumDescFragment;
import com.norvino.fragment.ClingDeviceDialog;
import com.norvino.fragment.DevicePickerPopup;
import com.norvino.info.MusicInfo;
import com.norvino.json.GeDanGeInfo;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.provider.FavoriteProvider;
import com.norvino.provider.HistoryProvider;
import com.norvino.service.MusicPlayerService;
import com.norvino.util.AdManager;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.RewardAdManager;
import com.norvino.util.SettingsManager;
import com.norvino.util.ShareUtil;
import com.norvino.util.StringUtils;
import com.norvino.widget.GridSpaceItemDecoration;
import com.norvino.widget.SafeClickListener;
import com.norvino.widget.jump.widgets.TintImageView;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import callback.ClingListener;
import manager.ClingManager;

import java.util.ArrayList;

import org.fourthline.cling.model.meta.Device;

/**
 * Holds the current video's id and detail fields as activity state; each playback pass overwrites
 * them, and the click handlers use whatever the latest pass stored.
 */
public class VideoPlayActivity extends BaseActivity {
    private TextView lelinkStatusView;
    private TextView lelinkNameView;
    private TextView lelinkChangeView;
    private LinearLayout lelinkCloseView;
    private RelativeLayout loadingWrap;
    private ImageView loadingImage;
    private ImageView verticalButton;
    private RelativeLayout topStatusBar;
    private ImageView horizontalButton;
    public ClingDeviceDialog clingDialog;
    public DevicePickerPopup devicePopup;
    private GridLayoutManager gridLayoutManager;
    /**
     * Mirrors whether the favourite provider holds this video for the current user;
     * refreshCollectionState sets it and the collection button flips it.
     */
    private boolean collected;
    private ImageView collectionButton;
    private TextView coinView;
    private ImageView shareButton;
    private String videoTitle;
    private String lrc;
    private String pic;
    private int playCount;
    private String cateName;
    private int cateId;
    private int coin;
    /**
     * Media address from the latest detail response; castToDevice sends this value to the remote
     * renderer.
     */
    private String path;
    private TextView typeView;
    private TextView playNumsView;
    private Context hostContext;
    private RecyclerView relationRecyclerView;
    private ExoUserPlayer player;
    private TextView titleView;
    /**
     * Id of the video on screen. It comes from the intent at creation and is replaced when a
     * related row is clicked, and it keys the favourite, history and detail requests.
     */
    private int danquId;
    private ImageView playIconView;
    private AudioManager audioManager;
    private RelationListAdapter relationAdapter;
    /**
     * Related videos, held in MusicInfo objects whose fields are reused for video data;
     * loadVideoDetail fills it only while it is empty.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<>();
    private UnifiedInterstitialAD adView;
    private TTAdNative csjAdNative;
    /**
     * Reset at the start of each chooseAdOrPlay pass, so one pass switches to the other ad network
     * at most once before the video loads.
     */
    private boolean adFallbackTried;

    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity itself, kept so anonymous listeners and background callbacks can use it as
        // a Context.
        hostContext = VideoPlayActivity.this;
        setContentView(R.layout.activity_video_play);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The id arrives as a string extra and is converted with StringUtils.toInt.
        danquId = StringUtils.toInt(getIntent().getStringExtra("danquId"));

        lelinkStatusView = findViewById(R.id.tv_lelink_status);
        lelinkNameView = findViewById(R.id.tv_lelink_name);
        lelinkChangeView = findViewById(R.id.tv_lelink_change);
        // Opens the popup picker in landscape and the dialog picker in portrait, which is the same
        // pairing onConfigurationChanged keeps open.
        lelinkChangeView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(hostContext)) {
                    Toast.makeText(VideoPlayActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (AppUtils.isLandscape(VideoPlayActivity.this)) {
                    showDevicePopup();
                } else {
                    showDeviceDialog();
                }
            }
        });
        lelinkCloseView = findViewById(R.id.ll_lelink_close);
        // Returns to local playback before it stops the remote renderer, ignoring the stop result,
        // and only asks for service teardown when a Cling service exists. It then hides the
        // casting overlay and drops both picker references, so the next picker is built fresh.
        lelinkCloseView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // 切换为本地播放
                if (null != player) {
                    player.startVideo();
                }

                // 退出投屏
                if (MainActivity.clingController != null) {
                    MainActivity.clingController.stop(new ClingListener() {
                        @Override
                        public void onFailure(ClingActionEvent event) {

                        }

                        @Override
                        public void onSuccess(ClingActionEvent event) {

                        }
                    });
                }

                //解绑服务
                if (ClingManager.getInstance().getService() != null) {
                    // setPackage limits the teardown broadcast to receivers inside this app.
                    Intent unbindIntent = new Intent("com.norvino.cling.service.destory");
                    unbindIntent.setPackage(getPackageName());
                    sendBroadcast(unbindIntent);
                }

                if (null != player && player.getVideoPlayerView() != null) {
                    // 退出全屏乐联显示
                    player.getVideoPlayerView().setLeLinkState(View.GONE);
                }
                clingDialog = null;
                devicePopup = null;
            }
        });
        loadingWrap = (RelativeLayout) findViewById(R.id.loading_wrap);
        loadingImage = (ImageView) findViewById(R.id.exo_load_first);
        // The portrait casting button always opens the dialog picker; the landscape button below
        // always opens the popup.
        verticalButton = findViewById(R.id.iv_lelink_varical);
        verticalButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // 网络判断
                if (!NetworkUtils.isNetworkAvailable(hostContext)) {
                    Toast.makeText(VideoPlayActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                showDeviceDialog();
            }
        });
        topStatusBar = findViewById(R.id.exo_controller_top_status);
        horizontalButton = findViewById(R.id.iv_lelink_horizontal);
        horizontalButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // 网络判断
                if (!NetworkUtils.isNetworkAvailable(hostContext)) {
                    Toast.makeText(VideoPlayActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                showDevicePopup();
            }
        });

        titleView = (TextView) findViewById(R.id.tv_title);
        typeView = (TextView) findViewById(R.id.tv_type);
        playNumsView = (TextView) findViewById(R.id.tv_playnums);
        coinView = (TextView) findViewById(R.id.tv_coin);
        relationRecyclerView = findViewById(R.id.relation_recyclerView);
        // Two columns in vertical order, not reversed.
        gridLayoutManager = new GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false);
        relationRecyclerView.setLayoutManager(gridLayoutManager);
        // Tells RecyclerView that changes to the adapter's content do not change the view's own
        // size.
        relationRecyclerView.setHasFixedSize(true);
        relationRecyclerView.addItemDecoration(new GridSpaceItemDecoration(2, AppUtils.dipToPx(this, 15), AppUtils.dipToPx(this, 8)));
        collectionButton = (ImageView) findViewById(R.id.iv_collection);
        collectionButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // 网络判断
                if (!NetworkUtils.isNetworkAvailable(hostContext)) {
                    Toast.makeText(VideoPlayActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both branches send favorite_list_changed so other screens in this app can reload
                // their favourites.
                if (collected) {
                    FavoriteProvider.getInstance(hostContext).removeFavorite(4, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), danquId, 0, 0);
                    collectionButton.setImageResource(R.drawable.ic_video_collection);
                    collected = false;
                    Intent intent = new Intent("com.norvino.favorite_list_changed");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    Toast.makeText(VideoPlayActivity.this, "取消收藏", Toast.LENGTH_SHORT).show();
                } else {
                    // The stored title, picture, play count, category and coin come from the last
                    // detail load; before loadVideoDetail finishes they are still null or zero.
                    FavoriteProvider.getInstance(hostContext).addFavorite(4, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), danquId, videoTitle, 0, "", 0, "", pic, "0", playCount, 0, "", cateName, coin);
                    collectionButton.setImageResource(R.drawable.ic_video_collection_select);
                    collected = true;
                    Intent intent = new Intent("com.norvino.favorite_list_changed");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    Toast.makeText(VideoPlayActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                }
            }
        });

        shareButton = (ImageView) findViewById(R.id.iv_share);
        shareButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // 网络判断
                if (!NetworkUtils.isNetworkAvailable(hostContext)) {
                    Toast.makeText(VideoPlayActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The card's subtitle joins two fixed words with the category name from the detail
                // record.
                ShareUtil.shareCard(hostContext, pic, videoTitle, lrc, "戏曲" + " | " + "免费" + " | " + cateName);
            }
        });
        playIconView = (ImageView) findViewById(R.id.iv_is_play);
        Glide.with(VideoPlayActivity.this).load(R.drawable.ic_video_is_play).into(playIconView);

        // The description text and the arrow next to it open the same sheet under the same
        // fragment tag.
        findViewById(R.id.tv_video_desc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumDescFragment fragment = AlbumDescFragment.newInstance(danquId + "", videoTitle, lrc);
                fragment.show(getSupportFragmentManager(), "danxuDescFragment");
            }
        });
        findViewById(R.id.iv_video_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumDescFragment fragment = AlbumDescFragment.newInstance(danquId + "", videoTitle, lrc);
                fragment.show(getSupportFragmentManager(), "danxuDescFragment");
            }
        });

        // Runs only after every view and listener is bound, because loadVideoDetail and the ad
        // callbacks update these views.
        startPlayback();
    }

    /**
     * Asks the favourite provider, with type 4, the user id and danquId, whether this video is
     * saved, and sets the icon and flag to match. loadVideoDetail calls it on each pass, so
     * switching videos refreshes the button.
     */
    private void refreshCollectionState() {
        if (FavoriteProvider.getInstance(hostContext).isFavorite(4, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), danquId, 0, 0)) {
            collectionButton.setImageResource(R.drawable.ic_video_collection_select);
            collected = true;
        } else {
            collectionButton.setImageResource(R.drawable.ic_video_collection);
            collected = false;
        }
    }

    /**
     * 显示弹出框
     */
    private void showDevicePopup() {
        // The init broadcast goes out first. If the Cling service is not yet available on this
        // call, the listener registration and search below are skipped.
        Intent intent = new Intent("com.norvino.cling.service.init");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        // An old popup is dismissed and cleared only if it is showing; a hidden one is simply
        // replaced below.
        if (null != devicePopup) {
            if (devicePopup.isShowing()) {
                devicePopup.dismiss();
                devicePopup = null;
            }
        }
        // Registers the shared registry listener and starts device discovery, but only while the
        // service exists.
        if (ClingManager.getInstance().getService() != null) {
            ClingManager.getInstance().getRegistry().addListener(MainActivity.registryListener);
            ClingManager.getInstance().searchDevices();
        }
        devicePopup = new DevicePickerPopup(this, this, MainActivity.registryListener);
        devicePopup.setListener(new DevicePickerPopup.DeviceSelectListener() {
            @Override
            public void onDeviceSelected(Device device) {
                castToDevice(device);
            }
        });
        // Removes the shared registry listener when the popup closes, so discovery events stop
        // reaching it.
        devicePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (ClingManager.getInstance().getService() != null) {
                    ClingManager.getInstance().getRegistry().removeListener(MainActivity.registryListener);
                }
            }
        });
        // The popup is anchored on the landscape casting button and placed at the right edge.
        devicePopup.showAtLocation(horizontalButton, Gravity.RIGHT, 0, 0);
    }

    /**
     * Portrait counterpart of showDevicePopup: it sends the same broadcast, does the same listener
     * and search steps, and routes a chosen device to castToDevice.
     */
    private void showDeviceDialog() {
        Intent intent = new Intent("com.norvino.cling.service.init");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        if (clingDialog != null) {
            if (clingDialog.isShowing()) {
                clingDialog.dismiss();
                clingDialog = null;
            }
        }
        if (ClingManager.getInstance().getService() != null) {
            ClingManager.getInstance().getRegistry().addListener(MainActivity.registryListener);
            ClingManager.getInstance().searchDevices();
        }
        clingDialog = new ClingDeviceDialog(this, this, MainActivity.registryListener);
        clingDialog.setListener(new ClingDeviceDialog.DeviceSelectListener() {
            @Override
            public void onDeviceSelected(Device device) {
                castToDevice(device);
            }
        });
        clingDialog.show();
    }

    private void loadCsjFullScreenAd() {
        // The unit id comes from a string resource. The slot asks for a vertical ad with direct
        // loading and a 500 by 500 express size.
        String csjFullscreenAdUnitId = getResources().getString(R.string.csj_home_chaping);
        csjAdNative = AdManager.getAdManager().createAdNative(this);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(csjFullscreenAdUnitId)
                .setSupportDeepLink(true)
                .setOrientation(TTAdConstant.VERTICAL)
                .setAdLoadType(TTAdLoadType.LOAD)
                .setExpressViewAcceptedSize(500, 500)
                .build();
        // The ad is shown once it is cached, and the video loads only from onAdClose or from the
        // error path, so playback waits for the ad to finish.
        csjAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // When the CSJ ad fails, the GDT ad is tried only if the "playing_chaping=CSJ-Y"
                // config is present and no network was tried in its place yet. Otherwise playback
                // starts, so each failure ends in either the other network or the video.
                if (!adFallbackTried && SettingsManager.getInstance(VideoPlayActivity.this).adConfigContains("playing_chaping=CSJ-Y")) {
                    adFallbackTried = true;
                    loadGdtInterstitialAd();
                } else {
                    loadVideoDetail();
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdVideoBarClick() {
                    }

                    @Override
                    public void onAdClose() {
                        loadVideoDetail();
                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    @Override
                    public void onSkippedVideo() {
                    }
                });
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            // Shows the cached ad over this activity with a fixed scene constant and no scene
            // description.
            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                ttFullScreenVideoAd.showFullScreenVideoAd(VideoPlayActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
            }
        });
    }

    private void loadGdtInterstitialAd() {
        // Builds the interstitial with a unit id from a string resource. loadAD below starts the
        // request; a successful render shows the ad, and a close, a render failure or no ad leads
        // to the video.
        String gdtHomeChaping = getResources().getString(R.string.gdt_home_chaping);
        adView = new UnifiedInterstitialAD(this, gdtHomeChaping, new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onNoAD(AdError error) {
                // This mirrors the CSJ fallback, so with both configs present and both networks
                // failing, the video loads after the second failure.
                if (!adFallbackTried && SettingsManager.getInstance(VideoPlayActivity.this).adConfigContains("playing_chaping=GDT-Y")) {
                    adFallbackTried = true;
                    loadCsjFullScreenAd();
                } else {
                    loadVideoDetail();
                }
            }

            @Override
            public void onADOpened() {
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADClicked() {
            }

            @Override
            public void onRenderSuccess() {
                // adView is assigned before loadAD is called, so it is set by the time this render
                // callback runs.
                adView.show();
            }

            @Override
            public void onRenderFail() {
                loadVideoDetail();
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADClosed() {
                // When the interstitial closes, loading passes on to the video itself, as it does
                // when the ad fails to render.
                loadVideoDetail();
            }
        });
        // Asks for the ad's video to play muted in the list and on its detail page.
        VideoOption videoOption = new VideoOption.Builder().setAutoPlayMuted(true).setDetailPageMuted(true).build();
        adView.setVideoOption(videoOption);
        adView.loadAD();
    }

    /**
     * Decides whether an ad comes before the video. For example, with isAdRequired true,
     * isTimecodeExpired false and isVivoOrOppoForAd true, it goes straight to loadVideoDetail;
     * with the last one false, or the timecode expired, it loads the full-screen ad first.
     */
    private void chooseAdOrPlay() {
        // Cleared here so the fallback guard counts only the ad attempts of this playback pass.
        adFallbackTried = false;
        if (SettingsManager.getInstance(VideoPlayActivity.this).isAdRequired()) {
            if (SettingsManager.getInstance(VideoPlayActivity.this).isTimecodeExpired()) {
                loadCsjFullScreenAd();
            } else if (!SettingsManager.getInstance(VideoPlayActivity.this).isVivoOrOppoForAd()) {
                loadCsjFullScreenAd();
            } else {
                loadVideoDetail();
            }
        } else {
            loadVideoDetail();
        }
    }

    /**
     * Fetches videos in category cateId on a background task and maps each entry into a MusicInfo.
     * path holds the title, artist holds the picture URL, trackNumber holds the play count,
     * lyricPath holds the category name and sourceType holds the coin cost; the adapter reads them
     * under those names.
     */
    private void loadRelatedList() {
        // Cleared first so a repeat call replaces the list rather than adding to it.
        musicList.clear();
        new BackgroundTask<Void, Void, JsonObject>() {
            @Override
            protected JsonObject doInBackground(Void... params) {
                JsonObject json = ResponseParser.fetchJson(ApiUrls.getRelatedListUrl(cateId));
                return (json == null) ? null : json;
            }

            @Override
            protected void onPostExecute(JsonObject json) {
                super.onPostExecute(json);
                if (json != null) {
                    JsonArray array = ResponseParser.contentArray(json);
                    // An empty or missing content array returns without setting an adapter, so the
                    // grid keeps whatever it showed before.
                    if (null == array || array.size() < 1) {
                        return;
                    }

                    for (int i = 0; i < array.size(); i++) {
                        GeDanGeInfo videoInfo = MainApplication.getGson().fromJson(array.get(i), GeDanGeInfo.class);

                        MusicInfo info = new MusicInfo();
                        // Long.parseLong throws NumberFormatException if song_id is not a plain
                        // integer.
                        info.id = Long.parseLong(videoInfo.getSong_id());
                        info.path = videoInfo.getTitle();
                        info.artist = videoInfo.getPic();
                        info.trackNumber = videoInfo.getPlaycount();
                        info.lyricPath = videoInfo.getCatename();
                        info.sourceType = videoInfo.getCoin();
                        musicList.add(info);
                    }
                }
                //设置适配器
                relationAdapter = new RelationListAdapter(VideoPlayActivity.this, musicList);
                relationRecyclerView.setAdapter(relationAdapter);
            }
        }.execute();
    }

    /**
     * Shows the loading overlay and refreshes the favourite state, then fetches the detail for
     * danquId on a background task. On the main thread it keeps only the first content entry,
     * records history, copies its values into the shared fields and views, rebuilds the player,
     * pauses the music service, deducts the coin cost, and loads the related list if it is empty.
     */
    private void loadVideoDetail() {
        loadingWrap.setVisibility(View.VISIBLE);
        // The loading image's background must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImage.getBackground();
        animationDrawable.start();

        refreshCollectionState();

        new BackgroundTask<Void, Void, JsonObject>() {
            @Override
            protected JsonObject doInBackground(Void... params) {
                // The request carries the video id and the user id as parsed by
                // AppUtils.parseIntSafe.
                JsonObject json = ResponseParser.fetchJson(ApiUrls.getVideoDetailUrl(danquId, AppUtils.parseIntSafe(SettingsManager.getInstance(MainApplication.appContext).getUserId())));
                return (json == null) ? null : json;
            }

            @Override
            protected void onPostExecute(JsonObject json) {
                super.onPostExecute(json);
                if (json != null) {
                    JsonArray array = ResponseParser.contentArray(json);
                    // A null response or an empty content array returns early, before the player
                    // is rebuilt.
                    if (null == array || array.size() < 1) {
                        return;
                    }
                    GeDanGeInfo videoInfo = MainApplication.getGson().fromJson(array.get(0), GeDanGeInfo.class);
                    if (videoInfo != null) {
                        // History is recorded with type 2 from the fresh record, before the fields
                        // below are overwritten.
                        HistoryProvider.getInstance(MainApplication.appContext).addHistory(2, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), danquId, videoInfo.getTitle(), 0, "", videoInfo.getPic(), "0", videoInfo.getPlaycount(), videoInfo.getPath(), videoInfo.getCatename(), videoInfo.getCoin());

                        videoTitle = videoInfo.getTitle();
                        lrc = videoInfo.getLrc();
                        pic = videoInfo.getPic();
                        cateId = videoInfo.getCateid();
                        cateName = videoInfo.getCatename();
                        playCount = videoInfo.getPlaycount();
                        coin = videoInfo.getCoin();
                        path = videoInfo.getPath();

                        titleView.setText(videoInfo.getTitle());
                        typeView.setText(videoInfo.getCatename());
                        playNumsView.setText("播放 " + videoInfo.getPlaycount() + " 次");
                        // The coin badge appears only when isHuaweiAdRequired holds and the cost
                        // is positive. The ImageSpan replaces the four characters of "icon"
                        // (positions 0 to 4) with the coin bitmap, and the text after it becomes,
                        // for a cost of 12, " 12".
                        if (SettingsManager.getInstance(hostContext).isHuaweiAdRequired() && videoInfo.getCoin() > 0) {
                            coinView.setVisibility(View.VISIBLE);
                            Bitmap bitMap = BitmapFactory.decodeResource(hostContext.getResources(), R.mipmap.coin);
                            ImageSpan imageSpan = new ImageSpan(hostContext, bitMap, ImageSpan.ALIGN_CENTER);
                            SpannableString spanString = new SpannableString("icon");
                            spanString.setSpan(imageSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            coinView.setText(spanString);
                            coinView.append(" " + videoInfo.getCoin());
                        } else {
                            coinView.setVisibility(View.GONE);
                        }

                        //视频播放
                        if (player != null) {
                            player.releasePlayers();
                            player = null;
                        }
                        player = new VideoPlayerManager.Builder(VideoPlayActivity.this, 1, R.id.exo_play_context_id)
                                .setTitle(videoTitle)
                                .setPlayerGestureOnTouch(true)
                                .setPlayUri(videoInfo.getPath())
                                .setShowVideoSwitch(false)
                                .addVideoInfoListener(new VideoInfoListener() {
                                    @Override
                                    public void onPlayStart(long currentPosition) {
                                        // Hides the loading overlay once playback starts; the
                                        // other player callbacks do nothing.
                                        loadingWrap.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadingChanged() {

                                    }

                                    @Override
                                    public void onPlayerError(ExoPlaybackException e) {

                                    }

                                    @Override
                                    public void onPlayEnd() {

                                    }

                                    @Override
                                    public void isPlaying(boolean isPlaying) {

                                    }
                                })
                                .create();
                        player.startPlayer();

                        /**
                         * 暂停音频播放
                         */
                        MusicPlayerService.pause();

                        // Charges the video's cost once per detail load. A user id above zero
                        // debits the stored user balance and anything else debits the guest
                        // balance, with a floor of zero: a balance of 5 and a cost of 8 gives -3,
                        // which is stored as "0". Either branch then broadcasts refreshmycoin.
                        if (SettingsManager.getInstance(hostContext).isHuaweiAdRequired() && coin > 0) {
                            if (StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()) > 0) {
                                int myCoin = StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getMyCoin()) - coin;
                                if (myCoin < 0) {
                                    myCoin = 0;
                                }
                                SettingsManager.getInstance(MainApplication.appContext).setMyCoin("" + myCoin);
                                Intent refreshIntent = new Intent("com.norvino.refreshmycoin");
                                refreshIntent.setPackage(getPackageName());
                                sendBroadcast(refreshIntent);
                            } else {
                                int myCoin = StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getGuestCoin()) - coin;
                                if (myCoin < 0) {
                                    myCoin = 0;
                                }
                                SettingsManager.getInstance(MainApplication.appContext).saveGuestCoin("" + myCoin);
                                Intent refreshIntent = new Intent("com.norvino.refreshmycoin");
                                refreshIntent.setPackage(getPackageName());
                                sendBroadcast(refreshIntent);
                            }
                        }
                    }
                    // Runs after cateId is set above, because loadRelatedList requests that
                    // category. Once the list is filled, later switches keep the list that was
                    // loaded first.
                    if (musicList.size() == 0) {
                        loadRelatedList();
                    }
                }
            }
        }.execute();

    }

    /**
     * For the channel name matched here, the ad step is skipped and the detail loads directly; any
     * other channel goes through chooseAdOrPlay. onCreate calls this, and so does a related row
     * click.
     */
    private void startPlayback() {
        if (MainApplication.channel.equals("huawei")) {
            loadVideoDetail();
        } else {
            chooseAdOrPlay();
        }
    }

    /**
     * 投屏到设备
     */
    private void castToDevice(Device mSelectedDevice) {
        // Shows the casting overlay on the player and pauses local playback before the remote
        // request is sent.
        if (null != player && player.getVideoPlayerView() != null) {
            player.getVideoPlayerView().setLeLinkState(View.VISIBLE);
            player.onPause();
        }

        // With a null device the status and name labels keep their old text, but the play request
        // is still sent.
        if (null != mSelectedDevice) {
            lelinkStatusView.setText("加载中...");
            lelinkNameView.setText(mSelectedDevice.getDetails().getFriendlyName());
        }
        // Sends the current path to the renderer through the static controller in MainActivity,
        // which must be non-null here. The label changes go through runOnUiThread so they run on
        // the main thread whatever thread the callback arrives on.
        MainActivity.clingController.play(path, new ClingListener() {
            @Override
            public void onFailure(ClingActionEvent event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lelinkStatusView.setText("投屏失败");
                    }
                });
            }

            @Override
            public void onSuccess(ClingActionEvent event) {
                // On success, transport and control are registered with ClingManager before the
                // status label changes.
                ClingManager.getInstance().registerTransport(hostContext);
                ClingManager.getInstance().registerControl(hostContext);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lelinkStatusView.setText("投屏中");
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Finish unless the player consumes the back press.
        if (null == player || player.onBackPressed()) {
            ActivityCompat.finishAfterTransition(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != player) {
            // The player gets the new configuration first, so it can apply its own layout before
            // the activity's buttons change.
            player.onConfigurationChanged(newConfig);
        }
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            verticalButton.setVisibility(View.GONE);
            topStatusBar.setVisibility(View.VISIBLE);
            // In landscape the portrait dialog picker is closed; in portrait the landscape popup
            // picker is closed. Only the picker for the current orientation stays open, and the
            // references are kept.
            if (null != clingDialog) if (clingDialog.isShowing()) clingDialog.dismiss();
        } else {
            verticalButton.setVisibility(View.VISIBLE);
            topStatusBar.setVisibility(View.GONE);
            if (null != devicePopup) if (devicePopup.isShowing()) devicePopup.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        if (null != player && player.getVideoPlayerView() != null) {
            // The service teardown is sent only when the casting overlay is visible and a Cling
            // service exists.
            if (player.getVideoPlayerView().getLeLinkVisibilty() && null != ClingManager.getInstance().getService()) {
                //解绑服务
                Intent unbindIntent = new Intent("com.norvino.cling.service.destory");
                unbindIntent.setPackage(getPackageName());
                sendBroadcast(unbindIntent);
            }
        }
        if (null != player) {
            // Player resources are released before super.onDestroy runs.
            player.onDestroy();
        }
        if (null != clingDialog) {
            clingDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != player) {
            // Local playback pauses whenever the activity leaves the foreground.
            player.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Audio focus is requested on every resume with a null listener, so later focus changes
        // are not reported back to this activity.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (null != player) {
            // While the casting overlay is visible, resume returns without resuming the local
            // player, so the local copy stays paused during casting.
            if (null != player.getVideoPlayerView() && player.getVideoPlayerView().getLeLinkVisibilty()) {
                return;
            }
            player.onResume();
        }
    }


    /**
     * Grid adapter for related videos with one view type. A row click switches the activity to
     * that video.
     */
    class RelationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<MusicInfo> items;
        private Activity activity;
        private Bitmap bitMap;
        private ImageSpan imageSpan;
        private SpannableString spanString;
        private int viewType = 1;


        public RelationListAdapter(Activity context, ArrayList<MusicInfo> list) {
            this.items = list;
            this.activity = context;
            // The coin bitmap and its span are built once and shared by every row; each bind sets
            // the span and then appends the row's cost.
            bitMap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.coin);
            imageSpan = new ImageSpan(activity, bitMap, ImageSpan.ALIGN_CENTER);
            spanString = new SpannableString("icon");
            spanString.setSpan(imageSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Replaces the list reference and redraws all rows.
         */
        public void updateItems(ArrayList<MusicInfo> songs) {
            this.items = songs;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list reports zero rows rather than throwing.
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Always returns 1, so every row uses ItemViewHolder.
            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Rows that are not ItemViewHolder are left unbound.
            if (holder instanceof ItemViewHolder) {
                MusicInfo unit = items.get(position);
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                itemHolder.nameView.setText(unit.path);
                // artist holds the picture URL and path holds the title, as loadRelatedList maps
                // them.
                itemHolder.artView.setImageURI(Uri.parse(unit.artist));

                // Same rule as the detail badge: visible only when isHuaweiAdRequired holds and
                // the cost is above zero. A cost of 3 shows the coin image followed by "3".
                if (SettingsManager.getInstance(activity).isHuaweiAdRequired() && unit.sourceType > 0) {
                    itemHolder.coinView.setVisibility(View.VISIBLE);

                    itemHolder.coinView.setText(spanString);
                    itemHolder.coinView.append("" + unit.sourceType);
                } else {
                    itemHolder.coinView.setVisibility(View.GONE);
                }

                // AppUtils.playingVideoId holds the id of the current video. Rows compare against
                // it to show the playing marker.
                if (AppUtils.playingVideoId == unit.id) {
                    itemHolder.playingIcon.setVisibility(View.VISIBLE);
                    // The marker uses the list_loading drawable; other rows hide the marker.
                    itemHolder.playingIcon.setImageResource(R.drawable.list_loading);
                } else {
                    itemHolder.playingIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.unitstory_list_item, parent, false));
        }

        /**
         * Listens for taps on the whole row and switches playback to the tapped video.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView coinView;
            protected SimpleDraweeView artView;
            protected TextView nameView;
            protected TintImageView playingIcon;

            public ItemViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.playlist_name);
                artView = itemView.findViewById(R.id.playlist_art);
                coinView = itemView.findViewById(R.id.coin);
                playingIcon = itemView.findViewById(R.id.my_playing);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

                // 网络判断
                if (!NetworkUtils.isNetworkAvailable(RelationListAdapter.this.activity)) {
                    Toast.makeText(RelationListAdapter.this.activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }

                // getAdapterPosition returns -1 when the row is no longer bound to a position, and
                // such a tap is ignored.
                if (getAdapterPosition() > -1) {
                    final MusicInfo unitSong = items.get(getAdapterPosition());
                    // When checkCoinsInsufficient reports true for the row's cost, the switch is
                    // abandoned.
                    if (RewardAdManager.getInstance(RelationListAdapter.this.activity).checkCoinsInsufficient(unitSong.sourceType)) {
                        return;
                    }

                    // Leaves casting before switching: it hides the overlay if shown and asks for
                    // service teardown whenever a service exists.
                    if (null != player && player.getVideoPlayerView() != null) {
                        if (player.getVideoPlayerView().getLeLinkVisibilty()) {
                            // 退出全屏乐联显示
                            player.getVideoPlayerView().setLeLinkState(View.GONE);
                        }
                        if (null != ClingManager.getInstance().getService()) {
                            //解绑服务
                            Intent unbindIntent = new Intent("com.norvino.cling.service.destory");
                            unbindIntent.setPackage(getPackageName());
                            sendBroadcast(unbindIntent);
                        }
                    }

                    // The activity id and the shared playing id are both set before startPlayback,
                    // which reads danquId through the ad or detail path.
                    VideoPlayActivity.this.danquId = (int) unitSong.id;
                    AppUtils.playingVideoId = (int) unitSong.id;
                    startPlayback();
                    // Redraws every row so the playing marker moves to the tapped row.
                    notifyDataSetChanged();
                    // Tells other parts of this app that the playing video id has changed.
                    Intent videoChangedIntent = new Intent("com.norvino.videoidchanged");
                    videoChangedIntent.setPackage(getPackageName());
                    sendBroadcast(videoChangedIntent);
                }
            }
        }
    }
}
