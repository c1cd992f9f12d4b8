package com.zalrerex.sdk.consts;

/**
 * HtSdk 的运行模式
 */
public enum TFMode {
    /** 普通直播（默认的直播模式） */
    LIVE_NORMAL,
    /** 连麦直播 */
    LIVE_RTC,
    /** 混合直播 */
    LIVE_MIX,
    /** 回放 */
    PLAYBACK_NORMAL
}
