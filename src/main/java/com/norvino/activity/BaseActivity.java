/*
 * Base for activities that bind to the music playback service and react to its broadcasts.
 * onCreate binds the service and registers a receiver for the app's playback actions and the two
 * audio-effect session actions. PlaybackStateReceiver maps each action to an overridable hook or
 * to refreshPlayState. onDestroy unregisters the receiver, clears the callbacks and unbinds. The
 * connection callbacks publish the binder in a static field on MusicPlayerService, which this
 * class clears only in onServiceDisconnected.
 */
package com.norvino.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.norvino.R;
import com.norvino.service.MediaBinder;
import com.norvino.service.MusicPlayerService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class BaseActivity extends BaseSuperActivity implements ServiceConnection {
    /**
     * Notified in insertion order. Adding the same listener twice makes it fire twice, and
     * removeListener drops only one entry per call.
     */
    private ArrayList<ActivityCallbacks> listeners = new ArrayList<>();
    /**
     * Only one state callback is held. setStateCallbacks replaces it, and only onDestroy sets it
     * back to null.
     */
    private ActivityStateCallbacks playbackCallback = null;
    private PlaybackStateReceiver playbackReceiver;
    protected MusicPlayerService.ServiceToken serviceToken;

    /**
     * Calls onError on each non-null listener, exactly as notifyListenersRefreshed does.
     */
    public void notifyListenersUpdated() {
        Iterator<ActivityCallbacks> it = this.listeners.iterator();
        while (it.hasNext()) {
            ActivityCallbacks listener = it.next();
            if (listener != null) {
                listener.onError();
            }
        }
    }

    /**
     * Width is the full display width and height is that width divided by 6.4, rounded. For
     * example, a 1080-pixel-wide display gives 1080 / 6.4 = 168.75, which becomes 169.
     */
    public FrameLayout.LayoutParams createCoverLayoutParams() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return new FrameLayout.LayoutParams(size.x, Math.round(((float) size.x) / 6.4f));
    }

    public void onLoadingChanged(boolean loading) {
    }

    /**
     * Runs when the rebind action arrives and stores the new token so that unbindMediaService
     * releases it later.
     */
    public void bindMediaService() {
        this.serviceToken = MusicPlayerService.bind(this, this);
    }

    /**
     * The transition is set right after super.finish so it replaces the default exit animation.
     * Subclasses that call finish get this slide automatically.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_no_anim, R.anim.slide_out_right);
    }

    /**
     * Reached from the favorite_list_changed broadcast and calls onHide on each non-null listener.
     */
    public void notifyListenersFavoritesChanged() {
        Iterator<ActivityCallbacks> it = this.listeners.iterator();
        while (it.hasNext()) {
            ActivityCallbacks listener = it.next();
            if (listener != null) {
                listener.onHide();
            }
        }
    }

    public void onPlayModeChanged() {
    }

    public void notifyListenersRefreshed() {
        Iterator<ActivityCallbacks> it = this.listeners.iterator();
        while (it.hasNext()) {
            ActivityCallbacks listener = it.next();
            if (listener != null) {
                listener.onError();
            }
        }
    }

    public void onUserLoginChanged(Intent intent) {
    }

    public void removeListener(ActivityCallbacks listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Passing the activity itself throws, so subclasses must override the hooks instead of
     * registering themselves. A null listener is ignored silently.
     */
    public void addListener(ActivityCallbacks listener) {
        if (listener == this) {
            throw new UnsupportedOperationException("Override the method, don't add a listener");
        } else if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * Because null is ignored, this method cannot clear the callback. Only onDestroy does that.
     */
    public void setStateCallbacks(ActivityStateCallbacks listener) {
        if (listener == this) {
            throw new UnsupportedOperationException("Override the method, don't add a listener");
        } else if (listener != null) {
            this.playbackCallback = listener;
        }
    }

    public void onTrackError(String name) {
    }

    public void onStopPlayTimeCancelled() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.serviceToken = MusicPlayerService.bind(this, this);
        this.playbackReceiver = new PlaybackStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norvino.playstatechanged");
        filter.addAction("com.norvino.metachanged");
        filter.addAction("com.norvino.queuechanged");
        filter.addAction("com.norvino.userloginchanged");
        filter.addAction("com.norvino.playmodechanged");
        filter.addAction("com.norvino.stopplaytimechanged");
        filter.addAction("com.norvino.stopplaytimecancle");
        filter.addAction("com.norvino.favorite_list_changed");
        filter.addAction("com.norvino.prepared");
        filter.addAction("com.norvino.bufferup");
        filter.addAction("com.norvino.emptyplaylist");
        filter.addAction("com.norvino.change_music");
        filter.addAction("com.norvino.updatelrc");
        filter.addAction("com.norvino.loading");
        filter.addAction("com.norvino.rebindservice");
        filter.addAction("com.norvino.trackerror");
        filter.addAction("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
        filter.addAction("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
        // A copy of the filter is registered. It stays registered until onDestroy, so broadcasts
        // also reach the activity while it is in the background.
        registerReceiver(this.playbackReceiver, new IntentFilter(filter));
    }

    protected void onDestroy() {
        // The receiver is removed before the listeners and the callback are cleared, so no
        // broadcast can reach a hook halfway through teardown. super.onDestroy runs last.
        unregisterReceiver(this.playbackReceiver);
        this.listeners.clear();
        this.playbackCallback = null;
        unbindMediaService();
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the back key. It is sent to onBackPressed and consumed, and every other
        // key falls through to the default handling.
        if (keyCode != 4) {
            return super.onKeyDown(keyCode, event);
        }
        onBackPressed();
        return true;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        // This assumes the bound service returns a MediaBinder. The binder is stored statically,
        // so every activity shares the last one connected.
        MusicPlayerService.binder = (MediaBinder) service;
    }

    public void onServiceDisconnected(ComponentName name) {
        MusicPlayerService.binder = null;
    }

    private static final class PlaybackStateReceiver extends BroadcastReceiver {
        /**
         * Held weakly so a registered receiver does not keep a destroyed activity reachable. If
         * the activity has been collected, the broadcast is simply dropped.
         */
        private final WeakReference<BaseActivity> activityRef;

        public PlaybackStateReceiver(BaseActivity act) {
            this.activityRef = new WeakReference<>(act);
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BaseActivity baseActivity = this.activityRef.get();
            if (baseActivity != null) {
                // The metadata, play-state, audio-effect session and change_music actions all end
                // up in refreshPlayState. Only loading also reports a flag first.
                if (action.equals("com.norvino.metachanged")) {
                    baseActivity.refreshPlayState();
                } else if (action.equals("com.norvino.playstatechanged")) {
                    baseActivity.refreshPlayState();
                } else if (action.equals("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION")) {
                    baseActivity.refreshPlayState();
                } else if (action.equals("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION")) {
                    baseActivity.refreshPlayState();
                } else if (action.equals("com.norvino.rebindservice")) {
                    baseActivity.bindMediaService();
                } else if (action.equals("com.norvino.prepared")) {
                    baseActivity.onPrepared();
                } else if (action.equals("com.norvino.bufferup")) {
                    // A missing extra defaults to progress 0 here and to loading false below.
                    baseActivity.onBufferProgress(intent.getIntExtra("progress", 0));
                } else if (action.equals("com.norvino.loading")) {
                    baseActivity.onLoadingChanged(intent.getBooleanExtra("isloading", false));
                    baseActivity.refreshPlayState();
                } else if (action.equals("com.norvino.userloginchanged")) {
                    baseActivity.onUserLoginChanged(intent);
                } else if (action.equals("com.norvino.playmodechanged")) {
                    baseActivity.onPlayModeChanged();
                } else if (action.equals("com.norvino.stopplaytimechanged")) {
                    baseActivity.onStopPlayTime();
                } else if (action.equals("com.norvino.stopplaytimecancle")) {
                    baseActivity.onStopPlayTimeCancelled();
                } else if (action.equals("com.norvino.favorite_list_changed")) {
                    baseActivity.notifyListenersFavoritesChanged();
                } else if (action.equals("com.norvino.queuechanged")) {
                    baseActivity.onQueueChanged();
                } else if (action.equals("com.norvino.trackerror")) {
                    baseActivity.onTrackError(intent.getStringExtra("trackname"));
                } else if (action.equals("com.norvino.change_music")) {
                    baseActivity.refreshPlayState();
                } else if (action.equals("com.norvino.updatelrc")) {
                    baseActivity.onLyricsUpdated();
                }
            }
        }
    }

    public void onStopPlayTime() {
    }

    /**
     * The null check makes repeated calls harmless. Clearing the token means onDestroy does
     * nothing more after a manual unbind.
     */
    public void unbindMediaService() {
        if (this.serviceToken != null) {
            MusicPlayerService.unbind(this.serviceToken);
            this.serviceToken = null;
        }
    }

    public void onBufferProgress(int progress) {
    }

    public void onLyricsUpdated() {
    }

    public void onQueueChanged() {
    }

    public void onPrepared() {
    }

    /**
     * While the service is playing, the callback gets onResume only if canGoBack returns false.
     * Otherwise it gets onReset. After that, every non-null listener gets onShow, whatever the
     * state callback did.
     */
    public void refreshPlayState() {
        if (this.playbackCallback != null) {
            if (MusicPlayerService.isPlaying()) {
                if (!this.playbackCallback.canGoBack()) {
                    this.playbackCallback.onResume();
                }
            } else {
                this.playbackCallback.onReset();
            }
        }
        Iterator<ActivityCallbacks> it = this.listeners.iterator();
        while (it.hasNext()) {
            ActivityCallbacks listener = it.next();
            if (listener != null) {
                listener.onShow();
            }
        }
    }
}
