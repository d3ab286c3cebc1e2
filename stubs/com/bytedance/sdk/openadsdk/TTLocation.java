/*
 * Stand-in for the CSJ ad SDK: a location the app may hand the SDK (it hands none).
 */
package com.bytedance.sdk.openadsdk;

public class TTLocation {
}
