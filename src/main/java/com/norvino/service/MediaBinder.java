/*
 * Exposes the playback service to bound clients as a PlaybackController. Each method looks up the
 * MediaService through a weak reference, forwards the call with its arguments unchanged and
 * returns the service's result. No call checks the reference for null, so callers must use the
 * binder only while the service object is still reachable; after it is collected, calls throw
 * NullPointerException. A few methods change the call: next always passes true, restoreQueue and
 * saveState cast their map to HashMap, saveState swallows exceptions, and onTransact logs
 * failures.
 */
package com.norvino.service;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MediaBinder extends Binder implements PlaybackController {

    /**
     * Weak, so a client holding this binder does not by itself keep the service object in memory.
     */
    private final WeakReference<MediaService> serviceRef;

    public MediaBinder(final MediaService service) {
        serviceRef = new WeakReference<MediaService>(service);
    }


    @Override
    public long getCurrentTrackId() {
        return serviceRef.get().getCurrentTrackId();
    }

    @Override
    public int getPlayIndex() {
        return serviceRef.get().getPlayIndex();
    }

    @Override
    public long getDuration() {
        return serviceRef.get().getDuration();
    }

    @Override
    public int getQueueSize() {
        return serviceRef.get().getQueueSize();
    }

    @Override
    public long getTrackIdAt(int index) {
        return serviceRef.get().getTrackIdAt(index);
    }

    @Override
    public void moveTrack(int from, int to) {
        serviceRef.get().moveTrack(from, to);
    }

    @Override
    public long getBufferedPosition() {
        return serviceRef.get().getBufferedPosition();
    }

    @Override
    public Map getTrackCounts() {
        return serviceRef.get().getTrackCounts();
    }

    @Override
    public boolean insertTrack(long trackId, int position) {
        return serviceRef.get().insertTrack(trackId, position);
    }

    @Override
    public boolean hasPreviousTrack() {
        return serviceRef.get().hasPreviousTrack();
    }

    @Override
    public int restoreQueue(long[] list, Map playCountMap, int seekPos) {
        return serviceRef.get().restoreQueue(list, (HashMap) playCountMap, seekPos);
    }

    @Override
    public void seekTo(long time) {
        serviceRef.get().seekTo(time);
    }

    @Override
    public String getCurrentTrackTitle() {
        return serviceRef.get().getCurrentTrackTitle();
    }

    @Override
    public boolean isCurrentTrackFavorite() {
        return serviceRef.get().isCurrentTrackFavorite();
    }

    @Override
    public int getPlaylistCount() {
        return serviceRef.get().getPlaylistCount();
    }

    @Override
    public void setVolume(int vol) {
        serviceRef.get().setVolume(vol);
    }

    @Override
    public int getTrackIndex(long trackId) {
        return serviceRef.get().getTrackIndex(trackId);
    }

    @Override
    public String getArtistName() {
        return serviceRef.get().getArtistName();
    }

    @Override
    public void saveState(Map playCountMap, final long[] playQueue) {
        // Unlike the other methods, this one prints and drops failures, including a failed cast or
        // a collected service, so callers cannot tell whether the state was saved.
        try {
            serviceRef.get().saveState((HashMap) playCountMap, playQueue);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public String getAlbumName() {
        return serviceRef.get().getAlbumName();
    }

    @Override
    public void exit() {
        serviceRef.get().exit();
    }

    @Override
    public void selectTrack(long trackId) {
        serviceRef.get().selectTrack(trackId);
    }

    @Override
    public String getTrackUrl() {
        return serviceRef.get().getTrackUrl();
    }

    @Override
    public int getAudioSessionId() {
        return serviceRef.get().getAudioSessionId();
    }

    @Override
    public String getPath() {
        return serviceRef.get().getPath();
    }

    @Override
    public long[] getQueue() {
        return serviceRef.get().getQueue();
    }

    @Override
    public int getRepeatMode() {
        return serviceRef.get().getRepeatMode();
    }

    @Override
    public int getShuffleMode() {
        return serviceRef.get().getShuffleMode();
    }

    @Override
    public long getTrackDuration() {
        return serviceRef.get().getTrackDuration();
    }

    @Override
    public void clearQueue() {
        serviceRef.get().clearQueue();
    }

    @Override
    public boolean isPlaying() {
        return serviceRef.get().isPlaying();
    }

    @Override
    public void setShuffleEnabled(boolean shuffleEnabled) {
        serviceRef.get().setShuffleEnabled(shuffleEnabled);
    }

    @Override
    public int getPlaybackState() {
        return serviceRef.get().getPlaybackState();
    }

    @Override
    public void setLooping(boolean looping) {
        serviceRef.get().setLooping(looping);
    }

    @Override
    public String getCurrentAlbumName() {
        return serviceRef.get().getCurrentAlbumName();
    }

    @Override
    public void release() {
        serviceRef.get().release();
    }

    @Override
    public void next() {
        // The interface's next takes no argument; this always passes true to the service's next.
        serviceRef.get().next(true);
    }

    @Override
    public void playIndex(int index) {
        serviceRef.get().playIndex(index);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            return super.onTransact(code, data, reply, flags);
        } catch (final RuntimeException e) {
            e.printStackTrace();
            throw e;
        } catch (final RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public long getStopPlayTime() {
        // From here to the end, methods forward the call with no handling of their own, like the
        // plain ones above.
        return serviceRef.get().getStopPlayTime();
    }

    @Override
    public void pause() {
        serviceRef.get().pause();
    }

    @Override
    public void play() {
        serviceRef.get().play();
    }

    @Override
    public long position() {
        return serviceRef.get().position();
    }

    @Override
    public int getNextIndex(int index, int offset) {
        return serviceRef.get().getNextIndex(index, offset);
    }

    @Override
    public void removeFromQueue(long trackId) {
        // Removes a track by id, whereas getTrackIdAt and getTrackAt address the queue by index.
        serviceRef.get().removeFromQueue(trackId);
    }

    @Override
    public long getPlayedTime() {
        return serviceRef.get().getPlayedTime();
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        serviceRef.get().setRepeatMode(repeatMode);
    }

    @Override
    public void setShuffleMode(int shuffleMode) {
        serviceRef.get().setShuffleMode(shuffleMode);
    }

    @Override
    public void stop() {
        serviceRef.get().stop();
    }

    @Override
    public MusicTrack getTrackAt(int index) {
        return serviceRef.get().getTrackAt(index);
    }

    @Override
    public String getCurrentTrackArtist() {
        return serviceRef.get().getCurrentTrackArtist();
    }

    @Override
    public long getNextTrackId() {
        return serviceRef.get().getNextTrackId();
    }

    @Override
    public String getCoverUrl() {
        return serviceRef.get().getCoverUrl();
    }

    @Override
    public int getCurrentIndex() {
        return serviceRef.get().getCurrentIndex();
    }

    @Override
    public MusicTrack getCurrentTrack() {
        return serviceRef.get().getCurrentTrack();
    }

    @Override
    public long getTrackPositionById(long songId) {
        // The parameter is named songId here and trackId in the interface; the value is forwarded
        // unchanged.
        return serviceRef.get().getTrackPositionById(songId);
    }

}
