/*
 * Declares start, stop and status-query operations for desktop screen sharing.
 */
package com.zalrerex.sdk.rtc.interfaces;

public interface IRtcDesktop {
    /**
     * 开启屏幕共享
     */
    void startRtcDesktop();

    /**
     * 关闭屏幕共享
     */
    void stopRtcDesktop();

    /**
     * 判断屏幕共享是否开启
     */
    boolean isStartedRtcDesktop();
}
