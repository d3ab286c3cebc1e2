/*
 * Treats the network as available when AppUtils.getNetworkType returns any value other than -1.
 */
package com.norvino.net;

import android.content.Context;

import com.norvino.util.AppUtils;

/**
 * 网络状态
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return AppUtils.getNetworkType(context) != -1;
    }
}
