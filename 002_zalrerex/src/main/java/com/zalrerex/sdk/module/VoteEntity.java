/*
 * Parses a new vote's id, title and raw option strings with Gson, mapping the JSON key op onto
 * rawOpList.
 */
package com.zalrerex.sdk.module;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 新投票("vote:new" 事件的 args)
 */
public class VoteEntity {
    private String vid;
    private String title;
    /** 选项原文 */
    @SerializedName("op")
    private List<String> rawOpList;
    /** 由 rawOpList 生成的选项 */
    private transient List<VoteOption> opList;

    public static VoteEntity objectFromData(String str) {
        return new Gson().fromJson(str, VoteEntity.class);
    }

    public String getVoteId() {
        return vid;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getRawOpList() {
        return rawOpList;
    }

    public void setOpList(List<VoteOption> opList) {
        this.opList = opList;
    }
}
