/*
 * Plain data holder for one queued track: MediaService.getTrackAt builds it and LocalMusicProvider
 * saves a list of them. Every field is public and filled by the constructor.
 */
package com.norvino.service;

/**
 * 播放列表中的一首，字段顺序与playbacklist表的列一致
 */
public class MusicTrack {
    public long id;
    /**
     * The track's queue index at the time the object was built.
     */
    public int sourcePosition;
    public String path;
    public int quality;
    public String albumId;
    public String artist;
    public String coverUrl;
    public String album;
    public int trackNumber;
    public String title;
    public String lyricPath;
    public int sourceType;

    public MusicTrack(long id, int sourcePosition, String path, int quality, String albumId, String artist, String coverUrl,
                      String album, int trackNumber, String title, String lyricPath, int sourceType) {
        this.id = id;
        this.sourcePosition = sourcePosition;
        this.path = path;
        this.quality = quality;
        this.albumId = albumId;
        this.artist = artist;
        this.coverUrl = coverUrl;
        this.album = album;
        this.trackNumber = trackNumber;
        this.title = title;
        this.lyricPath = lyricPath;
        this.sourceType = sourceType;
    }
}
