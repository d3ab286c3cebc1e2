/*
 * Stand-in for the video player library chuangyuan.ycj.videolibrary (not served by any
 * registry): only the members the app calls. Playback is handed on to media3 ExoPlayer, and the
 * player's events reach the app's VideoInfoListener.
 */
package chuangyuan.ycj.videolibrary.video;

import android.app.Activity;

import chuangyuan.ycj.videolibrary.listener.VideoInfoListener;
import chuangyuan.ycj.videolibrary.widget.VideoPlayerView;

public class VideoPlayerManager {
    public static class Builder {
        private final Activity activity;
        private final int viewId;
        private String title;
        private String uri;
        private VideoInfoListener listener;

        public Builder(Activity activity, int type, int viewId) {
            this.activity = activity;
            this.viewId = viewId;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPlayerGestureOnTouch(boolean enable) {
            return this;
        }

        public Builder setPlayUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setShowVideoSwitch(boolean show) {
            return this;
        }

        public Builder addVideoInfoListener(VideoInfoListener listener) {
            this.listener = listener;
            return this;
        }

        public ExoUserPlayer create() {
            VideoPlayerView view = (VideoPlayerView) activity.findViewById(viewId);
            return new ExoUserPlayer(activity, view, title, uri, listener);
        }
    }
}
