/*
 * Declares the playback, queue and state operations that MediaBinder forwards to the service. The
 * interface has no public modifier, so only types in com.norvino.service can refer to it. Some
 * signatures use a raw Map, and the shown implementation requires HashMap instances for
 * restoreQueue and saveState.
 */
package com.norvino.service;

import java.util.Map;

interface PlaybackController {

    long getCurrentTrackId();

    int getPlayIndex();

    long getDuration();

    int getQueueSize();

    long getTrackIdAt(int index);

    void moveTrack(int from, int to);

    long getBufferedPosition();

    /**
     * Raw Map: no key or value types are declared, so implementations and callers must agree on
     * them.
     */
    Map getTrackCounts();

    boolean insertTrack(long trackId, int position);

    boolean hasPreviousTrack();

    int restoreQueue(long[] list, Map playCountMap, int seekPos);

    void seekTo(long time);

    String getCurrentTrackTitle();

    boolean isCurrentTrackFavorite();

    int getPlaylistCount();

    void setVolume(int volume);

    int getTrackIndex(long trackId);

    String getArtistName();

    void saveState(Map playCountMap, long[] playQueue);

    String getAlbumName();

    void exit();

    void selectTrack(long trackId);

    String getTrackUrl();

    int getAudioSessionId();

    String getPath();

    long[] getQueue();

    int getRepeatMode();

    int getShuffleMode();

    long getTrackDuration();

    void clearQueue();

    boolean isPlaying();

    void setShuffleEnabled(boolean enable);

    int getPlaybackState();

    void setLooping(boolean looping);

    String getCurrentAlbumName();

    void release();

    /**
     * Takes no argument; MediaBinder turns this into the service's next(true).
     */
    void next();

    void playIndex(int position);

    long getStopPlayTime();

    void pause();

    void play();

    long position();

    int getNextIndex(int index, int offset);

    void removeFromQueue(long trackId);

    long getPlayedTime();

    void setRepeatMode(int repeatMode);

    void setShuffleMode(int shuffleMode);

    void stop();

    MusicTrack getTrackAt(int index);

    String getCurrentTrackArtist();

    long getNextTrackId();

    String getCoverUrl();

    int getCurrentIndex();

    MusicTrack getCurrentTrack();

    /**
     * Looks up by track id, unlike getTrackAt, which takes a queue index.
     */
    long getTrackPositionById(long trackId);

}
