/*
 * Holds one user profile: a numeric id and several identity and contact strings, login and play
 * counters, score totals, position and id-prefix strings, a coin balance, a VIP flag with its date
 * string, and a paid score. It is a plain bean whose twenty-one fields travel through a Parcel.
 * writeToParcel writes them, and the private constructor reads them back through the setters in
 * the same sequence. Outside code gets an instance from a parcel only through CREATOR.
 */
package com.norvino.json;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户信息实体
 */
public class UserGson implements Parcelable {
	private int userid;
	private String mobile;
	private String qqid;// QQ账号
	private String qqname;
	private String openid;
	private String wxname;
	private String headimg;
	private String nickname;
	private String qianming;
	/**
	 * The counters and score totals are plain ints; this class neither increments, bounds nor
	 * validates them.
	 */
	private int logincount;
	private int logindaycount;
	private int playtimecount;
	private int playcount;
	private int addscore;
	private int allscore;
	private String userposition;
	private String idprefix;
	private int mycoin;
	/**
	 * This is an int, not a boolean; the class gives no meaning to its values, so callers decide
	 * which numbers count.
	 */
	private int isvip;
	/**
	 * Kept as text with no parsing, so its format is whatever the source supplied.
	 */
	private String vipdate;
	private int payscore;

	public int getAddscore() {
		return addscore;
	}

	public int getAllscore() {
		return allscore;
	}

	public String getHeadimg() {
		return headimg;
	}

	public String getIdprefix() {
		return idprefix;
	}

	public int getIsvip() {
		return isvip;
	}

	public int getLogincount() {
		return logincount;
	}

	public int getLogindaycount() {
		return logindaycount;
	}

	public String getMobile() {
		return mobile;
	}

	public int getMycoin() {
		return mycoin;
	}

	public String getNickname() {
		return nickname;
	}

	public String getOpenid() {
		return openid;
	}

	public int getPayscore() {
		return payscore;
	}

	public int getPlaycount() {
		return playcount;
	}

	public int getPlaytimecount() {
		return playtimecount;
	}

	public String getQianming() {
		return qianming;
	}

	public String getQqid() {
		return qqid;
	}

	public String getQqname() {
		return qqname;
	}

	public int getUserid() {
		return userid;
	}

	public String getUserposition() {
		return userposition;
	}

	public String getVipdate() {
		return vipdate;
	}

	public String getWxname() {
		return wxname;
	}

	public void setAddscore(int addscore) {
		this.addscore = addscore;
	}

	public void setAllscore(int allscore) {
		this.allscore = allscore;
	}

	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}

	public void setIdprefix(String idprefix) {
		this.idprefix = idprefix;
	}

	public void setIsvip(int isvip) {
		this.isvip = isvip;
	}

	public void setLogincount(int logincount) {
		this.logincount = logincount;
	}

	public void setLogindaycount(int logindaycount) {
		this.logindaycount = logindaycount;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setMycoin(int mycoin) {
		this.mycoin = mycoin;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public void setPayscore(int payscore) {
		this.payscore = payscore;
	}

	public void setPlaycount(int playcount) {
		this.playcount = playcount;
	}

	public void setPlaytimecount(int playtimecount) {
		this.playtimecount = playtimecount;
	}

	public void setQianming(String qianming) {
		this.qianming = qianming;
	}

	public void setQqid(String qqid) {
		this.qqid = qqid;
	}

	public void setQqname(String qqname) {
		this.qqname = qqname;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public void setUserposition(String userposition) {
		this.userposition = userposition;
	}

	public void setVipdate(String vipdate) {
		this.vipdate = vipdate;
	}

	public void setWxname(String wxname) {
		this.wxname = wxname;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The layout is 1 int, 8 strings, 6 ints, 2 strings, 2 ints, 1 string, 1 int, 21 values in
	 * all. The constructor must read the same types at the same positions. For example, reading a
	 * string where logincount sits would shift everything after it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 序列化
		dest.writeInt(userid);
		dest.writeString(mobile);
		dest.writeString(qqid);
		dest.writeString(qqname);
		dest.writeString(openid);
		dest.writeString(wxname);
		dest.writeString(headimg);
		dest.writeString(nickname);
		dest.writeString(qianming);
		// Six ints run consecutively from here; swapping any two in either method compiles and
		// runs but mixes up counters.
		dest.writeInt(logincount);
		dest.writeInt(logindaycount);
		dest.writeInt(playtimecount);
		dest.writeInt(playcount);
		dest.writeInt(addscore);
		dest.writeInt(allscore);
		dest.writeString(userposition);
		dest.writeString(idprefix);
		dest.writeInt(mycoin);
		dest.writeInt(isvip);
		dest.writeString(vipdate);
		dest.writeInt(payscore);
	}

	/**
	 * Parcel locates this by the name CREATOR, so it must stay public, static and final.
	 */
	public static final Parcelable.Creator<UserGson> CREATOR = new Parcelable.Creator<UserGson>() {
		@Override
		public UserGson createFromParcel(Parcel in) {
			return new UserGson(in);
		}

		@Override
		public UserGson[] newArray(int size) {
			return new UserGson[size];
		}
	};

	/**
	 * Each setter call consumes the next parcel value. Reordering two same-typed reads, e.g.
	 * mobile and qqid, silently swaps their data rather than failing.
	 */
	private UserGson(Parcel in) {
		// 反序列化
		this.setUserid(in.readInt());
		this.setMobile(in.readString());
		this.setQqid(in.readString());
		this.setQqname(in.readString());
		this.setOpenid(in.readString());
		this.setWxname(in.readString());
		this.setHeadimg(in.readString());
		this.setNickname(in.readString());
		this.setQianming(in.readString());
		// These reads mirror the six consecutive writeInt calls, logincount through allscore, in
		// the same order.
		this.setLogincount(in.readInt());
		this.setLogindaycount(in.readInt());
		this.setPlaytimecount(in.readInt());
		this.setPlaycount(in.readInt());
		this.setAddscore(in.readInt());
		this.setAllscore(in.readInt());
		this.setUserposition(in.readString());
		this.setIdprefix(in.readString());
		this.setMycoin(in.readInt());
		this.setIsvip(in.readInt());
		this.setVipdate(in.readString());
		this.setPayscore(in.readInt());
	}
}
