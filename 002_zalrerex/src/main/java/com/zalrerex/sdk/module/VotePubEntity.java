/*
 * Gson-parses a vote's id, title and per-option stats list; the transient fields for the user's
 * choice and the brief vote list are filled afterwards through setters, since Gson skips them.
 */
package com.zalrerex.sdk.module;

import com.google.gson.Gson;

import java.util.List;

/**
 * 投票结果("vote:pub" 事件的 args)
 */
public class VotePubEntity {
    private String vid;
    private String title;
    private List<OptionBean> statsList;
    /** 当前用户投过的选项，不来自 JSON */
    private transient String userOption;
    private transient List<BriefVoteEntity> briefVoteEntityList;

    /**
     * One option's text, vote count and percentage, with percent kept as the string from the JSON.
     */
    public static class OptionBean {
        public String op;
        public int opNum;
        public String percent;
    }

    public static VotePubEntity objectFromData(String str) {
        return new Gson().fromJson(str, VotePubEntity.class);
    }

    public String getVid() {
        return vid;
    }

    public String getTitle() {
        return title;
    }

    public List<OptionBean> getStatsList() {
        return statsList;
    }

    public void setUserOption(String userOption) {
        this.userOption = userOption;
    }

    public void setBriefVoteEntityList(List<BriefVoteEntity> briefVoteEntityList) {
        this.briefVoteEntityList = briefVoteEntityList;
    }
}
