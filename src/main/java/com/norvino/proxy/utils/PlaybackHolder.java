/*
 * Holds one shared, volatile reference to the proxy thread that MediaService most recently
 * started.
 */
package com.norvino.proxy.utils;

/**
 * 当前允许向播放器传输数据的代理线程，新的连接会替换它
 */
public class PlaybackHolder {
    public static volatile Thread activeThread;
}
