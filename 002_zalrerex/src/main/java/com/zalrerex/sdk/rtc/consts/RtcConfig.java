/*
 * Fixed RTC settings: ZHUBO_ID, DESKTOP_ID, the AUTO_UP flag value, and the start, up and stop
 * status strings.
 */
package com.zalrerex.sdk.rtc.consts;

/**
 * rtc配置
 */
public class RtcConfig {
    //主播id,默认为1
    public static final int ZHUBO_ID = 1;

    public static final int DESKTOP_ID = 2;

    //自动上麦
    public static final int AUTO_UP = 1;

    //RTC开启关闭状态
    public static final String RTC_STATUS_START = "start";//开启
    public static final String RTC_STATUS_UP = "up";//进行中
    public static final String RTC_STATUS_STOP = "stop";//关闭
}
