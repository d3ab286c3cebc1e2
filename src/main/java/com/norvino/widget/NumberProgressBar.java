/*
 * Progress bar whose percentage label rides at the end of the filled part. setProgress clamps and
 * redraws. onDraw splits the width left after the label into a filled segment, the label itself
 * and an unfilled segment.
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
 * 带百分比数字的进度条，进度0-100
 */
public class NumberProgressBar extends View {

    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        reachedPaint.setColor(ContextCompat.getColor(context, R.color.blue_dark));
        unreachedPaint.setColor(0xFFCCCCCC);
        textPaint.setColor(ContextCompat.getColor(context, R.color.blue_dark));
        textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProgress(int progress) {
        // Clamps to 0..100, so 130 becomes 100 and -5 becomes 0, and onDraw never draws past the
        // track.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        // The label's width is taken out of the track, so at 100% the filled part plus the label
        // end exactly at the right padding.
        float barWidth = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth;
        float centerY = getHeight() / 2f;
        float reachedEnd = getPaddingLeft() + barWidth * progress / 100f;
        // Half the line thickness is one dp, so the line is 2 dp tall and centred vertically.
        float lineHalf = getResources().getDisplayMetrics().density;
        canvas.drawRect(getPaddingLeft(), centerY - lineHalf, reachedEnd, centerY + lineHalf, reachedPaint);
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs on
        // centerY.
        canvas.drawText(text, reachedEnd, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        canvas.drawRect(reachedEnd + textWidth, centerY - lineHalf, getWidth() - getPaddingRight(), centerY + lineHalf, unreachedPaint);
    }
}
