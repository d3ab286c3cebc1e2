/*
 * Starts the ad SDK at most once per process. initialize builds a config from the app id string
 * resource, with multi-process support off and AdCustomController as the privacy controller. It
 * then calls init followed by start, and records the first call in a static flag. getAdManager
 * simply forwards to the SDK.
 */
package com.norvino.util;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.norvino.R;

public class AdManager {
	private static boolean sInit;

	private static TTAdConfig buildAdConfig(Context context) {
		return new TTAdConfig.Builder()
				.appId(context.getResources().getString(R.string.csj_appid))
				.allowShowNotify(true)
				.directDownloadNetworkType(4, 3, 5, 6)
				.supportMultiProcess(false).customController(new AdCustomController())
				.build();
	}

	public static TTAdManager getAdManager() {
		return TTAdSdk.getAdManager();
	}

	private static void initSdkOnce(Context context) {
		if (!sInit) {
			TTAdSdk.init(context, buildAdConfig(context));
			// Both start callbacks are empty, so the outcome of start is not acted on here.
			TTAdSdk.start(new TTAdSdk.Callback() {
				@Override
				public void success() {
				}

				@Override
				public void fail(int code, String msg) {

				}
			});
			// The flag is set as soon as start has been requested, not when it succeeds, so later
			// initialize calls return without touching the SDK either way.
			sInit = true;
		}
	}

	public static void initialize(Context context) {
		initSdkOnce(context);
	}
}
