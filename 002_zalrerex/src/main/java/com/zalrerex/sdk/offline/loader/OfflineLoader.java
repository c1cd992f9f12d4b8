/*
 * Answers an offline request from the cached file for its URL. The file becomes the body, and the
 * header list stored with it is split on commas into a header map, whose Content-Type also gives
 * the MIME type. When there is no cached file, or it cannot be opened, load returns null so the
 * caller can fall back.
 */
package com.zalrerex.sdk.offline.loader;

import android.content.Context;
import android.net.Uri;

import com.zalrerex.sdk.offline.PlaybackCacheUtils;
import com.zalrerex.sdk.offline.mode.OfflineRequest;
import com.zalrerex.sdk.offline.mode.OfflineResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 用下载的文件(DownloadConfig.downloadKey 的缓存)应答请求，响应头取下载时记下的 "key:value," 列表
 */
public class OfflineLoader implements OfflineRequestHandler {
    protected final Context context;

    public OfflineLoader(Context context) {
        this.context = context;
    }

    @Override
    public OfflineResponse load(OfflineRequest request) {
        File file = PlaybackCacheUtils.resolveDefaultCacheFile(context, request.getUrl());
        if (file == null || !file.isFile()) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        String mimeType = null;
        // Example: the item "Content-Type: text/html; charset=utf-8" stores that header and sets
        // mimeType to "text/html".
        for (String item : PlaybackCacheUtils.readHeaderInfo(file).split(",")) {
            int i = item.indexOf(':');
            // 状态行的 key 为 null
            if (i <= 0 || item.startsWith("null:")) continue;
            String key = item.substring(0, i).trim();
            headers.put(key, item.substring(i + 1).trim());
            if (key.equalsIgnoreCase("Content-Type")) mimeType = headers.get(key).split(";")[0].trim();
        }
        // Without a stored Content-Type, the type is guessed from the file name in the URL path,
        // and otherwise defaults to text/html.
        if (mimeType == null) mimeType = URLConnection.guessContentTypeFromName(String.valueOf(Uri.parse(request.getUrl()).getPath()));
        try {
            return new OfflineResponse(mimeType == null ? "text/html" : mimeType, headers, new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
