/*
 * Immutable holder for a local reply: MIME type, header map and body stream, stored as given.
 */
package com.zalrerex.sdk.offline.mode;

import java.io.InputStream;
import java.util.Map;

/**
 * 本地应答：类型、下载时记下的响应头、内容
 */
public class OfflineResponse {
    private final String mimeType;
    private final Map<String, String> headers;
    /**
     * The stream is neither read nor closed here; whoever consumes the response owns it.
     */
    private final InputStream data;

    public OfflineResponse(String mimeType, Map<String, String> headers, InputStream data) {
        this.mimeType = mimeType;
        this.headers = headers;
        this.data = data;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public InputStream getData() {
        return data;
    }
}
