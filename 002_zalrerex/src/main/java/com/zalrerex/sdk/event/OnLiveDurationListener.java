/*
 * Reports how long the live session has run, in seconds.
 */
package com.zalrerex.sdk.event;

/**
 * 直播时长（秒）
 */
public interface OnLiveDurationListener {
    void onTime(int seconds);
}
