/*
 * Mutable holder for the URL of one intercepted request.
 */
package com.zalrerex.sdk.offline.mode;

/**
 * 本地播放时 WebView 的一个请求
 */
public class OfflineRequest {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
