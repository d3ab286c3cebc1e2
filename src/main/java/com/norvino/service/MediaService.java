/*
 * Runs audio playback in a bound Android service. The queue is an array of track ids, a map from
 * id to MusicInfo holds each track's details, and playIndex points into the array. Playback goes
 * through a loopback proxy: playIndex wraps the track's address with getProxyUrl, and MediaPlayer
 * connects to the local ServerSocket. serveProxy then opens an HttpURLConnection to the decoded
 * address and hands both ends to a StreamProxyThread, which is recorded in PlaybackHolder.
 * MediaPlayer callbacks move state from preparing to playing or idle and start the next track on
 * completion, while changes go out as package-scoped broadcasts and queue edits are persisted
 * through LocalMusicProvider.
 */
package com.norvino.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.norvino.R;
import com.norvino.info.MusicInfo;
import com.norvino.provider.FavoriteProvider;
import com.norvino.provider.HistoryProvider;
import com.norvino.provider.LocalMusicProvider;
import com.norvino.proxy.utils.PlaybackHolder;
import com.norvino.proxy.utils.ProxyConstants;
import com.norvino.proxy.utils.StreamProxyThread;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 后台播放服务：播放列表、MediaPlayer播放（经本地代理StreamProxyThread取流）、播放记录和状态广播
 */
public class MediaService extends Service {

    /**
     * Play modes form a single value, so shuffle, repeat-one and list loop exclude each other.
     */
    public static final int MODE_SHUFFLE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_LOOP = 2;

