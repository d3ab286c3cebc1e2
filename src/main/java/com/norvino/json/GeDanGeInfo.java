/*
 * Carries one song entry with bean accessors: cover, duration text, title, ids, path, play count,
 * lyric, a time string, album, category and coin count. writeToParcel emits thirteen values. The
 * private constructor reads them back through the setters in the same order. Outside code can only
 * get an instance from a parcel through CREATOR.
 */
package com.norvino.json;

import android.os.Parcel;
import android.os.Parcelable;

public class GeDanGeInfo implements Parcelable {
	private String pic;
	/**
	 * Duration is kept as text; nothing here parses or checks its format.
	 */
	private String duration;//时长
	private String title;
	private String song_id;
	private String path;
	private int playcount;//播放次数
	private String lrc;
	private String oprtime;
	private String album_id;//专辑id
	private String album_title;//专辑名称
	private int cateid;//分类id
	private String catename;
	private int coin;
	
	public String getAlbum_id() {
		return album_id;
	}
	public String getAlbum_title() {
		return album_title;
	}
	public int getCateid() {
		return cateid;
	}
	public String getCatename() {
		return catename;
	}
	public int getCoin() {
		return coin;
	}
	public String getDuration() {
		return duration;
	}
	public String getLrc() {
		return lrc;
	}
	public String getOprtime() {
		return oprtime;
	}
	public String getPath() {
		return path;
	}
	public String getPic() {
		return pic;
	}
	public int getPlaycount() {
		return playcount;
	}
	public String getSong_id() {
		return song_id;
	}
	public String getTitle() {
		return title;
	}
	public void setAlbum_id(String album_id) {
		this.album_id = album_id;
	}
	public void setAlbum_title(String album_title) {
		this.album_title = album_title;
	}
	public void setCateid(int cateid) {
		this.cateid = cateid;
	}
	public void setCatename(String catename) {
		this.catename = catename;
	}
	public void setCoin(int coin) {
		this.coin = coin;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public void setLrc(String lrc) {
		this.lrc = lrc;
	}
	public void setOprtime(String oprtime) {
		this.oprtime = oprtime;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public void setPlaycount(int playcount) {
		this.playcount = playcount;
	}
	public void setSong_id(String song_id) {
		this.song_id = song_id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pic);
		dest.writeString(duration);
		dest.writeString(title);
		dest.writeString(song_id);
		dest.writeString(path);
		// The three ints (playcount, cateid, coin) sit among strings at fixed positions, and
		// readInt must be called at exactly those positions. Otherwise every following field is
		// misread.
		dest.writeInt(playcount);
		dest.writeString(lrc);
		dest.writeString(oprtime);
		dest.writeString(album_id);
		dest.writeString(album_title);
		dest.writeInt(cateid);
		dest.writeString(catename);
		dest.writeInt(coin);
	}
	/**
	 * Each value passes through its setter, so unparcelling follows the same path as a normal set.
	 * Swapping two string reads would not fail but would swap their data silently.
	 */
	private GeDanGeInfo(Parcel in){
		//反序列化
		this.setPic(in.readString());
		this.setDuration(in.readString());
		this.setTitle(in.readString());
		this.setSong_id(in.readString());
		this.setPath(in.readString());
		this.setPlaycount(in.readInt());
		this.setLrc(in.readString());
		this.setOprtime(in.readString());
		this.setAlbum_id(in.readString());
		this.setAlbum_title(in.readString());
		this.setCateid(in.readInt());
		this.setCatename(in.readString());
		this.setCoin(in.readInt());
	}
	/**
	 * Parcel finds this field by the name CREATOR, so it must stay public, static and final.
	 */
	public static final Creator<GeDanGeInfo> CREATOR =new Creator<GeDanGeInfo>() {
		
		@Override
		public GeDanGeInfo[] newArray(int size) {
			return new GeDanGeInfo[size];
		}
		
		@Override
		public GeDanGeInfo createFromParcel(Parcel source) {
			return new GeDanGeInfo(source);
		}
	};

}
