/*
 * Static facade over the MtConfig singleton. It holds the two play type constants and reads or
 * writes the singleton's live flag, play type and buffering indicator diameter.
 */
package com.zalrerex.sdk.config;

/**
 * 播放配置
 */
public class HtConfig {
    /**
     * 直播类型
     */
    static public final int TYPE_LIVE = 1;

    /**
     * 回放类型
     */
    static public final int TYPE_PLAYBACK = 2;

    /**
     * 是否正在播放直播
     */
    static public boolean isLiveIn() {
        return MtConfig.getInstance().isPlayLive;
    }

    /**
     * 设置缓冲布局progressBar直径
     * @param diameter
     */
    static public void setLoadingDiameter(int diameter) {
        MtConfig.getInstance().setBufferingIndicatorDiameter(diameter);
    }

    /**
     * 获取播放类型
     */
    static public int getPlayType() {
        // LiveInSdk.onInitialize sets this value to TYPE_LIVE.
        return MtConfig.getInstance().playType;
    }
}
