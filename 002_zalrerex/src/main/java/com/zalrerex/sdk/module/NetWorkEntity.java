/*
 * Carries a list of selectable CDN lines and a message; code is a public field the constructor
 * does not set, so it stays 0 unless assigned elsewhere.
 */
package com.zalrerex.sdk.module;

import java.util.List;

/**
 * 可选网络线路：/live/cdn/operators 的应答 {code, msg, cdnItems}，点播时由视频分片生成
 */
public class NetWorkEntity {
    public int code;
    private String msg;
    private List<CDNItem> cdnItems;

    public NetWorkEntity(List<CDNItem> cdnItems, String msg) {
        this.cdnItems = cdnItems;
        this.msg = msg;
    }

    public List<CDNItem> getCdnItems() {
        return cdnItems;
    }
}
