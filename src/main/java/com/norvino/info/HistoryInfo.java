/*
 * Mutable holder with public fields and no logic. Until set, numbers such as playDate read as 0
 * and text reads as null.
 */
package com.norvino.info;

/**
 * 播放记录表的一行，字段与HistoryProvider的列一一对应
 */
public class HistoryInfo {
    public long id;
    public int userId;
    public int gsid;
    public String title;
    public int albumId;
    public String albumName;
    public String img;
    public String duration;
    public int playCount;
    public String audio;
    public long playDate;
    public String cateName;
    public int coin;
}
