/*
 * Declares five void, no-argument callbacks that an implementing class must supply; no behavior is
 * defined here.
 */
package com.norvino.activity;

public interface ActivityCallbacks {

    void onShow();

    void onHide();

    void onRefresh();

    void onError();

    void onFinish();
}
