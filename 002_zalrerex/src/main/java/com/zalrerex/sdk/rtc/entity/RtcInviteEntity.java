/*
 * Gson-filled record of a mic invite: the xid, the invite status string and the term.
 */
package com.zalrerex.sdk.rtc.entity;

import android.text.TextUtils;

import com.google.gson.Gson;

public class RtcInviteEntity {

    private String xid;
    /**
     * 1等待主播授权 2 主播同意授权 3主播拒绝授权
     *
     */
    private String inviteStatus;
    /**
     * 超时时间
     */
    private int term;

    /**
     * Returns null for null or empty text. Otherwise it parses with a new Gson instance, which
     * throws on malformed JSON instead of returning null.
     */
    public static RtcInviteEntity parseData(String data){
        if(TextUtils.isEmpty(data)){
            return null;
        }
        return new Gson().fromJson(data,RtcInviteEntity.class);
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getInviteStatus() {
        return inviteStatus;
    }

    public void setInviteStatus(String inviteStatus) {
        this.inviteStatus = inviteStatus;
    }

    public int getTerm() {
        return term;
    }

    public void setTerm(int term) {
        this.term = term;
    }
}
