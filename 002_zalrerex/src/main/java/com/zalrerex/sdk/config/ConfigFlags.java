package com.zalrerex.sdk.config;

/**
 * 直播间状态标记
 */
public class ConfigFlags {
    /** 是否已上课：未上课时 MtWebView 的聊天发送直接失败 */
    public static volatile boolean classStarted = false;
}
