/*
 * Gives screens static access to playback. bind starts MediaService and binds to it, and once the
 * public binder field is set, each playback method forwards to it. While binder is null, queries
 * return a neutral value (-1, 0, empty, null or list loop) and commands do nothing. The play mode
 * is rebuilt from the service's separate shuffle and repeat flags, and current-track details are
 * read from the service's live id-to-details map. Sleep-timer settings live in two static fields
 * that do not depend on the binder.
 */
package com.norvino.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.norvino.info.MusicInfo;

import java.util.HashMap;

/**
 * 播放服务的静态入口：各界面通过绑定后的MediaBinder控制MediaService，未绑定时返回默认值
 */
public class MusicPlayerService {

    /**
     * Null until a connection supplies it; every binder-backed method checks it.
     */
    public static MediaBinder binder;

    // 定时关闭：模式0关闭，5播完当前，其余为分钟数；时间在模式5时为剩余毫秒，其余为截止时刻
    private static int stopMode;
    private static long stopTime;

    /**
     * Keeps the context and connection that unbind needs.
     */
    public static class ServiceToken {
        private final Context context;
        private final ServiceConnection connection;

        ServiceToken(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    public static ServiceToken bind(Context context, ServiceConnection callback) {
        Intent intent = new Intent(context, MediaService.class);
        // Starting the service as well as binding to it lets it keep running after unbinding.
        context.startService(intent);
        if (context.bindService(intent, callback, Context.BIND_AUTO_CREATE)) {
            return new ServiceToken(context, callback);
        }
        // Returns null when binding fails, and unbind accepts null.
        return null;
    }

    public static void unbind(ServiceToken token) {
        if (token != null) {
            token.context.unbindService(token.connection);
        }
    }

    public static boolean isPlaying() {
        return binder != null && binder.isPlaying();
    }

    public static boolean isPrepared() {
        // Counts both the playing and the paused state.
        return binder != null && binder.getPlaybackState() >= MediaService.STATE_PLAYING;
    }

    public static long getCurrentId() {
        return binder == null ? -1 : binder.getCurrentTrackId();
    }

    public static int getCurrentIndex() {
        return binder == null ? -1 : binder.getCurrentIndex();
    }

    public static int getQueueSize() {
        return binder == null ? 0 : binder.getQueueSize();
    }

    public static long getDuration() {
        return binder == null ? 0 : binder.getDuration();
    }

    public static long getCurrentPosition() {
        return binder == null ? 0 : binder.position();
    }

    public static int getBufferProgress() {
        long duration = getDuration();
        // Converts the buffered position back into a percent, so 50000 of 200000 ms gives 25. A
        // duration of 0 (not prepared) returns 0 without dividing.
        return binder == null || duration <= 0 ? 0 : (int) (binder.getBufferedPosition() * 100 / duration);
    }

    public static HashMap<Long, MusicInfo> getPlaylistMap() {
        // Returns the service's live map, so changes to it affect the queue's details.
        return binder == null ? null : (HashMap<Long, MusicInfo>) binder.getTrackCounts();
    }

    public static long[] getPlaylistIds() {
        return binder == null ? new long[0] : binder.getQueue();
    }

    // 设置播放列表并播放第一首
    public static void playAll(HashMap<Long, MusicInfo> musics, long[] ids) {
        // An empty id list leaves the current queue alone.
        if (binder != null && ids.length > 0) {
            binder.restoreQueue(ids, musics, 0);
            binder.playIndex(0);
        }
    }

    // 设置播放列表，由播放界面开始播放
    public static void setPlaylist(HashMap<Long, MusicInfo> musics, long[] ids) {
        if (binder != null) {
            binder.restoreQueue(ids, musics, 0);
        }
    }

    // 加入播放列表：1已加入，2已在列表中
    public static int addToPlaylist(HashMap<Long, MusicInfo> musics, long[] ids) {
        // Returns 0 when not connected or given no ids. Only ids[0] is appended, after its details
        // from musics are merged into the live map.
        if (binder == null || ids.length == 0) {
            return 0;
        }
        if (binder.getTrackIndex(ids[0]) > -1) {
            return 2;
        }
        HashMap<Long, MusicInfo> all = getPlaylistMap();
        all.putAll(musics);
        binder.insertTrack(ids[0], binder.getQueueSize());
        // Saved here because insertTrack does not persist the queue.
        binder.saveState(all, binder.getQueue());
        // If nothing was selected, playback starts from the head of the queue, which is not
        // necessarily the added track.
        if (binder.getCurrentIndex() < 0) {
            binder.playIndex(0);
        }
        return 1;
    }

    public static void play() {
        if (binder != null) {
            binder.play();
        }
    }

    public static void pause() {
        if (binder != null) {
            binder.pause();
        }
    }

    public static void stopPlayback() {
        if (binder != null) {
            binder.stop();
        }
    }

    public static void playAt(int index) {
        if (binder != null) {
            binder.playIndex(index);
        }
    }

    public static void seekTo(long position) {
        if (binder != null) {
            binder.seekTo(position);
        }
    }

    public static void playNext(Context context) {
        if (binder != null) {
            binder.next();
        }
    }

    public static void playPrevious(Context context, boolean force) {
        if (binder != null && binder.getQueueSize() > 0) {
            // Offset -1 wraps from the first track to the last, and in shuffle mode picks a random
            // track.
            binder.playIndex(binder.getNextIndex(binder.getCurrentIndex(), -1));
        }
    }

    public static void removeFromQueue(long id) {
        if (binder != null) {
            binder.removeFromQueue(id);
        }
    }

    public static void clearQueue() {
        if (binder != null) {
            binder.clearQueue();
        }
    }

    // 播放列表倒序，正在播放的一首不变
    public static void saveQueueOrder() {
        if (binder != null) {
            long[] ids = binder.getQueue();
            long[] reversed = new long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                reversed[i] = ids[ids.length - 1 - i];
            }
            // The current index is mirrored, so index 1 of 5 becomes 3 and the same track stays
            // selected.
            int index = binder.getCurrentIndex();
            binder.restoreQueue(reversed, binder.getTrackCounts(), index < 0 ? -1 : ids.length - 1 - index);
            binder.saveState(binder.getTrackCounts(), reversed);
        }
    }

