/*
 * Describes one track by id, tags, file path, size, cover, lyrics, counters and source, and passes
 * it between components as a Parcelable. writeToParcel and the private Parcel constructor must
 * list the same fields with the same types in the same order, since a Parcel is read back by
 * position. The downloaded flag is not written, so a copy made from a parcel always has it false.
 */
package com.norvino.info;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicInfo implements Parcelable {

    /**
     * -1 marks an id that has not been assigned; the no-arg constructor leaves it so.
     */
    public long id = -1;
    public String title;
    public String artist;
    public String album;
    public int duration;
    public int trackNumber;
    public String path;
    public long size;
    public String coverUrl;
    public String genre;
    public String lyric;
    /**
     * Stays -1 until something sets it.
     */
    public int quality = -1;
    public int playCount;
    public String albumId;
    public String artistId;
    public String fileHash;
    public int likeCount = 0;
    public String lyricPath;
    public boolean downloaded;
    public int sourceType;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order (id, quality, title, artist, duration, album, …) differs from field
        // declaration order; the reading constructor follows this list, not the fields.
        out.writeLong(id);
        out.writeInt(quality);
        out.writeString(title);
        out.writeString(artist);
        out.writeInt(duration);
        out.writeString(album);
        out.writeInt(trackNumber);
        out.writeString(path);
        out.writeString(lyric);
        out.writeLong(size);
        out.writeString(coverUrl);
        out.writeString(genre);
        out.writeInt(playCount);
        out.writeString(albumId);
        out.writeString(artistId);
        out.writeString(fileHash);
        out.writeInt(likeCount);
        out.writeString(lyricPath);
        out.writeInt(sourceType);
    }

    public static final Parcelable.Creator<MusicInfo> CREATOR = new Parcelable.Creator<MusicInfo>() {
        @Override
        public MusicInfo createFromParcel(Parcel p) {
            return new MusicInfo(p);
        }

        @Override
        public MusicInfo[] newArray(int size) {
            return new MusicInfo[size];
        }
    };

    public MusicInfo() {

    }

    private MusicInfo(Parcel in) {
        id = in.readLong();
        quality = in.readInt();
        title = in.readString();
        artist = in.readString();
        duration = in.readInt();
        album = in.readString();
        trackNumber = in.readInt();
        path = in.readString();
        lyric = in.readString();
        size = in.readLong();
        coverUrl = in.readString();
        genre = in.readString();
        playCount = in.readInt();
        albumId = in.readString();
        artistId = in.readString();
        fileHash = in.readString();
        likeCount = in.readInt();
        lyricPath = in.readString();
        // downloaded is absent from the parcel, so it is assigned here; a read at this point would
        // shift every later value by one.
        downloaded = false;
        // sourceType is the last value written, so it is read last.
        sourceType = in.readInt();
    }

}
