/*
 * Hosts the app's main screen: a bottom tab bar that swaps four lazily created fragments, a play
 * button that builds a playlist for the audio player, and several startup tasks. On create it may
 * check the stored login with the server. It also listens for broadcasts that start or release a
 * Cling UPnP service, whose playback broadcasts pass through a Handler to a shared controller.
 * About 10 ms later it shows an update dialog or loads an interstitial ad. The dialog drives a
 * bound download service, then an install-permission flow; a sleep timer, once started, polls
 * every second and sends a pause action when it runs out.
 */
package com.norvino.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.cling.control.ClingController;
import com.norvino.cling.entity.ClingDeviceRegistry;
import com.norvino.cling.service.ClingUpnpService;
import com.norvino.fragmentnet.ArtistsFragment;
import com.norvino.fragmentnet.AudioFragment;
import com.norvino.fragmentnet.MyFragment;
import com.norvino.fragmentnet.VideoFragment;
import com.norvino.handler.ContextHandler;
import com.norvino.info.MusicInfo;
import com.norvino.json.GeDanGeInfo;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.provider.LocalMusicProvider;
import com.norvino.service.DownloadService;
import com.norvino.service.MediaService;
import com.norvino.service.MusicPlayerService;
import com.norvino.service.MusicTrack;
import com.norvino.util.AdManager;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.NumberProgressBar;
import com.norvino.widget.SafeClickListener;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import manager.ClingManager;
import upnp.UpnpDeviceListener;

public class MainActivity extends BaseActivity {
    /**
     * Message codes that PlaybackReceiver posts to PlaybackHandler. The handler switches on the
     * same literal values, so both must change together.
     */
    public static final int MSG_PLAYING = 161;
    public static final int MSG_PAUSED_PLAYBACK = 162;
    public static final int MSG_STOPPED = 163;
    public static final int MSG_TRANSITIONING = 164;
    public static final int MSG_PLAYBACK_EXTRA = 165;

    /**
     * Non-null only between startClingServiceIfNeeded and releaseCling. PlaybackHandler checks it
     * before each update, so a late broadcast is dropped.
     */
    public static ClingController clingController;
    /**
     * Static, so one listener instance is added to the ClingManager registry on every service
     * connection for the life of the process.
     */
    public static app.discovery.ClingController registryListener = new app.discovery.ClingController();
    public ImageView playingIcon;
    private AlertDialog updateDialog;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private Handler handler;
    private Handler playbackHandler = new PlaybackHandler();
    private RadioGroup bottomRadioGroup;
    private RadioButton videoRadioButton;
    private AudioFragment audioFragment;
    private VideoFragment videoFragment;
    private ArtistsFragment artistsFragment;
    private MyFragment myFragment;
    /**
     * Set by prepareMusicFromStorage or by loadRecommendedMusic's background work, then read to
     * decide whether to open the player. It is never reset, so a song chosen earlier stays until
     * one of them replaces it.
     */
    private MusicInfo currentMusic = null;
    private LocalMusicProvider localMusicProvider;

    /**
     * These dialog views are assigned only in showUpdateDialog. startDownload and the download
     * progress callback assume that method ran first.
     */
    private NumberProgressBar progressBar;
    private TextView contentText;
    private TextView cancelButton;
    private TextView sureButton;
    private TextView websiteText;

    private TTAdNative adNative;
    private BroadcastReceiver clingPlaybackReceiver;
    /**
     * Becomes true when the download reaches 100, which switches the dialog's confirm button from
     * starting a download to installing the file.
     */
    private boolean downloadComplete = false;
    /**
     * Tracks whether an ad-triggered app download is active, so the first onDownloadActive call
     * can be told apart from repeated ones.
     */
    private boolean adDownloading = false;
    private UnifiedInterstitialAD interstitialAd;
    // Each ad falls back to the other network at most once, so two failing networks end.
    private boolean adFallbackTried;
    /**
     * Holds the result of bindService. It is cleared on unbind, so the completion branch of the
     * progress callback runs at most once per binding.
     */
    private boolean serviceBound;

