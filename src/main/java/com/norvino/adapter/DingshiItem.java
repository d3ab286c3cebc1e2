/*
 * Data holder for one popup menu row: a title, an integer value whose meaning is set by the menu
 * that owns the row, and a right-hand text.
 */
package com.norvino.adapter;

/**
 * 弹出菜单的一行：标题、数值（定时分钟数或图标资源）和右侧说明
 */
public class DingshiItem {
    private String title;
    private int value;
    private String gotoText;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getGotoText() {
        return gotoText;
    }

    public void setGotoText(String gotoText) {
        this.gotoText = gotoText;
    }
}
