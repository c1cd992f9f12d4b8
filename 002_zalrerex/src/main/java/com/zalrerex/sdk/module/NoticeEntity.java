/*
 * Parses an announcement's content and time from a JSON string with Gson; each getter returns null
 * when its key is absent.
 */
package com.zalrerex.sdk.module;

import com.google.gson.Gson;

/**
 * 公告(初始化 announce.notice，或 "announce:notice" 事件的 args)
 */
public class NoticeEntity {
    private String content;
    private String time;

    public static NoticeEntity objectFromData(String str) {
        return new Gson().fromJson(str, NoticeEntity.class);
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }
}
