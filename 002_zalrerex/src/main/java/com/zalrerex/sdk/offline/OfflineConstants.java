package com.zalrerex.sdk.offline;

/**
 * 本地播放时 MtWebView 用到的常量
 */
public class OfflineConstants {
    /**
     * 本地服务地址（端口 DownloadConfig.serverPort）
     */
    public static final String LOCAL_HOST = DownloadConfig.serverHost;
    /**
     * 含此路径的请求由 OfflineSpecialLoader 应答：聊天记录不在下载里（见 PlaybackCacheUtils.reloadMissingResource）
     */
    public static final String SPECIAL_PATH = "chat.php";
}
