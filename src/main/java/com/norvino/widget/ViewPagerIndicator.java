/*
 * Draws a bar under one of two equal tabs and moves it with page scrolling. scroll turns the page
 * position plus the swipe fraction into a fraction of the view width. onDraw paints a bar half a
 * tab wide, centred in that tab's slot.
 */
package com.norvino.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norvino.R;

/**
 * 两个标签下方随页面滑动的指示条
 */
public class ViewPagerIndicator extends View {

    private static final int TAB_COUNT = 2;
    private final Paint paint = new Paint();
    private float offset;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.indicator_text_color));
    }

    public void scroll(int position, float positionOffset) {
        // Halfway from page 0 to page 1 (0, 0.5f) gives 0.25, which shifts the bar a quarter of
        // the view width.
        offset = (position + positionOffset) / TAB_COUNT;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float tabWidth = (float) getWidth() / TAB_COUNT;
        float left = offset * getWidth() + tabWidth / 4;
        canvas.drawRect(left, 0, left + tabWidth / 2, getHeight(), paint);
    }
}
