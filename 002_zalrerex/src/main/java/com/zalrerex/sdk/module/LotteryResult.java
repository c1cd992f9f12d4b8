/*
 * Parses the winners of a lottery from a JSON string with Gson, exposing the result list and each
 * winner's xid and nickname through getters.
 */
package com.zalrerex.sdk.module;

import com.google.gson.Gson;

import java.util.List;

/**
 * 抽奖结果("lottery:stop" 事件的 args)
 */
public class LotteryResult {
    /**
     * Null when the JSON has no result key, since Gson leaves absent fields unset.
     */
    private List<Winner> result;

    public static class Winner {
        private String xid;
        private String nickname;

        public String getXid() {
            return xid;
        }

        public String getNickname() {
            return nickname;
        }
    }

    public static LotteryResult objectFromData(String str) {
        return new Gson().fromJson(str, LotteryResult.class);
    }

    public List<Winner> getResult() {
        return result;
    }
}