    /**
     * STATE_PLAYING and STATE_PAUSED are the two highest values, so checks of state >=
     * STATE_PLAYING accept a prepared player that is either playing or paused.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;

    private static final String CHANNEL_ID = "norvino_play";

    private final MediaBinder binder = new MediaBinder(this);
    /**
     * The queue holds only ids, so an id with no entry here makes current() and getTrackAt()
     * return null.
     */
    private HashMap<Long, MusicInfo> musics = new HashMap<>();
    /**
     * Every edit in this class assigns a new array instead of changing this one in place.
     */
    private long[] queue = new long[0];
    /**
     * A value of -1 means nothing is selected; otherwise it is an index into queue.
     */
    private int playIndex = -1;
    private int playMode = MODE_LOOP;
    private int state = STATE_IDLE;
    /**
     * Holds the last percentage MediaPlayer reported, and is reset to 0 whenever a new track
     * starts preparing.
     */
    private int bufferPercent;
    private MediaPlayer player;
    /**
     * Stays null if the listener failed to open, and in that case getProxyUrl returns addresses
     * unchanged.
     */
    private ServerSocket proxySocket;
    private final Random random = new Random();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startProxy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and later, every start command moves the service to the foreground with a
        // low-importance notification that shows the current title; from Q on it also declares the
        // media-playback type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getCurrentTrackTitle())
                    .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(1, notification);
            }
        }
        // A null intent gives a null action, which matches neither branch and leaves playback as
        // it is.
        String action = intent == null ? null : intent.getAction();
        if ("com.norvino.pause".equals(action)) {
            pause();
        } else if ("com.norvino.stop".equals(action)) {
            stop();
        }
        // Asks the system not to recreate the service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Closing the socket also ends the accept loop: the blocked accept() fails and the
        // isClosed check then turns true.
        release();
        try {
            if (proxySocket != null) {
                proxySocket.close();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private void send(String action) {
        send(new Intent(action));
    }

    private void send(Intent intent) {
        // Limits each broadcast to this app's package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private MusicInfo current() {
        long id = getCurrentTrackId();
        // Returns null when no index is selected or when the selected id has no details.
        return id < 0 ? null : musics.get(id);
    }

    // ---------- 本地代理：播放器连接到127.0.0.1，代理以Range请求源地址并转发 ----------

    private void startProxy() {
        try {
            proxySocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            e.printStackTrace();
            // On failure proxySocket stays null, so the player is later given the direct address.
            return;
        }
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each connection's request is read on this thread before its stream thread
                // starts. An error on one connection is printed and the loop carries on.
                while (!proxySocket.isClosed()) {
                    try {
                        serveProxy(proxySocket.accept());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "StreamProxy");
        // A daemon thread does not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void serveProxy(Socket socket) throws Exception {
        // Reads the request line, then the headers up to the first blank line, keeping only the
        // Range value.
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String requestLine = reader.readLine();
        String range = null;
        String line;
        // Stops at the empty line that ends the HTTP headers, or at end of stream.
        while ((line = reader.readLine()) != null && line.length() > 0) {
            // Header names are compared case-insensitively.
            if (line.toLowerCase().startsWith(ProxyConstants.RANGE.toLowerCase() + ":")) {
                range = line.substring(line.indexOf(':') + 1).trim();
            }
        }
        // The path is the second space-separated token, as in GET /http%3A%2F%2Fhost%2Fa.mp3
        // HTTP/1.1. Dropping the leading slash and URL-decoding it gives back the address that
        // getProxyUrl encoded.
        String path = requestLine.split(" ")[1];
        HttpURLConnection connection = (HttpURLConnection) new URL(URLDecoder.decode(path.substring(1), "UTF-8")).openConnection();
        // When the player sent no Range, the default range constant is used, so the source request
        // always carries a Range header.
        connection.setRequestProperty(ProxyConstants.RANGE, range != null ? range : ProxyConstants.BYTES_FROM_ZERO);
        // Allows 10 s to connect and 20 s between reads.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        StreamProxyThread proxyThread = new StreamProxyThread(this, connection, socket);
        // Set before start(), so the new thread is already the recorded one when it runs; each
        // later connection overwrites it.
        PlaybackHolder.activeThread = proxyThread;
        proxyThread.start();
    }

    public String getProxyUrl(String url) throws Exception {
        if (proxySocket == null) {
            return url;
        }
        return "http://127.0.0.1:" + proxySocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
    }

    // ---------- 播放 ----------

    public void playIndex(int index) {
        // Out-of-range indexes are ignored and leave the current player untouched, including the
        // -1 returned by a failed lookup.
        if (index < 0 || index >= queue.length) {
            return;
        }
        // Must be set before current(), which reads it.
        playIndex = index;
        final MusicInfo info = current();
        // The old player is released before the new one is built, so only one MediaPlayer exists
        // at a time.
        releasePlayer();
        bufferPercent = 0;
        state = STATE_PREPARING;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // The listeners capture info, so their broadcasts and the history entry refer to this
        // track even if playIndex changes later.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts as soon as preparation ends, and history is written only here, so a track
                // that fails to prepare is not recorded.
                state = STATE_PLAYING;
                mp.start();
                addHistory(info);
                Intent loading = new Intent("com.norvino.loading");
                loading.putExtra("isloading", false);
                send(loading);
                send("com.norvino.prepared");
                send("com.norvino.playstatechanged");
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercent = percent;
                Intent buffer = new Intent("com.norvino.bufferup");
                buffer.putExtra("progress", percent);
                send(buffer);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Repeat-one replays the same index; the other modes move on through next, which
                // applies shuffle or wraps to the start.
                if (playMode == MODE_ONE) {
                    playIndex(playIndex);
                } else {
                    next(false);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = STATE_IDLE;
                Intent error = new Intent("com.norvino.trackerror");
                error.putExtra("trackname", info == null ? "" : info.path);
                send(error);
                send("com.norvino.playstatechanged");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            // coverUrl is the field that holds the stream address here, and prepareAsync returns
            // at once, with onPrepared firing later. If info is null, the dereference throws
            // inside this try and is reported as a track error with an empty name.
            player.setDataSource(getProxyUrl(info.coverUrl));
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            state = STATE_IDLE;
            Intent error = new Intent("com.norvino.trackerror");
            error.putExtra("trackname", info == null ? "" : info.path);
            send(error);
        }
        // These broadcasts are sent even after a failed setup.
        Intent loading = new Intent("com.norvino.loading");
        loading.putExtra("isloading", true);
        send(loading);
        send("com.norvino.metachanged");
        send("com.norvino.change_music");
    }

    // 播放记录（类型1：音频）
    private void addHistory(MusicInfo info) {
        // Tracks without details are not recorded.
        if (info == null) {
            return;
        }
        // Records a type-1 entry under the current user's numeric id.
        int userId = StringUtils.toInt(SettingsManager.getInstance(this).getUserId());
        HistoryProvider.getInstance(this).addHistory(1, userId, (int) info.id, info.path, info.quality, info.title,
                info.artist, info.album, info.trackNumber, info.coverUrl, info.lyricPath, info.sourceType);
    }

    public void play() {
        // Resumes a paused player, rebuilds the selected track from idle, or starts the first
        // track when nothing is selected. While a track is preparing or playing it does nothing.
        if (player != null && state == STATE_PAUSED) {
            player.start();
            state = STATE_PLAYING;
            send("com.norvino.playstatechanged");
        } else if (state == STATE_IDLE && playIndex >= 0) {
            playIndex(playIndex);
        } else if (playIndex < 0 && queue.length > 0) {
            playIndex(0);
        }
    }

    public void pause() {
        if (player != null && state == STATE_PLAYING) {
            player.pause();
            state = STATE_PAUSED;
            send("com.norvino.playstatechanged");
        }
    }

    public void stop() {
        // The stopped player is kept, so a later play() from idle rebuilds it through playIndex
        // rather than restarting this one.
        if (player != null && state != STATE_IDLE) {
            player.stop();
        }
        state = STATE_IDLE;
        send("com.norvino.playstatechanged");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void release() {
        // Frees the player but keeps the queue and playIndex, so play() can rebuild the same
        // track.
        releasePlayer();
        state = STATE_IDLE;
    }

    public void exit() {
        release();
        stopSelf();
    }

    public void next(boolean force) {
        // An empty queue is ignored; otherwise the next index follows the play mode.
        if (queue.length > 0) {
            playIndex(getNextIndex(playIndex, 1));
        }
    }

    // 按播放模式求下一首（offset为1）或上一首（offset为-1）的位置
    public int getNextIndex(int index, int offset) {
        // An empty queue gives -1.
        if (queue.length == 0) {
            return -1;
        }
        // Shuffle picks any index, possibly the current one, for either direction; with a single
        // track it falls through to the arithmetic below.
        if (playMode == MODE_SHUFFLE && queue.length > 1) {
            return random.nextInt(queue.length);
        }
        // The double modulo keeps the result non-negative. With 5 tracks, index 0 and offset -1
        // give (-1 % 5 + 5) % 5 = 4, index 4 and offset 1 give 0, and index -1 with offset 1 gives
        // 0.
        return ((index + offset) % queue.length + queue.length) % queue.length;
    }

    public long getNextTrackId() {
        int next = getNextIndex(playIndex, 1);
        return next < 0 ? -1 : queue[next];
    }

    public boolean hasPreviousTrack() {
        // Only compares with 0, ignoring the wrap-around and shuffle that getNextIndex applies for
        // offset -1.
        return playIndex > 0;
    }

    public void seekTo(long time) {
        // Seeking needs a prepared player, whether paused or playing.
        if (player != null && state >= STATE_PLAYING) {
            player.seekTo((int) time);
        }
    }

    public boolean isPlaying() {
        // Both the service state and MediaPlayer itself must report playing.
        return player != null && state == STATE_PLAYING && player.isPlaying();
    }

    public int getPlaybackState() {
        return state;
    }

    public long position() {
        // Returns 0 while idle or preparing.
        return player != null && state >= STATE_PLAYING ? player.getCurrentPosition() : 0;
    }

    public long getPlayedTime() {
        return position();
    }

    public long getDuration() {
        return player != null && state >= STATE_PLAYING ? player.getDuration() : 0;
    }

    public long getTrackDuration() {
        return getDuration();
    }

    public long getBufferedPosition() {
        // Estimates the buffered position from the percentage: 200000 ms at 25% gives 50000 ms.
        // Multiplying before dividing keeps integer precision.
        return getDuration() * bufferPercent / 100;
    }

    public int getAudioSessionId() {
        return player == null ? 0 : player.getAudioSessionId();
    }

    public void setVolume(int volume) {
        if (player != null) {
            // Maps a 0-100 volume to MediaPlayer's 0.0-1.0 gain on both channels.
            player.setVolume(volume / 100f, volume / 100f);
        }
    }

    public void setLooping(boolean looping) {
        // Either value also turns shuffle off.
        playMode = looping ? MODE_ONE : MODE_LOOP;
    }

    public long getStopPlayTime() {
        // The sleep-timer value is kept statically in MusicPlayerService.
        return MusicPlayerService.getStopPlayTime();
    }

    // ---------- 播放模式 ----------

    public int getRepeatMode() {
        // 1 means repeat-one and 2 means repeat all; shuffle also reports 2.
        return playMode == MODE_ONE ? 1 : 2;
    }

    public int getShuffleMode() {
        return playMode == MODE_SHUFFLE ? 1 : 0;
    }

    public void setRepeatMode(int repeatMode) {
        // While shuffle is on, only a request for repeat-one replaces it, so repeat-all leaves
        // shuffle active.
        if (playMode != MODE_SHUFFLE || repeatMode == 1) {
            playMode = repeatMode == 1 ? MODE_ONE : MODE_LOOP;
        }
    }

    public void setShuffleMode(int shuffleMode) {
        // Turning shuffle off falls back to list loop; turning it off when it is not on keeps the
        // current mode.
        playMode = shuffleMode == 1 ? MODE_SHUFFLE : (playMode == MODE_SHUFFLE ? MODE_LOOP : playMode);
    }

    public void setShuffleEnabled(boolean enable) {
        setShuffleMode(enable ? 1 : 0);
    }

    // ---------- 播放列表 ----------

    public int restoreQueue(long[] list, HashMap<Long, MusicInfo> map, int seekPos) {
        // The given map and array are stored by reference, so later changes to them through the
        // caller show up here.
        musics = map;
        queue = list;
        // A seekPos past the end selects nothing. The running player is not touched.
        playIndex = seekPos < list.length ? seekPos : -1;
        saveState(musics, queue);
        send("com.norvino.queuechanged");
        return list.length;
    }

    public void saveState(HashMap<Long, MusicInfo> map, long[] playQueue) {
        ArrayList<MusicTrack> tracks = new ArrayList<>();
        for (int i = 0; i < playQueue.length; i++) {
            tracks.add(getTrackAt(i));
        }
        // An empty list clears the stored tracks instead of saving them.
        if (tracks.isEmpty()) {
            LocalMusicProvider.getInstance(this).clearTracks();
        } else {
            LocalMusicProvider.getInstance(this).saveTracks(tracks, map);
        }
    }

    public Map getTrackCounts() {
        // Returns the live id-to-details map, which addToPlaylist modifies directly.
        return musics;
    }

    public long[] getQueue() {
        return queue;
    }

    public int getQueueSize() {
        return queue.length;
    }

    public int getPlaylistCount() {
        return queue.length;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public int getCurrentIndex() {
        return playIndex;
    }

    public long getCurrentTrackId() {
        // Returns -1 when nothing is selected.
        return playIndex >= 0 && playIndex < queue.length ? queue[playIndex] : -1;
    }

    public long getTrackIdAt(int index) {
        return index >= 0 && index < queue.length ? queue[index] : -1;
    }

    public int getTrackIndex(long trackId) {
        // A linear scan that returns the first position of trackId, or -1.
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] == trackId) {
                return i;
            }
        }
        return -1;
    }

    public long getTrackPositionById(long trackId) {
        return getTrackIndex(trackId);
    }

    public void selectTrack(long trackId) {
        // An unknown id gives -1, which playIndex ignores.
        playIndex(getTrackIndex(trackId));
    }

    public boolean insertTrack(long trackId, int position) {
        // Ids already queued are rejected, so insertTrack never adds a duplicate. Details are not
        // added and nothing is saved here; addToPlaylist does both.
        if (getTrackIndex(trackId) > -1) {
            return false;
        }
        long[] list = new long[queue.length + 1];
        // The position is clamped to 0..length, so larger values append; inserting x at 2 into
        // [a,b,c] gives [a,b,x,c].
        int at = Math.max(0, Math.min(position, queue.length));
        System.arraycopy(queue, 0, list, 0, at);
        list[at] = trackId;
        System.arraycopy(queue, at, list, at + 1, queue.length - at);
        queue = list;
        // Keeps playIndex on the same track when the insertion lands at or before it; a playIndex
        // of -1 is never shifted, because at is at least 0.
        if (playIndex >= at) {
            playIndex++;
        }
        send("com.norvino.queuechanged");
        return true;
    }

    public void moveTrack(int from, int to) {
        if (from < 0 || from >= queue.length || to < 0 || to >= queue.length) {
            return;
        }
        // The current id is remembered so that playIndex can be found again after reordering.
        long current = getCurrentTrackId();
        long id = queue[from];
        long[] list = new long[queue.length];
        // Copies every id except the moved one to the front of list, leaving the last slot free.
        // The tail is then shifted right from to and the id is placed there: moving 0 to 2 in
        // [a,b,c,d] gives [b,c,d,_], then [b,c,d,d], then [b,c,a,d].
        for (int i = 0, j = 0; i < queue.length; i++) {
            if (i != from) {
                list[j++] = queue[i];
            }
        }
        System.arraycopy(list, to, list, to + 1, queue.length - 1 - to);
        list[to] = id;
        queue = list;
        playIndex = getTrackIndex(current);
        send("com.norvino.queuechanged");
    }

    public void removeFromQueue(long trackId) {
        int index = getTrackIndex(trackId);
        if (index < 0) {
            return;
        }
        long[] list = new long[queue.length - 1];
        System.arraycopy(queue, 0, list, 0, index);
        System.arraycopy(queue, index + 1, list, index, queue.length - index - 1);
        queue = list;
        // The removed id's details are dropped as well.
        musics.remove(trackId);
        if (queue.length == 0) {
            // Removing the last track clears everything, which also releases the player and sends
            // the empty-playlist broadcast.
            clearQueue();
            return;
        }
        // Removing an entry before the current track shifts playIndex down by one. Removing the
        // current track plays whatever now sits at its index, or the new last track: removing
        // index 4 of 5 while it plays starts index 3.
        if (index < playIndex) {
            playIndex--;
        } else if (index == playIndex) {
            playIndex(Math.min(index, queue.length - 1));
        }
        saveState(musics, queue);
        send("com.norvino.queuechanged");
    }

    public void clearQueue() {
        // The player is released before the queue is emptied.
        release();
        queue = new long[0];
        musics = new HashMap<>();
        playIndex = -1;
        LocalMusicProvider.getInstance(this).clearTracks();
        send("com.norvino.queuechanged");
        send("com.norvino.emptyplaylist");
        send("com.norvino.playstatechanged");
    }

    public MusicTrack getTrackAt(int index) {
        // Returns null when the index is out of range or the id has no details; the index is
        // stored as sourcePosition.
        MusicInfo info = index >= 0 && index < queue.length ? musics.get(queue[index]) : null;
        if (info == null) {
            return null;
        }
        return new MusicTrack(info.id, index, info.path, info.quality, info.albumId, info.artist, info.coverUrl,
                info.album, info.trackNumber, info.title, info.lyricPath, info.sourceType);
    }

    public MusicTrack getCurrentTrack() {
        return getTrackAt(playIndex);
    }

    // ---------- 当前曲目信息（按MusicInfo约定：path曲名，title专辑名，artist封面，coverUrl音频地址，lyricPath分类） ----------

    public String getCurrentTrackTitle() {
        MusicInfo info = current();
        return info == null ? "" : info.path;
    }

    public String getAlbumName() {
        MusicInfo info = current();
        return info == null ? "" : info.title;
    }

    public String getCurrentAlbumName() {
        return getAlbumName();
    }

    public String getArtistName() {
        MusicInfo info = current();
        return info == null ? "" : info.lyricPath;
    }

    public String getCurrentTrackArtist() {
        return getArtistName();
    }

    public String getCoverUrl() {
        MusicInfo info = current();
        return info == null ? "" : info.artist;
    }

    public String getTrackUrl() {
        MusicInfo info = current();
        return info == null ? "" : info.coverUrl;
    }

    public String getPath() {
        return getTrackUrl();
    }

    public boolean isCurrentTrackFavorite() {
        MusicInfo info = current();
        // Uses the same type 1 and numeric user id that addHistory records under.
        return info != null && FavoriteProvider.getInstance(this).isFavorite(1,
                StringUtils.toInt(SettingsManager.getInstance(this).getUserId()), (int) info.id, info.quality, 0);
    }
}
