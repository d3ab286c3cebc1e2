/*
 * Holds the data for one displayed entry: title and subtitle, an id and name, a cover string, a
 * count, a type, a list position, an extra string, a link and a TransitionDrawable background.
 * Every setter stores its argument as given, null included, and int fields stay 0 until set.
 */
package com.norvino.info;

import android.graphics.drawable.TransitionDrawable;

public class DisplayItem {
	private String title;// 标题
	private String subtitle;// 副标题
	private int id;
	private String name;
	private String pic;// 封面
	private int count;
	private int type;
	private int position;
	private String extra;
	private String url;
	private TransitionDrawable background;//渐变动画
	

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getId() {
		return id;
	}

	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	public String getPic() {
		return pic;
	}

	public int getType() {
		return type;
	}

	public int getPosition() {
		return position;
	}

	public String getExtra() {
		return extra;
	}

	public String getUrl() {
		return url;
	}

	public TransitionDrawable getBackground() {
		return background;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setBackground(TransitionDrawable background) {
		this.background = background;
	}
}
