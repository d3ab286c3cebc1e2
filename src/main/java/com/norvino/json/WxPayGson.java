/*
 * Holds the eight string values of a payment request: app and partner ids, a prepay id, a package
 * value, a nonce, a timestamp, a sign and a result string. It moves them through a Parcel in
 * declaration order.
 */
package com.norvino.json;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 微信支付
 */
public class WxPayGson implements Parcelable {
	private String appId;

	private String partnerId;

	private String prepayId;

	private String packageValue;

	private String nonceStr;

	/**
	 * Even the timestamp is a String, carried as received with no numeric conversion.
	 */
	private String timeStamp;

	/**
	 * Stored as given; nothing in this class computes or checks it.
	 */
	private String sign;

	private String result;

	public String getAppId() {
		return appId;
	}

	public String getNonceStr() {
		return nonceStr;
	}

	public String getPackageValue() {
		return packageValue;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public String getPrepayId() {
		return prepayId;
	}

	public String getResult() {
		return result;
	}

	public String getSign() {
		return sign;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setNonceStr(String nonceStr) {
		this.nonceStr = nonceStr;
	}

	public void setPackageValue(String packageValue) {
		this.packageValue = packageValue;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public void setPrepayId(String prepayId) {
		this.prepayId = prepayId;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// All eight values are strings, so a read-order slip would not throw; it would put values
		// in the wrong fields. The constructor therefore mirrors this order exactly.
		dest.writeString(appId);
		dest.writeString(partnerId);
		dest.writeString(prepayId);
		dest.writeString(packageValue);
		dest.writeString(nonceStr);
		dest.writeString(timeStamp);
		dest.writeString(sign);
		dest.writeString(result);
	}

	/**
	 * Parcel finds this by the name CREATOR, so it must stay public, static and final.
	 */
	public static final Parcelable.Creator<WxPayGson> CREATOR = new Parcelable.Creator<WxPayGson>() {
		@Override
		public WxPayGson createFromParcel(Parcel in) {
			return new WxPayGson(in);
		}

		@Override
		public WxPayGson[] newArray(int size) {
			return new WxPayGson[size];
		}
	};

	/**
	 * Private, so outside code obtains instances from a parcel only through CREATOR. Each value
	 * goes through its setter.
	 */
	private WxPayGson(Parcel in) {
		this.setAppId(in.readString());
		this.setPartnerId(in.readString());
		this.setPrepayId(in.readString());
		this.setPackageValue(in.readString());
		this.setNonceStr(in.readString());
		this.setTimeStamp(in.readString());
		this.setSign(in.readString());
		this.setResult(in.readString());
	}

}
