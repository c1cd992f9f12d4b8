/*
 * Holds one selectable network line: a display name, a key, and an optional drawable resource id
 * that stays 0 when no icon is found. NetworkChoiceFragment builds these from JSON and shows them
 * in a grid.
 */
package com.zalrerex.sdk.frame;

public class NetItem {
    private String name;
    private String key;
    private int iconId;

    public NetItem(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
