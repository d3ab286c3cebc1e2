package com.norvino.cling.entity;

/**
 * 设备增减事件
 */
public interface ClingDeviceEvent {
}
