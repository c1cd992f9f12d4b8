package com.zalrerex.sdk.model.bean;

import com.google.gson.Gson;

/**
 * 视频流配置(视频命令的 stream / streams，线路的 stream)。
 * 播放地址为 前缀 + hosts.rtmp|hosts.flv + domain + "/" + app + "/" + path [+ ext.flv] [+ "?" + query]
 */
public class StreamBean {
    /** 解析方式：1 二级厂商 dnget，4 ingb，7 dns 解析 */
    public int type;
    public String domain;
    public String app;
    public String path;
    public String query;
    public Hosts hosts;
    public Ext ext;

    public static class Hosts {
        public String rtmp;
        public String flv;
    }

    public static class Ext {
        public String flv;
    }

    public static StreamBean objectFromData(String str) {
        return new Gson().fromJson(str, StreamBean.class);
    }
}
