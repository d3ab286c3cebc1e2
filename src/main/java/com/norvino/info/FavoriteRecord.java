/*
 * Mutable holder with public fields and no logic. Until set, numeric fields read as 0 and text
 * fields as null.
 */
package com.norvino.info;

/**
 * 收藏表的一行，字段与FavoriteProvider的列一一对应
 */
public class FavoriteRecord {
    public long id;
    public int type;
    public int userId;
    public int gsid;
    public String title;
    public int albumId;
    public String albumName;
    public int artistId;
    public String artistName;
    public String img;
    public String duration;
    public int playCount;
    public int storyCount;
    public String audio;
    public long scDate;
    public String cateName;
    public int coin;
}
