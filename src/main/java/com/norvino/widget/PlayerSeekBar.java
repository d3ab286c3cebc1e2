/*
 * SeekBar whose only addition is setLoading, which disables dragging while loading is true and
 * enables it again otherwise.
 */
package com.norvino.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * 播放进度条，缓冲时不可拖动
 */
public class PlayerSeekBar extends AppCompatSeekBar {

    public PlayerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoading(boolean loading) {
        setEnabled(!loading);
    }
}
