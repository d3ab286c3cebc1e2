/*
 * Stand-in for the GDT ad SDK: events of a splash ad.
 */
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onNoAD(AdError error);

    void onADPresent();

    void onADLoaded(long expireTimestamp);

    void onADClicked();

    void onADExposure();

    void onADTick(long millisUntilFinished);

    void onADDismissed();
}
