/*
 * Holds the background colour for the ad video container, where -1 means no colour is set.
 */
package com.zalrerex.sdk.config;

/**
 * 广告视频容器配置
 */
public class VideoViewConfig {
    /** 背景颜色，-1 表示不设置 */
    private int bgColor = -1;

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }
}
