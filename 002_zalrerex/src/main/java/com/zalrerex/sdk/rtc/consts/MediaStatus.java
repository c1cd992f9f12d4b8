package com.zalrerex.sdk.rtc.consts;

/**
 * 音视频开关状态
 */
public class MediaStatus {
    //主播开启
    public static final int OPEN_FOR_ZHUBO = 1;

    //主播关闭
    public static final int CLOSE_FOR_ZHUBO = 0;

    //用户打开
    public static final int OPEN_FOR_USER = 11;

    //用户关闭
    public static final int CLOSE_FOR_USER = 10;
}