    /**
     * Picks the song to play and opens the player. It prefers the service's cached playlist, then
     * local tracks, and finally a server recommendation when neither yields a song.
     */
    private void prepareMusicFromStorage() {
        HashMap<Long, MusicInfo> cachedPlaylist = MusicPlayerService.getPlaylistMap();
        if (cachedPlaylist != null && cachedPlaylist.size() > 0) {
            long[] ids = MusicPlayerService.getPlaylistIds();
            // A negative current index means nothing was selected, so currentMusic keeps its
            // previous value.
            if (ids.length > 0 && MusicPlayerService.getCurrentIndex() > -1) {
                currentMusic = cachedPlaylist.get(ids[MusicPlayerService.getCurrentIndex()]);
            }
            if (currentMusic != null) {
                // The service playlist is reset when it has no current id (negative), or when its
                // positive id differs from the chosen song. An id of exactly 0 leaves it alone.
                if (MusicPlayerService.getCurrentId() < 0
                        || (MusicPlayerService.getCurrentId() > 0
                        && MusicPlayerService.getCurrentId() != currentMusic.id)) {
                    MusicPlayerService.setPlaylist(cachedPlaylist, ids);
                }
                openAudioPlayer();
            } else {
                loadRecommendedMusic();
            }
        } else {
            // No cached playlist: every local track is copied into a MusicInfo and becomes the new
            // playlist, in the provider's order.
            ArrayList<MusicTrack> localTracks = localMusicProvider.getTracks();
            if (localTracks == null || localTracks.size() <= 0) {
                loadRecommendedMusic();
                return;
            }
            HashMap<Long, MusicInfo> playlistMap = new HashMap<Long, MusicInfo>();
            int index = 0;
            long[] ids = new long[localTracks.size()];
            Iterator<MusicTrack> it = localTracks.iterator();
            while (it.hasNext()) {
                MusicInfo musicInfo = new MusicInfo();
                MusicTrack musicTrack = it.next();
                musicInfo.id = musicTrack.id;
                musicInfo.artist = musicTrack.artist;
                musicInfo.path = musicTrack.path;
                musicInfo.quality = musicTrack.quality;
                musicInfo.title = musicTrack.title;
                musicInfo.albumId = musicTrack.albumId;
                musicInfo.coverUrl = musicTrack.coverUrl;
                musicInfo.album = musicTrack.album;
                musicInfo.trackNumber = musicTrack.trackNumber;
                musicInfo.lyricPath = musicTrack.lyricPath;
                musicInfo.sourceType = musicTrack.sourceType;
                // A negative service index is treated as 0. Example: three local tracks with index
                // -1 make the first track current. An index past the last track matches no entry,
                // and currentMusic is left unchanged.
                int currentIdx = MusicPlayerService.getCurrentIndex() < 0 ? 0 : MusicPlayerService.getCurrentIndex();
                if (index == currentIdx) {
                    currentMusic = musicInfo;
                }
                playlistMap.put(musicTrack.id, musicInfo);
                // ids keeps the provider's track order, while the map gives lookup by id;
                // setPlaylist receives both.
                ids[index] = musicTrack.id;
                index++;
            }
            MusicPlayerService.setPlaylist(playlistMap, ids);
            openAudioPlayer();
        }
    }

    private void openAudioPlayer() {
        // The slide-in-right animation paired with a no-op exit animation makes the player appear
        // over this screen.
        startActivity(new Intent(this, AudioPlayActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
    }

    // 开始下载流程
    private void startDownload() {
        String downloadUrl = SettingsManager.getInstance(this).getDownApkUrl();
        bindDownloadService(downloadUrl);

        cancelButton.setEnabled(false);
        sureButton.setEnabled(false);
        sureButton.setText("下载中...");
        progressBar.setVisibility(View.VISIBLE);
    }

    private void bindClingService() {
        Intent intent = new Intent(this, ClingUpnpService.class);
        // BIND_AUTO_CREATE creates the service if needed. clingServiceConnection then wires it
        // into ClingManager.
        bindService(intent, clingServiceConnection, BIND_AUTO_CREATE);
    }

    // 请求安装权限
    @TargetApi(Build.VERSION_CODES.M)
    private void requestInstallPermission() {
        // From Android O, installing packages needs per-app consent. Without it, request code 1023
        // is sent and the download waits for onRequestPermissionsResult. Older versions, or an app
        // that already has consent, download at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1023);
                return;
            }
        }
        // 有权限直接下载
        startDownload();
    }

    private String getCsjSlotId() {
        // The ad slot and position ids come from string resources, so each network's id can change
        // without code changes.
        return getResources().getString(R.string.csj_home_chaping);
    }