    // 播放模式：0随机 1单曲 2列表循环
    public static int getPlayMode() {
        if (binder == null) {
            // Reports list loop when not connected.
            return MediaService.MODE_LOOP;
        }
        if (binder.getShuffleMode() == 1) {
            return MediaService.MODE_SHUFFLE;
        }
        return binder.getRepeatMode() == 1 ? MediaService.MODE_ONE : MediaService.MODE_LOOP;
    }

    public static void togglePlayMode() {
        if (binder != null) {
            // Cycles shuffle, then one, then loop, then back to shuffle. Shuffle is set before
            // repeat: when entering shuffle, the following setRepeatMode(2) is ignored, and when
            // leaving it, the switch to loop comes first so that repeat can then apply.
            int mode = (getPlayMode() + 1) % 3;
            binder.setShuffleMode(mode == MediaService.MODE_SHUFFLE ? 1 : 0);
            binder.setRepeatMode(mode == MediaService.MODE_ONE ? 1 : 2);
        }
    }

    public static int getStopPlayMode() {
        return stopMode;
    }

    public static void setStopMode(int mode) {
        stopMode = mode;
    }

    public static long getStopPlayTime() {
        return stopTime;
    }

    public static void setStopTime(long time) {
        stopTime = time;
    }

    private static MusicInfo current() {
        // Reads the service's current id from the live map, and returns null when not connected.
        HashMap<Long, MusicInfo> musics = getPlaylistMap();
        return musics == null ? null : musics.get(getCurrentId());
    }

    // 当前曲目的信息，按MusicInfo的约定取值
    public static String getTitle() {
        MusicInfo info = current();
        return info == null ? "" : info.path;
    }

    public static long getUnitId() {
        MusicInfo info = current();
        return info == null ? 0 : info.id;
    }

    public static int getSid() {
        MusicInfo info = current();
        return info == null ? 0 : info.quality;
    }

    public static String getCoverUrl() {
        MusicInfo info = current();
        return info == null ? "" : info.artist;
    }

    public static String getArtist() {
        MusicInfo info = current();
        return info == null ? "" : info.coverUrl;
    }

    public static String getSeriesId() {
        MusicInfo info = current();
        // Numeric fields are turned into strings, with "0" when there is no track.
        return info == null ? "0" : info.trackNumber + "";
    }

    public static String getTrackId() {
        MusicInfo info = current();
        return info == null ? "0" : info.sourceType + "";
    }

    public static String getPlayPosition() {
        MusicInfo info = current();
        return info == null ? "" : info.lyricPath;
    }
}
