/*
 * Plain holder for pre-roll ad settings; until set, duration is zero and the ad is not skippable.
 */
package com.zalrerex.sdk.config;

/**
 * 片头广告信息：时长（秒）、是否可跳过
 */
public class ADConfig {
    private int duration;
    private boolean skipAD;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isSkipAD() {
        return skipAD;
    }

    public void setSkipAD(boolean skipAD) {
        this.skipAD = skipAD;
    }
}
