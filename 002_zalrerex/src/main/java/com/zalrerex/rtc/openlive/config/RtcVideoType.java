package com.zalrerex.rtc.openlive.config;

/**
 * 视频窗口类型
 */
public class RtcVideoType {
    //远端用户视频
    public static final int VIDEO_REMOTE = 2;
}
