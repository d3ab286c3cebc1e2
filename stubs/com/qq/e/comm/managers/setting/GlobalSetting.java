/*
 * Stand-in for the GDT ad SDK: global switches (the stand-in collects nothing).
 */
package com.qq.e.comm.managers.setting;

public class GlobalSetting {
    /**
     * This does nothing here. The real switch controls that collection.
     */
    public static void setEnableCollectAppInstallStatus(boolean enable) {
    }
}
