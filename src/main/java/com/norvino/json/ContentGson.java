/*
 * Gson target for a text body. content stays null when the field is absent.
 */
package com.norvino.json;

/**
 * 文本内容 {"content":"..."}
 */
public class ContentGson {
    private String content;

    public String getContent() {
        return content;
    }
}
