package com.zalrerex.media.player.config;

import com.zalrerex.media.player.stats.StatsReporter;

/**
 * 播放器全局配置. Shared by every player in the process; the app sets appId, accessKey and secret.
 */
public class PlayerConfig {
    public static String appId;
    public static String accessKey;
    /**
     * Signs the visitor report of StatsReporter. It is the app's own; the SDK holds none.
     */
    public static String secret;
    public static boolean live = false;
    public static boolean isDebug = false;
    /**
     * 设备标识, filled by ReporterFactory.
     */
    public static String uuid;
    public static StatsReporter reporter;

    /**
     * Where StatsReporter sends the play status and the visitor report. Settings: they point at this
     * machine unless the app changes them.
     */
    public static String statsUrl = "http://127.0.0.1:8360/stats/media.html";
    public static String portalUrl = "http://127.0.0.1:8360/api/sdk/portal.php";
}