    private String getGdtPosId() {
        return getResources().getString(R.string.gdt_home_chaping);
    }

    // 下载服务连接
    private ServiceConnection downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            // The callback writes straight into the update dialog's views, which showUpdateDialog
            // must have created.
            binder.getService().setProgressCallback(new DownloadService.ProgressCallback() {
                @Override
                public void onProgress(int progress) {
                    progressBar.setProgress(progress);
                    // -1 signals a failed download. The buttons are restored so the user can
                    // retry, and the binding is dropped.
                    if (progress == -1) {
                        // 下载失败
                        contentText.setText("下载出现问题，请重试.");
                        cancelButton.setEnabled(true);
                        sureButton.setEnabled(true);
                        sureButton.setText("立即升级");
                        unbindService(downloadServiceConnection);
                        serviceBound = false;
                    }
                    // Checking serviceBound stops a second report of 100 or more from unbinding
                    // twice, because the flag is cleared on the first.
                    if (progress >= 100 && serviceBound) {
                        // 下载完成
                        contentText.setText("新版本的安装包下载完成！");
                        unbindService(downloadServiceConnection);
                        serviceBound = false;
                        cancelButton.setEnabled(true);
                        downloadComplete = true;
                        sureButton.setEnabled(true);
                        sureButton.setText("点击安装");
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Asks the server whether the stored user id and token are still valid, then updates the login
     * state and tells the rest of the app through a package-scoped broadcast.
     */
    private void checkUserInfo() {
        new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String url = ApiUrls.buildUrl(
                        StringUtils.parseLong(SettingsManager.getInstance(MainActivity.this).getUserId()),
                        StringUtils.trim(SettingsManager.getInstance(MainActivity.this).getToken()));

                String response = ResponseParser.fetchString(url);
                // A null response becomes "0". That splits into one part, so onPostExecute changes
                // nothing.
                return response == null ? "0" : response;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The response is read as semicolon-separated fields. Example: "42;Y;abc" marks
                // the user logged in and stores token abc. "42;N" logs out and clears the token;
                // "42;Y" without a third field changes nothing.
                String[] parts = StringUtils.trim(result).split(";");
                if (parts.length > 1) {
                    String serverUserId = parts[0];
                    long userIdNum = StringUtils.parseLong(serverUserId);
                    if (userIdNum > 0) {
                        if (parts[1].equals("N")) {
                            // 未登录
                            SettingsManager.getInstance(MainActivity.this).setLoginSuccess(false);
                            SettingsManager.getInstance(MainActivity.this).setToken("");
                            Intent intent = new Intent("com.norvino.userinfochanged");
                            // setPackage limits the userinfochanged broadcast to receivers in this
                            // app.
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        } else if (parts[1].equals("Y") && parts.length > 2) {
                            // 已登录
                            SettingsManager.getInstance(MainActivity.this).setLoginSuccess(true);
                            SettingsManager.getInstance(MainActivity.this).setToken(parts[2]);
                            Intent intent = new Intent("com.norvino.userinfochanged");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }
                    }
                    // When a login is pending and no local user id is stored yet but a token
                    // exists, the server's positive id is adopted and the pending token cleared.
                    // This runs even when the second field was neither Y nor N.
                    if (StringUtils.parseLong(serverUserId) > 0
                            && SettingsManager.getInstance(MainActivity.this).hasPendingLogin()
                            && StringUtils.parseLong(SettingsManager.getInstance(MainActivity.this).getUserId()) <= 0
                            && StringUtils.isNotEmpty(SettingsManager.getInstance(MainActivity.this).getToken())) {
                        SettingsManager.getInstance(MainActivity.this).setUserId(serverUserId);
                        SettingsManager.getInstance(MainActivity.this).setPendingToken("");
                    }
                }
            }
        }.execute();
    }

    // Cling 服务连接
    private ServiceConnection clingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the UPnP service is handed to ClingManager, which gets its device
            // listener and the shared registry listener before the device search starts. Search
            // results therefore reach the listeners.
            ClingUpnpService upnpService = ((ClingUpnpService.LocalBinder) service).getService();
            ClingManager manager = ClingManager.getInstance();
            manager.setUpnpService(upnpService);
            manager.setDeviceListener(new UpnpDeviceListener());
            manager.getRegistry().addListener(registryListener);
            manager.searchDevices();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the service reference keeps ClingManager from using a dead connection after
            // an unexpected disconnect.
            ClingManager.getInstance().setUpnpService(null);
        }
    };

