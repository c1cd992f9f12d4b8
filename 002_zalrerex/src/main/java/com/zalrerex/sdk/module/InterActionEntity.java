/*
 * Gson model of an interaction event, parsed from a JSON string by objectFromData, exposing its id
 * and status.
 */
package com.zalrerex.sdk.module;

import com.google.gson.Gson;

/**
 * 互动事件(初始化 initEvent 中 cmd 为 "interaction" 的 args)
 */
public class InterActionEntity {
    private String uniqid;
    private String type;
    /** 0 为已停止 */
    private int status;

    /**
     * A null or empty string gives null rather than an empty entity.
     */
    public static InterActionEntity objectFromData(String str) {
        return new Gson().fromJson(str, InterActionEntity.class);
    }

    public String getUniqid() {
        return uniqid;
    }

    public int getStatus() {
        return status;
    }
}
