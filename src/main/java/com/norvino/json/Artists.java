/*
 * Carries one artist entry with its category id, category name and description, and moves it
 * through a Parcel. Write and read order match field by field.
 */
package com.norvino.json;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 歌手分类列表
 */
public class Artists implements Parcelable {
	public int id;
	public String name;
	public String pic;
	public int cateid;
	public String catename;
	public String descdetail;
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		//序列化
		dest.writeInt(id);
		// The order is int, two strings, int, two strings; the constructor reads the same types in
		// the same positions.
		dest.writeString(name);
		dest.writeString(pic);
		dest.writeInt(cateid);
		dest.writeString(catename);
		dest.writeString(descdetail);
		
	}
	
	public static final Creator<Artists> CREATOR = new Creator<Artists>() {  
        public Artists createFromParcel(Parcel in) {  
            return new Artists(in);  
        }  
  
        public Artists[] newArray(int size) {  
            return new Artists[size];  
        }  
    };
    
    /**
     * This is the only constructor and it is private, so outside this class instances come from
     * CREATOR.
     */
    private Artists(Parcel in) {
		//反序列化
    	this.id=in.readInt();
    	this.name=in.readString();
    	this.pic=in.readString();
    	this.cateid=in.readInt();
    	this.catename=in.readString();
    	this.descdetail=in.readString();
	}


}
