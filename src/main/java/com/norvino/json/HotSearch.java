/*
 * Holds one search suggestion, an int id, a keyword and an int showtime, and parcels them in that
 * order.
 */
package com.norvino.json;

import android.os.Parcel;
import android.os.Parcelable;

public class HotSearch implements Parcelable {
	private int id;
	private String keyword;
	private int showtime;

	public int getId() {
		return id;
	}

	public String getKeyword() {
		return keyword;
	}

	public int getShowtime() {
		return showtime;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setShowtime(int showtime) {
		this.showtime = showtime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// An int, a string, then an int; the constructor reads the same three types in this
		// sequence.
		dest.writeInt(id);
		dest.writeString(keyword);
		dest.writeInt(showtime);

	}

	// 反序列化所需Creator，系统要求命名为CREATOR且public,final
	public static final Creator<HotSearch> CREATOR = new Creator<HotSearch>() {
		// 返回一个填充了数据的实例
		@Override
		public HotSearch createFromParcel(Parcel in) {
			return new HotSearch(in);
		}

		@Override
		public HotSearch[] newArray(int size) {
			return new HotSearch[size];
		}
	};

	/**
	 * Private, so outside code builds instances only through CREATOR. Each read value is stored
	 * via its setter.
	 */
	private HotSearch(Parcel in) {
		this.setId(in.readInt());
		this.setKeyword(in.readString());
		this.setShowtime(in.readInt());
	}

}
