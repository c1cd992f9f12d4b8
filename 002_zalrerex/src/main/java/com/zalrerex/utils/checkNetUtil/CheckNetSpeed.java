/*
 * Holds the live type, video mode and RTC network quality in a lazily created shared instance;
 * release drops it, so the next getInstance builds a fresh one with default values.
 */
package com.zalrerex.utils.checkNetUtil;

/**
 * 网络质量状态：直播类型、视频模式（0 摄像头，1 桌面共享，2 关闭摄像头）、RTC 网络质量
 */
public class CheckNetSpeed {
    private static CheckNetSpeed instance;

    private String type;
    private int speedMode;
    private int rtcNetWorkQuality;

    public static synchronized CheckNetSpeed getInstance() {
        if (instance == null) {
            instance = new CheckNetSpeed();
        }
        return instance;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSpeedMode(int speedMode) {
        this.speedMode = speedMode;
    }

    public void setRtcNetWorkQuality(int quality) {
        this.rtcNetWorkQuality = quality;
    }

    public void release() {
        synchronized (CheckNetSpeed.class) {
            // If the instance has already been replaced, the newer one stays in place.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
