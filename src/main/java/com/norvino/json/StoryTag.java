/*
 * Gson-mapped tag. id and name can also be set in code, pic is public, and descdetail can only be
 * filled by parsing. Missing JSON fields leave id at 0 and the strings null.
 */
package com.norvino.json;

/**
 * 分类、城市或剧种标签 {"id":1,"name":"...","pic":"...","descdetail":"..."}
 */
public class StoryTag {
    private int id;
    private String name;
    public String pic;
    private String descdetail;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public String getDescdetail() {
        return descdetail;
    }
}
