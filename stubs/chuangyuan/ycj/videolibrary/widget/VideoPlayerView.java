/*
 * Stand-in for the video player library chuangyuan.ycj.videolibrary (not served by any
 * registry): only the members the app calls. Playback is handed on to media3 ExoPlayer, and the
 * player's events reach the app's VideoInfoListener.
 */
package chuangyuan.ycj.videolibrary.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The video surface, the title over it, and the cast ("LeLink") overlay shown while the video
 * plays on another screen.
 */
public class VideoPlayerView extends FrameLayout {
    private final TextureView textureView;
    private final TextView titleView;
    private final TextView leLinkView;

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        leLinkView = new TextView(context);
        leLinkView.setText("投屏中");
        leLinkView.setTextColor(Color.WHITE);
        leLinkView.setGravity(Gravity.CENTER);
        leLinkView.setBackgroundColor(0xFF37474F);
        leLinkView.setVisibility(GONE);
        addView(leLinkView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setLeLinkState(int visibility) {
        leLinkView.setVisibility(visibility);
    }

    public boolean getLeLinkVisibilty() {
        return leLinkView.getVisibility() == View.VISIBLE;
    }
}
