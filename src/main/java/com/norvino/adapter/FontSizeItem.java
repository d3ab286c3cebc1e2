/*
 * One font size choice: a display title paired with a float size value.
 */
package com.norvino.adapter;

/**
 * 字体大小的一个选项
 */
public class FontSizeItem {
    private String title;
    private float value;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
