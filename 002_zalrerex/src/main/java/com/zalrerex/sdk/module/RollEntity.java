/*
 * Parses a scrolling announcement's text, link and duration from a JSON string with Gson; duration
 * reads 0 and the strings null when their keys are missing.
 */
package com.zalrerex.sdk.module;

import com.google.gson.Gson;

/**
 * 滚动公告(初始化 announce.roll，或 "announce:roll" 事件的 args)
 */
public class RollEntity {
    private String content;
    private String link;
    private int duration;

    public static RollEntity objectFromData(String str) {
        return new Gson().fromJson(str, RollEntity.class);
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }

    public int getDuration() {
        return duration;
    }
}