    /**
     * Only fragments already created are hidden, since each is built the first time its tab is
     * chosen.
     */
    private void hideAllFragments(FragmentTransaction transaction) {
        if (videoFragment != null) {
            transaction.hide(videoFragment);
        }
        if (audioFragment != null) {
            transaction.hide(audioFragment);
        }
        if (artistsFragment != null) {
            transaction.hide(artistsFragment);
        }
        if (myFragment != null) {
            transaction.hide(myFragment);
        }
    }

    private void startClingServiceIfNeeded() {
        // Nothing happens if the service is already running, so repeated init broadcasts do not
        // bind twice or register a second receiver.
        if (!AppUtils.isServiceRunning(this, ClingUpnpService.class.getName())) {
            clingController = new ClingController();
            bindClingService();
            // The receiver is registered together with the controller, which lets releaseCling use
            // clingPlaybackReceiver as its only guard.
            registerPlaybackReceiver();
        }
    }

    private void initViews() {
        bottomRadioGroup = (RadioGroup) findViewById(R.id.main_bottom_rg);
        videoRadioButton = (RadioButton) findViewById(R.id.main_bottom_rb_video);
        // The video tab is checked before the change listener is attached, so the listener does
        // not fire. That is why the video fragment is added by hand just below.
        videoRadioButton.setChecked(true);
        videoFragment = new VideoFragment();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.main_fl_show, videoFragment);
        fragmentTransaction.commit();
        playingIcon = (ImageView) findViewById(R.id.playing);
        playingIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                } else {
                    prepareMusicFromStorage();
                }
            }
        });
        bottomRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each tab change uses a new transaction that hides every existing fragment, then
                // adds or shows the selected one. Fragments keep their state between switches.
                fragmentTransaction = fragmentManager.beginTransaction();
                hideAllFragments(fragmentTransaction);
                switch (checkedId) {
                    case R.id.main_bottom_rb_video:
                        if (videoFragment == null) {
                            videoFragment = new VideoFragment();
                            fragmentTransaction.add(R.id.main_fl_show, videoFragment);
                        } else {
                            fragmentTransaction.show(videoFragment);
                        }
                        break;
                    case R.id.main_bottom_rb_dashi:
                        if (artistsFragment == null) {
                            artistsFragment = new ArtistsFragment();
                            fragmentTransaction.add(R.id.main_fl_show, artistsFragment);
                        } else {
                            fragmentTransaction.show(artistsFragment);
                        }
                        break;
                    case R.id.main_bottom_rb_audio:
                        if (audioFragment == null) {
                            audioFragment = new AudioFragment();
                            fragmentTransaction.add(R.id.main_fl_show, audioFragment);
                        } else {
                            fragmentTransaction.show(audioFragment);
                        }
                        break;
                    case R.id.main_bottom_rb_me:
                        if (myFragment == null) {
                            myFragment = new MyFragment();
                            fragmentTransaction.add(R.id.main_fl_show, myFragment);
                        } else {
                            fragmentTransaction.show(myFragment);
                        }
                        break;
                }
                // commitAllowingStateLoss lets a tab switch after the activity's state is saved go
                // through without throwing.
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }

    private void installDownloadedApk() {
        // The file is expected at the download service's directory and file name. When it is
        // missing, the method returns without any message.
        String apkPath = DownloadService.DOWNLOAD_DIR + File.separator + DownloadService.fileName;
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            // 文件不存在
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android 7.0及以上，使用FileProvider
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(getApplicationContext(),
                    "com.norvino.fileprovider", apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Loads a full-screen video ad and shows it as soon as its video is cached. On error, it may
     * fall back once to loadGdtInterstitialAd.
     */
    private void loadCsjVideoAd() {
        adNative = AdManager.getAdManager().createAdNative(this);
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(getCsjSlotId())
                .setSupportDeepLink(true)
                .setOrientation(TTAdConstant.VERTICAL)
                .setAdLoadType(TTAdLoadType.LOAD)
                .setExpressViewAcceptedSize(500, 500)
                .build();

        adNative.loadFullScreenVideoAd(slot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // The fallback runs only when the ad config contains home_chaping=CSJ-Y and no
                // fallback has yet run for this load.
                if (!adFallbackTried && SettingsManager.getInstance(MainActivity.this).adConfigContains("home_chaping=CSJ-Y")) {
                    adFallbackTried = true;
                    loadGdtInterstitialAd();
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(
                        new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                            @Override
                            public void onAdVideoBarClick() {
                            }

                            @Override
                            public void onAdShow() {
                            }

                            @Override
                            public void onAdClose() {
                            }

                            @Override
                            public void onVideoComplete() {
                            }

                            @Override
                            public void onSkippedVideo() {
                            }
                        });
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        adDownloading = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        if (!adDownloading) {
                            adDownloading = true;
                            // 广告开始下载
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        // 广告下载失败
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        // 广告下载完成
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                    }
                });
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                ad.showFullScreenVideoAd(MainActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
            }
        });
    }

    /**
     * Builds an interstitial ad that is shown when it finishes rendering. When no ad is returned,
     * it may fall back once to loadCsjVideoAd.
     */
    private void loadGdtInterstitialAd() {
        interstitialAd = new UnifiedInterstitialAD(this, getGdtPosId(), new UnifiedInterstitialADListener() {
            @Override
            public void onNoAD(AdError error) {
                // This mirrors the other loader's check, using the home_chaping=GDT-Y config entry
                // and the same once-only flag.
                if (!adFallbackTried && SettingsManager.getInstance(MainActivity.this).adConfigContains("home_chaping=GDT-Y")) {
                    adFallbackTried = true;
                    loadCsjVideoAd();
                }
            }

            @Override
            public void onADReceive() {
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADClicked() {
            }

            @Override
            public void onADOpened() {
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onRenderSuccess() {
                interstitialAd.show();
            }

            @Override
            public void onRenderFail() {
            }

            @Override
            public void onADClosed() {
            }
        });
        // Video in the interstitial and its detail page starts muted.
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayMuted(true)
                .setDetailPageMuted(true)
                .build();
        interstitialAd.setVideoOption(videoOption);
        interstitialAd.loadAD();
    }

    private void loadAdWhenPermitted() {
        // The flag is reset first so each new ad attempt gets its own single fallback.
        adFallbackTried = false;
        if (!SettingsManager.getInstance(this).isAdRequired()) {
            return;
        }

        // An ad loads when the timecode has expired, or otherwise when the device check returns
        // false. Only an unexpired timecode combined with a true device check skips the ad.
        if (SettingsManager.getInstance(this).isTimecodeExpired()) {
            loadCsjVideoAd();
        } else if (!SettingsManager.getInstance(this).isVivoOrOppoForAd()) {
            loadCsjVideoAd();
        }
    }

    private boolean allPermissionsGranted(int[] grantResults) {
        // Any single denial fails the whole request. An empty results array yields true.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void registerPlaybackReceiver() {
        // Only the four Cling playback actions are handled. Each becomes a message to
        // playbackHandler.
        clingPlaybackReceiver = new PlaybackReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norvino.cling.action.playing");
        filter.addAction("com.norvino.cling.action.paused_playback");
        filter.addAction("com.norvino.cling.action.stopped");
        filter.addAction("com.norvino.cling.action.transitioning");
        registerReceiver(clingPlaybackReceiver, filter);
    }

    private void updatePlayIcon() {
        // The playing icon needs all three conditions: playing, prepared and a non-negative
        // position. Anything else shows the idle icon.
        if (MusicPlayerService.isPlaying() && MusicPlayerService.isPrepared() && MusicPlayerService.getCurrentPosition() >= 0) {
            playingIcon.setImageResource(R.drawable.navibar_playing);
        } else {
            playingIcon.setImageResource(R.drawable.navibar_bofang_icon_1);
        }
    }

    /**
     * Fetches the recommended list in the background and builds currentMusic from its first entry.
     * On the main thread, it then makes a one-song playlist and opens the player.
     */
    private void loadRecommendedMusic() {
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String url = ApiUrls.getRecommendUrl();

                JsonObject response = ResponseParser.fetchJson(url);
                // A null response leaves currentMusic as it was, and onPostExecute acts on
                // whatever value it holds.
                if (response == null) return null;
                JsonArray content = ResponseParser.contentArray(response);
                if (content != null && content.size() >= 1) {
                    GeDanGeInfo geDanGeInfo = MainApplication.getGson().fromJson(content.get(0), GeDanGeInfo.class);
                    if (geDanGeInfo != null) {
                        currentMusic = new MusicInfo();
                        currentMusic.artist = geDanGeInfo.getPic();
                        currentMusic.id = Long.parseLong(geDanGeInfo.getSong_id());
                        currentMusic.path = geDanGeInfo.getTitle();
                        currentMusic.downloaded = false;
                        currentMusic.quality = 0;
                        currentMusic.albumId = geDanGeInfo.getLrc();
                        currentMusic.coverUrl = geDanGeInfo.getPath();
                        currentMusic.album = geDanGeInfo.getDuration();
                        currentMusic.trackNumber = geDanGeInfo.getPlaycount();
                        currentMusic.lyricPath = geDanGeInfo.getCatename();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                if (currentMusic != null) {
                    HashMap<Long, MusicInfo> map = new HashMap<>();
                    // The single id array and the one-entry map keep setPlaylist's id order and
                    // lookup table in step.
                    long[] idArray = new long[]{currentMusic.id};
                    map.put(currentMusic.id, currentMusic);
                    MusicPlayerService.setPlaylist(map, idArray);
                    openAudioPlayer();
                }
            }
        }.execute();
    }

    // 绑定下载服务
    public void bindDownloadService(String downloadUrl) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("url", downloadUrl);
        // The URL travels as the url extra. serviceBound records whether binding succeeded, which
        // the progress callback later checks.
        serviceBound = bindService(intent, downloadServiceConnection, BIND_AUTO_CREATE);
    }

    // 释放 Cling
    public void releaseCling() {
        // clingPlaybackReceiver is non-null only after startClingServiceIfNeeded, so a second
        // call, or a call before any start, does nothing.
        if (clingPlaybackReceiver != null) {
            unbindService(clingServiceConnection);
            unregisterReceiver(clingPlaybackReceiver);
            ClingManager.getInstance().destroy();
            ClingDeviceRegistry.getInstance().clearDevices();
            ClingManager.getInstance().setUpnpService(null);
            // Nulling the controller makes PlaybackHandler ignore later messages, and nulling the
            // receiver marks Cling as released.
            clingController = null;
            clingPlaybackReceiver = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results are dropped before any request code is checked.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Request 1100 goes to MyFragment only if that tab was ever opened. Request 1200 is the
        // return from the install-sources settings page opened by the permission dialog.
        if (requestCode == 1100 && myFragment != null) {
            myFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1200) {
            // 从权限设置页返回，开始下载
            startDownload();
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the home screen instead of finishing, so this activity and its fragments stay
        // alive.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The handler and fragment manager must be set before initViews, which uses
        // fragmentManager to add the first fragment.
        this.handler = ContextHandler.getInstance(this);
        this.fragmentManager = getSupportFragmentManager();
        this.localMusicProvider = LocalMusicProvider.getInstance(this);
        initViews();
        // The server check runs only when a positive user id or a non-empty token is stored.
        if (StringUtils.parseLong(SettingsManager.getInstance(this).getUserId()) > 0
                || StringUtils.isNotEmpty(SettingsManager.getInstance(this).getToken())) {
            checkUserInfo();
        }
        IntentFilter clingFilter = new IntentFilter();
        clingFilter.addAction("com.norvino.cling.service.init");
        clingFilter.addAction("com.norvino.cling.service.destory");
        // Registered here and unregistered in onDestroy, so Cling start and release broadcasts are
        // handled for the activity's whole life.
        registerReceiver(clingStateReceiver, clingFilter);
        // The 10 ms delay moves the update or ad decision out of onCreate and onto the next
        // handler turn.
        handler.postDelayed(updateCheckRunnable, 10L);
    }

    @Override
    public void onDestroy() {
        // Pending runnables are removed before the handler is nulled, so none of them runs against
        // a null handler.
        handler.removeCallbacks(updateCheckRunnable);
        handler.removeCallbacks(checkSleepTimerRunnable);
        handler = null;
        // Cling is released before clingStateReceiver is unregistered and nulled. After that, no
        // state broadcast can restart it.
        releaseCling();
        unregisterReceiver(clingStateReceiver);
        clingStateReceiver = null;
        playbackHandler.removeCallbacksAndMessages(null);
        playbackHandler = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1023 matches the request sent by requestInstallPermission.
        if (requestCode == 1023) {
            if (allPermissionsGranted(grantResults)) {
                // 权限通过
                startDownload();
            } else {
                // 权限被拒绝
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("权限申请")
                        .setMessage("需要开启【未知来源-允许安装来自未知来源的应用】权限，程序才能完成升级.")
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.go2open), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 跳转到权限设置页
                                Uri uri = Uri.parse("package:" + getPackageName());
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
                                // The settings page is opened with request code 1200, and
                                // onActivityResult starts the download on return.
                                startActivityForResult(intent, 1200);
                            }
                        })
                        .setNegativeButton(getString(R.string.next_time_notify), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                // The buttons exist only after show(), so they are styled after it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18.0F);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.blue_dark));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18.0F);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFF888888);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePlayIcon();
    }

    // 检查睡眠定时器
    private Runnable checkSleepTimerRunnable = new Runnable() {
        @Override
        public void run() {
            onStopPlayTime();
        }
    };

    @Override
    public void onStopPlayTime() {
        // Mode 0 or below means no timer, and 5 means stop at the end of the current song. Other
        // positive modes treat the stop time as a wall-clock deadline in milliseconds.
        int timerMode = MusicPlayerService.getStopPlayMode();
        if (timerMode > 0) {
            long endTime = MusicPlayerService.getStopPlayTime();
            if (endTime > 0) {
                if (MusicPlayerService.getStopPlayMode() == 5) {
                    // Removing before posting keeps just one pending tick, however many times this
                    // method is entered.
                    handler.removeCallbacks(checkSleepTimerRunnable);
                    if (MusicPlayerService.isPlaying()) {
                        long duration = MusicPlayerService.getDuration();
                        long progress = MusicPlayerService.getCurrentPosition();
                        // The stored stop time follows the song's remaining time. Example:
                        // duration 240000 and position 239500 leave 500, which is under 1000, so
                        // the timer clears and a pause is sent.
                        if (duration > 0) {
                            long remaining = duration - progress;
                            if (remaining >= 1000L) {
                                MusicPlayerService.setStopTime(remaining);
                            } else {
                                MusicPlayerService.setStopTime(0L);
                                MusicPlayerService.setStopMode(0);
                                Intent pauseIntent = new Intent(this, MediaService.class);
                                pauseIntent.setAction("com.norvino.pause");
                                // From Android O, a service started from here is started with
                                // startForegroundService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(pauseIntent);
                                } else {
                                    startService(pauseIntent);
                                }
                            }
                        }
                    }
                    // The poll continues each second. After a pause sets the mode to 0, the next
                    // tick takes the final else branch, which clears the timer and stops posting.
                    handler.postDelayed(checkSleepTimerRunnable, 1000L);
                } else {
                    // 普通定时关闭模式
                    handler.removeCallbacks(checkSleepTimerRunnable);
                    // Example: a deadline 3000 ms ahead is checked three more times. Once the
                    // current time passes it, the remaining value is 0 or below and playback
                    // pauses.
                    long remaining = endTime - System.currentTimeMillis();
                    if (remaining <= 0) {
                        MusicPlayerService.setStopTime(0L);
                        MusicPlayerService.setStopMode(0);
                        Intent pauseIntent = new Intent(this, MediaService.class);
                        pauseIntent.setAction("com.norvino.pause");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(pauseIntent);
                        } else {
                            startService(pauseIntent);
                        }
                    }
                    handler.postDelayed(checkSleepTimerRunnable, 1000L);
                }
            } else {
                // A positive mode with no stop time pauses at once, and no further tick is posted.
                handler.removeCallbacks(checkSleepTimerRunnable);
                MusicPlayerService.setStopTime(0L);
                MusicPlayerService.setStopMode(0);
                Intent pauseIntent = new Intent(this, MediaService.class);
                pauseIntent.setAction("com.norvino.pause");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(pauseIntent);
                } else {
                    startService(pauseIntent);
                }
            }
        } else {
            // Mode 0 or below only clears the timer state and stops polling; no pause is sent.
            handler.removeCallbacks(checkSleepTimerRunnable);
            MusicPlayerService.setStopTime(0L);
            MusicPlayerService.setStopMode(0);
        }
    }

    @Override
    public void refreshPlayState() {
        super.refreshPlayState();
        updatePlayIcon();
    }

    // 更新检查
    private Runnable updateCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (SettingsManager.getInstance(MainActivity.this).adConfigContains("canUpdate=Y")
                    && SettingsManager.getInstance(MainActivity.this).adConfigContains("tipsUpdate=Y")) {
                // 显示更新提示
                showUpdateDialog();
            } else {
                loadAdWhenPermitted();
            }
        }
    };

    // Cling 服务生命周期广播接收器
    private BroadcastReceiver clingStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An init broadcast starts Cling only if its service is not running. A destory
            // broadcast releases it; the spelling must match the sender's action string.
            if (action.equals("com.norvino.cling.service.init")) {
                startClingServiceIfNeeded();
            }
            if (action.equals("com.norvino.cling.service.destory")) {
                releaseCling();
            }
        }
    };

    // 播放状态处理器
    private final class PlaybackHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Receivers relay state here, so the controller is updated on the handler's thread.
            super.handleMessage(msg);
            // A state that arrives after releaseCling has no controller left to update.
            if (MainActivity.clingController == null) {
                return;
            }
            switch (msg.what) {
                // Codes 161, 162 and 163 map to controller states 1, 2 and 3. Stopping also
                // releases Cling, which nulls the controller so later messages are dropped.
                case 161:
                    MainActivity.clingController.updateState(1);
                    break;
                case 162:
                    MainActivity.clingController.updateState(2);
                    break;
                case 163:
                    MainActivity.clingController.updateState(3);
                    releaseCling();
                    break;
            }
        }
    }

    // 播放状态广播接收器
    private class PlaybackReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each known action is sent as an empty message. Other actions are ignored because the
            // filter lets only these four through.
            if ("com.norvino.cling.action.playing".equals(action)) {
                playbackHandler.sendEmptyMessage(MSG_PLAYING);
            } else if ("com.norvino.cling.action.paused_playback".equals(action)) {
                playbackHandler.sendEmptyMessage(MSG_PAUSED_PLAYBACK);
            } else if ("com.norvino.cling.action.stopped".equals(action)) {
                playbackHandler.sendEmptyMessage(MSG_STOPPED);
            } else if ("com.norvino.cling.action.transitioning".equals(action)) {
                playbackHandler.sendEmptyMessage(MSG_TRANSITIONING);
            }
        }
    }

    /**
     * Builds the update dialog from a custom layout. It keeps its views in fields, so the download
     * callbacks and startDownload can update them later.
     */
    public void showUpdateDialog() {
        updateDialog = new AlertDialog.Builder(this).create();
        updateDialog.setCancelable(false); // 设置对话框不可取消
        // The dialog is not shown while the activity is finishing, but its window is still set up
        // below.
        if (!this.isFinishing()) {
            updateDialog.show();
        }
        Window window = updateDialog.getWindow();
        // The layout goes on the window after show(), because showing runs the AlertDialog's own
        // setup, which would otherwise replace it.
        window.setContentView(R.layout.alertdialog_update_app);

        // 初始化对话框组件
        progressBar = (NumberProgressBar) window.findViewById(R.id.number_bar);
        progressBar.setVisibility(View.INVISIBLE);

        // 设置内容
        contentText = (TextView) window.findViewById(R.id.tv_content);
        contentText.setText("发现新版本，请升级到最新版。");

        // 设置官网
        websiteText = (TextView) window.findViewById(R.id.tv_guanwang);
        websiteText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Uri uri = Uri.parse("http://www.music-app.example/showApp_xq.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // 设置取消按钮
        cancelButton = (TextView) window.findViewById(R.id.tv_cancle);
        cancelButton.setText("下次提醒");

        // With mustUpdate=Y the cancel button is hidden. Since the dialog cannot be cancelled
        // either, it stays open.
        if (SettingsManager.getInstance(this).adConfigContains("mustUpdate=Y")) {
            // 强制更新，不能取消
            cancelButton.setVisibility(View.GONE);
        } else {
            // 非强制更新，可以取消
            cancelButton.setVisibility(View.VISIBLE);
        }

        cancelButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                updateDialog.cancel();
            }
        });

        // 设置确认按钮
        sureButton = (TextView) window.findViewById(R.id.tv_sure);
        sureButton.setText("立即升级");
        sureButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // One button serves both steps: before the download it starts the permission and
                // download flow, and after completion it installs the file.
                if (downloadComplete) {
                    // 点击安装
                    installDownloadedApk();
                } else {
                    // 下载APK
                    if (AppUtils.isAtLeastMarshmallow()) {
                        // 先申请安装权限
                        requestInstallPermission();
                    } else {
                        // 直接下载
                        startDownload();
                    }
                }
            }
        });
    }
}
