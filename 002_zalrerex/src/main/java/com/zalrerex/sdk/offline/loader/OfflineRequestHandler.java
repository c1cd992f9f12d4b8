/*
 * Contract for answering a WebView request from local files; a null result means there is nothing
 * local.
 */
package com.zalrerex.sdk.offline.loader;

import com.zalrerex.sdk.offline.mode.OfflineRequest;
import com.zalrerex.sdk.offline.mode.OfflineResponse;

/**
 * 本地播放时应答 WebView 的请求；null 表示本地没有
 */
public interface OfflineRequestHandler {
    OfflineResponse load(OfflineRequest request);
}
