/*
 * Stand-in for the CSJ (Pangle) ad SDK, which no registry serves: the privacy answers the app
 * hands the SDK. Only the members the app calls.
 */
package com.bytedance.sdk.openadsdk;

public abstract class TTCustomController {
    public boolean isCanUseLocation() {return true;}

    public TTLocation getTTLocation() {return null;}

    public boolean isCanUsePhoneState() {return true;}

    public String getDevImei() {return null;}

    public boolean isCanUseWifiState() {return true;}

    public boolean isCanUseWriteExternal() {return true;}

    public String getDevOaid() {return null;}

    public boolean isCanUseAndroidId() {return true;}

    public boolean isCanUsePermissionRecordAudio() {return true;}

    public boolean alist() {return true;}
}
