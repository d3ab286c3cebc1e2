/*
 * Base click listener that forwards to onSafeClick only when at least 500 ms of elapsed-realtime
 * have passed since the last accepted click.
 */
package com.norvino.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止快速重复点击：两次点击间隔小于MIN_CLICK_DELAY时忽略后一次
 */
public abstract class SafeClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_DELAY = 500;
    /**
     * Starting at minus the delay lets the first click through, even if elapsedRealtime is still
     * below 500.
     */
    private long lastClickTime = -MIN_CLICK_DELAY;

    public abstract void onSafeClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_DELAY) {
            lastClickTime = now;
            onSafeClick(v);
        }
    }
}
