/*
 * Holds one venue record as public fields: two int ids, then province, name, address, tel, zuowei
 * and pic strings. They are parcelled in declaration order.
 */
package com.norvino.json;

import android.os.Parcel;
import android.os.Parcelable;

public class Theatre implements Parcelable {
	public int id;
	public int pid;
	public String province;
	public String name;
	public String address;
	public String tel;
	public String zuowei;
	public String pic;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order equals field declaration order here; keep the constructor in step when a
		// field is added.
		dest.writeInt(id);
		dest.writeInt(pid);
		dest.writeString(province);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(tel);
		dest.writeString(zuowei);
		dest.writeString(pic);
	}

	/**
	 * This private constructor is the only one, so outside code obtains instances solely through
	 * CREATOR.
	 */
	private Theatre(Parcel in) {
		this.id = in.readInt();
		this.pid = in.readInt();
		this.province = in.readString();
		this.name = in.readString();
		this.address = in.readString();
		this.tel = in.readString();
		this.zuowei = in.readString();
		this.pic = in.readString();
	}

	// 反序列化所需Creator，系统要求命名为CREATOR且public,final
	public static final Creator<Theatre> CREATOR = new Creator<Theatre>() {
		// 返回一个填充了数据的实例
		@Override
		public Theatre createFromParcel(Parcel in) {
			return new Theatre(in);
		}

		@Override
		public Theatre[] newArray(int size) {
			return new Theatre[size];
		}
	};
}
