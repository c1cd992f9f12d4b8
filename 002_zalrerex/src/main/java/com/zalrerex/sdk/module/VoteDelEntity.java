/*
 * Parses the id of a deleted vote from a JSON string with Gson; getVid returns null when the key
 * is absent.
 */
package com.zalrerex.sdk.module;

import com.google.gson.Gson;

/**
 * 删除投票("vote:del" 事件的 args)
 */
public class VoteDelEntity {
    private String vid;

    public static VoteDelEntity objectFromData(String str) {
        return new Gson().fromJson(str, VoteDelEntity.class);
    }

    public String getVid() {
        return vid;
    }
}
