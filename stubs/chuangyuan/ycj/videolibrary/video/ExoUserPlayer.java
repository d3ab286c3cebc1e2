/*
 * Stand-in for the video player library chuangyuan.ycj.videolibrary (not served by any
 * registry): only the members the app calls. Playback is handed on to media3 ExoPlayer, and the
 * player's events reach the app's VideoInfoListener.
 */
package chuangyuan.ycj.videolibrary.video;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import chuangyuan.ycj.videolibrary.listener.VideoInfoListener;
import chuangyuan.ycj.videolibrary.widget.VideoPlayerView;

public class ExoUserPlayer {
    private final Activity activity;
    private final VideoPlayerView playerView;
    private final String uri;
    private final VideoInfoListener listener;
    private ExoPlayer player;
    private boolean started;

    ExoUserPlayer(Activity activity, VideoPlayerView playerView, String title, String uri, VideoInfoListener listener) {
        this.activity = activity;
        this.playerView = playerView;
        this.uri = uri;
        this.listener = listener;
        if (playerView != null) {
            playerView.setTitle(title);
        }
    }

    public VideoPlayerView getVideoPlayerView() {
        return playerView;
    }

    public void startPlayer() {
        if (player != null) {
            return;
        }
        started = false;
        player = new ExoPlayer.Builder(activity).build();
        if (playerView != null) {
            player.setVideoTextureView(playerView.getTextureView());
        }
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (listener == null) {
                    return;
                }
                if (state == Player.STATE_READY && !started) {
                    started = true;
                    listener.onPlayStart(player.getCurrentPosition());
                } else if (state == Player.STATE_ENDED) {
                    listener.onPlayEnd();
                }
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                if (listener != null) {
                    listener.onLoadingChanged();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (listener != null) {
                    listener.isPlaying(isPlaying);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (listener != null && error instanceof ExoPlaybackException) {
                    listener.onPlayerError((ExoPlaybackException) error);
                }
            }
        });
        player.setMediaItem(MediaItem.fromUri(Uri.parse(uri)));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /** Back to local playback (after casting ends). */
    public void startVideo() {
        if (player == null) {
            startPlayer();
        } else {
            player.play();
        }
    }

    public void onPause() {
        if (player != null) {
            player.pause();
        }
    }

    public void onResume() {
        if (player != null) {
            player.play();
        }
    }

    public void releasePlayers() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void onDestroy() {
        releasePlayers();
    }

    /** True when the activity may close: the player keeps no full-screen state to leave first. */
    public boolean onBackPressed() {
        return true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
