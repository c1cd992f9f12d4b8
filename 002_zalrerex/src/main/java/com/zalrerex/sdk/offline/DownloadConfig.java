/*
 * Static, process-wide settings for offline download and local playback: storage root, network
 * timeouts, the id chosen for local playback, the local server address, and pairs of remote path
 * segments with their local counterparts. The pairs are used in both directions, so longer local
 * keys that contain shorter ones must be checked first.
 */
package com.zalrerex.sdk.offline;

import android.os.Environment;

/**
 * 离线下载与本地播放的设置
 */
public class DownloadConfig {
    /**
     * 下载根目录，每个任务一个子目录（根目录/点播id）
     */
    public static String rootFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zalrerex_offline";
    /**
     * The same folder name that rootFolderPath appends to the external storage path.
     */
    public static String rootFolderName = "/zalrerex_offline";
    /**
     * 毫秒
     */
    public static int connectTimeout = 30 * 1000;
    public static int timeout = 30 * 1000;
    /**
     * 本地播放的点播id（HtSdk.setIsPlayOffline）
     */
    public static String downloadKey;

    /**
     * 本地服务（LocalWebServer），在线请求经它代理到下载的文件
     */
    public static final String serverHost = "127.0.0.1";
    public static final int serverPort = 8088;
    /**
     * The proxy address equals the local server address, so proxied requests reach that same
     * server.
     */
    public static final String proxyHost = serverHost;
    public static final int proxyPort = serverPort;

    /**
     * 远程目录与本地目录的对应。本地的第八、九项含第二、五项，映射回去时先查它们
     */
    public static final String firstRemoteKey = "/live/";
    public static final String firstLocalKey = "/local/live/";
    public static final String firstLocalKeyAlt = "/local/api/";
    public static final String secondRemoteKey = "/doc/";
    public static final String secondLocalKey = "/local/doc/";
    public static final String thirdRemoteKey = "/static/";
    public static final String thirdLocalKey = "/local/static/";
    public static final String fourthRemoteKey = "/commandsV3/";
    public static final String fourthLocalKey = "/local/commands/";
    public static final String fifthRemoteKey = "/chat/";
    public static final String fifthLocalKey = "/local/chat/";
    public static final String sixthRemoteKey = "/broadcast/";
    public static final String sixthLocalKey = "/local/broadcast/";
    public static final String seventhRemoteKey = "/video/";
    public static final String seventhLocalKey = "/local/video/";
    public static final String eighthRemoteKey = "/doc_thumb/";
    /**
     * Begins with /local/doc/, so /local/doc/thumb/a would map to /doc/thumb/a rather than
     * /doc_thumb/a if the shorter key were tried first.
     */
    public static final String eighthLocalKey = "/local/doc/thumb/";
    public static final String ninthRemoteKey = "/chat_history/";
    public static final String ninthLocalKey = "/local/chat/history/";
}
