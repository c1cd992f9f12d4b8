package com.zalrerex.sdk.rtc.entity;

/**
 * rtc频道信息，由 RtcModel 从 rtc 初始化接口的 data 解析（Gson，字段名即 JSON 键）
 */
public class RtcEntity {
    private String appID;
    private String channel;
    private String channelKey;
    //当前用户在频道中的uid，数字字符串
    private String xid;

    public String getAppID() {
        return appID;
    }

    public String getChannel() {
        return channel;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public String getXid() {
        return xid;
    }
}
