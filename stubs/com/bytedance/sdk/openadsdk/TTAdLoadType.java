/*
 * Stand-in for the CSJ ad SDK: how an ad is loaded.
 */
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
