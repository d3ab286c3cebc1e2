/*
 * Privacy settings handed to the ad SDK: every override except isCanUseWifiState denies access or
 * returns null, so the SDK gets no location, phone state, device identifiers, external write
 * access or audio recording from this controller.
 */
package com.norvino.util;

import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTLocation;

public class AdCustomController extends TTCustomController {
    @Override
    public boolean isCanUseLocation() {return false;}

    @Override
    public TTLocation getTTLocation() {return null;}

    @Override
    public boolean isCanUsePhoneState() {return false;}

    @Override
    public String getDevImei() {return null;}

    /**
     * The only capability this controller allows.
     */
    @Override
    public boolean isCanUseWifiState() {return true;}

    @Override
    public boolean isCanUseWriteExternal() {return false;}

    @Override
    public String getDevOaid() {return null;}

    @Override
    public boolean isCanUseAndroidId() {return false;}

    @Override
    public boolean isCanUsePermissionRecordAudio() {return false;}

    @Override
    public boolean alist() {return false;}
}
