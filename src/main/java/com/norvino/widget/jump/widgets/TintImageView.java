/*
 * AppCompatImageView with only the two-argument constructor, so it can be inflated from layout
 * XML; it adds no behaviour.
 */
package com.norvino.widget.jump.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 列表中"正在播放"标记的图片
 */
public class TintImageView extends AppCompatImageView {

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
