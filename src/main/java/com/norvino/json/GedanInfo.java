/*
 * Holds one playlist summary as six strings: an id, a collect count, a title, a cover link, a
 * category name and a description. It moves through a Parcel.
 */
package com.norvino.json;

import android.os.Parcel;
import android.os.Parcelable;

public class GedanInfo implements Parcelable {
	private String listid;
	/**
	 * The count is a String, so sorting or arithmetic on it needs parsing first.
	 */
	private String collectnum;
	private String title;
	private String pic_300;
	private String catename;
	private String desc;
	
	
	
	public String getCatename() {
		return catename;
	}
	public String getCollectnum() {
		return collectnum;
	}
	public String getDesc() {
		return desc;
	}
	public String getListid() {
		return listid;
	}
	public String getPic_300() {
		return pic_300;
	}
	public String getTitle() {
		return title;
	}
	public void setCatename(String catename) {
		this.catename = catename;
	}
	public void setCollectnum(String collectnum) {
		this.collectnum = collectnum;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setListid(String listid) {
		this.listid = listid;
	}
	public void setPic_300(String pic_300) {
		this.pic_300 = pic_300;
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
		dest.writeString(listid);
		dest.writeString(collectnum);
		dest.writeString(title);
		dest.writeString(pic_300);
		// desc is written before catename, the reverse of their declaration order. The constructor
		// follows this write order.
		dest.writeString(desc);
		dest.writeString(catename);
	}
	/**
	 * Reads the same six fields writeToParcel writes, in the same order.
	 */
	private GedanInfo(Parcel in){
		//要按照顺序读取
		setListid(in.readString());
		setCollectnum(in.readString());
		setTitle(in.readString());
		setPic_300(in.readString());
		setDesc(in.readString());
		setCatename(in.readString());
	}
    /**
     * Parcel looks this up by the name CREATOR, so it must stay public, static and final.
     */
    public static final Creator<GedanInfo> CREATOR = new Parcelable.Creator<GedanInfo>() {
		
		@Override
		public GedanInfo[] newArray(int size) {
			return new GedanInfo[size];
		}
		
		@Override
		public GedanInfo createFromParcel(Parcel source) {
			return new GedanInfo(source);
		}
	};

}
