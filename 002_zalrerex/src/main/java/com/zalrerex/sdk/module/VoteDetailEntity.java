/*
 * Gson-parses a vote detail response into code, msg and a nested data object mapped by the same
 * fields VotePubEntity uses.
 */
package com.zalrerex.sdk.module;

import com.google.gson.Gson;

/**
 * 投票详情：/live/vote/detail 的整个应答 {code, msg, data}，data 为投票及其结果
 */
public class VoteDetailEntity {
    private int code;
    private String msg;
    private VotePubEntity data;

    public static VoteDetailEntity objectFromData(String str) {
        return new Gson().fromJson(str, VoteDetailEntity.class);
    }
}
