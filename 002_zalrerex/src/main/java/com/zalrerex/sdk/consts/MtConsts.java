/*
 * Shared, mutable static values used for reporting: the report channel, the current stream host,
 * the app identity, a P2P token, and the playback cache folder.
 */
package com.zalrerex.sdk.consts;

import java.io.File;

/**
 * SDK 常量与上报用的应用信息
 */
public class MtConsts {
    /** 上报渠道：普通直播 / 连麦直播 */
    public static final String NORMAL = "normal";
    public static final String RTC = "rtc";
    /**
     * CHANNEL starts as NORMAL and is a plain mutable static, so whichever code assigns it last
     * decides the reported channel.
     */
    public static String CHANNEL = NORMAL;

    /** 当前播放流的主机（质量统计上报） */
    public static String host = "";

    /** 应用信息（ZalreRexLogger.init 填入） */
    public static String uuid = "";
    public static String packageName = "";
    public static String appVersion = "";

    /** P2P 授权令牌：由应用提供，SDK 不带令牌 */
    public static String p2pAppToken = "";

    /** 回放聊天/问答/章节的缓存目录（应用缓存目录下） */
    public static String PlaybackCachedFolderPath = System.getProperty("java.io.tmpdir") + File.separator + "playbackCache";
}
