/*
 * Gson model of a broadcast with its id, its text and an auto flag, built from a JSON string by
 * objectFromData.
 */
package com.zalrerex.sdk.module;

import com.google.gson.Gson;

/**
 * 广播("broadcast" 事件的 args，或初始化 initEvent 中非 interaction 的 args)
 */
public class BroadcastEntity {
    private String uniqid;
    private String message;
    /** 1 为进入房间时自动推送 */
    private int auto;

    /**
     * Gson returns null for a null or empty string and throws JsonSyntaxException for malformed
     * JSON.
     */
    public static BroadcastEntity objectFromData(String str) {
        return new Gson().fromJson(str, BroadcastEntity.class);
    }

    public int getAuto() {
        return auto;
    }

    public String getUniqid() {
        return uniqid;
    }

    public String getMessage() {
        return message;
    }
}
