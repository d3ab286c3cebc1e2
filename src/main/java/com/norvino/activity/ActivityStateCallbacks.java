/*
 * Declares two void callbacks and one boolean query, canGoBack, that an implementing class must
 * provide.
 */
package com.norvino.activity;

public interface ActivityStateCallbacks {

    void onReset();

    void onResume();

    boolean canGoBack();
}
