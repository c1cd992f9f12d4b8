/*
 * Gson model of one album entry, exposing its id and the entry's own access token.
 */
package com.zalrerex.sdk.module;

/**
 * 专辑中的一个视频(点播数据 data.album 的元素)
 */
public class AlbumItemEntity {
    private String id;
    private String title;
    private String access_token;

    public String getId() {
        return id;
    }

    public String getAccessToken() {
        return access_token;
    }
}
