/*
 * Keeps one process-wide Handler that weakly references the application context, creating it
 * lazily on the first getInstance call.
 */
package com.norvino.handler;

import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;

public class ContextHandler extends Handler {

    private static ContextHandler instance;
    WeakReference<Context> contextRef;

    ContextHandler(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public static ContextHandler getInstance(Context context) {
        if (instance == null) {
            // Later calls ignore their argument, so only the first caller's application context is
            // ever kept.
            instance = new ContextHandler(context.getApplicationContext());
        }
        return instance;
    }
}
