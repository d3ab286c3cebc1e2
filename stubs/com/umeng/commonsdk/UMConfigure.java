/*
 * Stand-in for the Umeng analytics SDK, which no registry serves: set-up only; it records
 * nothing and sends nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    /**
     * This does nothing here. The real call starts Umeng.
     */
    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
