/*
 * Action bar provider that builds an ImageView. Its icon shows whether music is playing, and
 * tapping it opens AudioPlayActivity when the play queue is not empty. The playing flag is read
 * from MusicPlayerService when the view is created, and after that it changes through onReset and
 * onResume. updateIcon does nothing until the view exists.
 */
package com.norvino.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ActionProvider;

import com.norvino.R;
import com.norvino.activity.ActivityStateCallbacks;
import com.norvino.activity.AudioPlayActivity;
import com.norvino.service.MusicPlayerService;

/**
 * 标题栏"正在播放"按钮：图标随播放状态切换，点击打开播放界面
 */
public class MainPlayJumpActionProvider extends ActionProvider implements ActivityStateCallbacks {

    private Context context;
    private ImageView iconView;
    private int colorRes;
    private boolean playing;

    public MainPlayJumpActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Also switches the context to this activity, so later clicks and the tint color lookup use
     * it.
     */
    public void setIconColor(Activity activity, int colorRes) {
        this.context = activity;
        this.colorRes = colorRes;
        updateIcon();
    }

    @Override
    public View onCreateActionView() {
        iconView = new ImageView(context);
        // 12 dp converted to pixels, for example 36 px at density 3.0.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        iconView.setPadding(padding, padding, padding, padding);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty queue the tap does nothing, so the player screen never opens with
                // nothing to play.
                if (MusicPlayerService.getQueueSize() > 0) {
                    context.startActivity(new Intent(context, AudioPlayActivity.class));
                    // overridePendingTransition needs an Activity. With any other context, the
                    // default animation is used.
                    if (context instanceof Activity) {
                        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    }
                }
            }
        });
        playing = MusicPlayerService.isPlaying();
        updateIcon();
        return iconView;
    }

    private void updateIcon() {
        if (iconView == null) {
            return;
        }
        iconView.setImageResource(playing ? R.drawable.navibar_playing : R.drawable.navibar_bofang_icon_1);
        // 0 means no tint was set, so the drawable keeps its own colors.
        if (colorRes != 0) {
            iconView.setColorFilter(ContextCompat.getColor(context, colorRes));
        }
    }

    @Override
    public void onReset() {
        // onReset shows the idle icon and onResume the playing icon. Neither asks
        // MusicPlayerService.
        playing = false;
        updateIcon();
    }

    @Override
    public void onResume() {
        playing = true;
        updateIcon();
    }

    @Override
    public boolean canGoBack() {
        return playing;
    }
}
