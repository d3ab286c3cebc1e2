/*
 * Stand-in for the video player library chuangyuan.ycj.videolibrary (not served by any
 * registry): only the members the app calls. Playback is handed on to media3 ExoPlayer, and the
 * player's events reach the app's VideoInfoListener.
 */
package chuangyuan.ycj.videolibrary.listener;

import androidx.media3.exoplayer.ExoPlaybackException;

public interface VideoInfoListener {
    void onPlayStart(long currentPosition);

    void onLoadingChanged();

    void onPlayerError(ExoPlaybackException e);

    void onPlayEnd();

    void isPlaying(boolean isPlaying);
}
