/*
 * Built only through parseData, which returns null for null or empty text. For any other text,
 * parseData lets Gson fill xid and type from the JSON.
 */
package com.zalrerex.sdk.rtc.entity;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * 用户对上麦邀请的响应（rtc:respondinvite 的 args）：xid 为响应的用户，type 为响应类型
 */
public class RtcRespondInviteEntity {
    private String xid;
    private String type;

    public static RtcRespondInviteEntity parseData(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        return new Gson().fromJson(data, RtcRespondInviteEntity.class);
    }
}
