/*
 * Detects the soft keyboard by watching layout passes of a root view. Each global layout compares
 * the whole window height with the visible display frame, and a gap above the threshold from
 * AppUtils.dipToPxFloat(200) counts as the keyboard being shown. Only changes of state reach the
 * registered listeners, and the gap in pixels is passed on as the keyboard height. The constructor
 * registers with the view tree observer, so creating the object starts listening.
 */
package com.norvino.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;

import java.util.LinkedList;
import java.util.List;

/**
 * 增加软键盘弹出与收起的监听
 * 
 */
public class KeyboardVisibilityListener implements OnGlobalLayoutListener {

    // 软键盘显示或隐藏监听接口
    public interface KeyboardListener {
        void onKeyboardHidden();
        void onKeyboardShown(int height);
    }

    // 根视图
    private final View rootView;

    // 软键盘显示或隐藏监听接口列表
    private final List<KeyboardListener> listeners = new LinkedList<KeyboardListener>();

    // 软键盘是否显示状态
    private boolean     keyboardVisible = false;

    // 软键盘高度
    private int         keyboardHeight;

    public KeyboardVisibilityListener(View content) {
        this(content, false);
    }

    public KeyboardVisibilityListener(View content, boolean isVisible) {
        this.rootView = content;
        // The starting state, so a keyboard that is already open when this is attached is not
        // reported again as shown.
        this.keyboardVisible = isVisible;
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    // 隐藏监听接口
    private void notifyKeyboardHidden() {
        // Null entries are skipped, since addListener accepts null.
        for (KeyboardListener listener : listeners) {
            if (null != listener) {
                listener.onKeyboardHidden();
            }
        }
    }

    // 显示监听接口
    private void notifyKeyboardShown(int height) {
        // The height is stored before the listeners run, so getKeyboardHeight inside a callback
        // already returns it; it keeps the last shown height after the keyboard hides.
        keyboardHeight = height;
        for (KeyboardListener listener : listeners) {
            if (null != listener) {
                listener.onKeyboardShown(height);
            }
        }
    }

    // 添加软键盘弹出与收起的监听接口
    public void addListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    // 软键盘高度
    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    // 是否可见
    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    // 移除监听接口
    public void removeListener(KeyboardListener listener) {
        listeners.remove(listener);
    }

    /**
     * Changes the tracked state without notifying anyone; the next layout pass compares against
     * this value.
     */
    public void setKeyboardVisible(boolean visible) {
        keyboardVisible = visible;
    }

    // 实现回调的函数,监听弹出层的改变 软键盘弹起与收起都会调用此函数
    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        // With the keyboard up, the visible frame shrinks; for example, a 2340 px window with a
        // 1500 px visible frame gives a gap of 840.
        int heightDiff = rootView.getRootView().getHeight()
                - (rect.bottom - rect.top);
        // Checking the flag makes each change fire once; a gap exactly equal to the threshold
        // changes nothing.
        if (!keyboardVisible && heightDiff > AppUtils.dipToPxFloat(200)) {
            keyboardVisible = true;
            notifyKeyboardShown(heightDiff);
        } else if (keyboardVisible && heightDiff < AppUtils.dipToPxFloat(200)) {
            keyboardVisible = false;
            notifyKeyboardHidden();
        }
    }
}
