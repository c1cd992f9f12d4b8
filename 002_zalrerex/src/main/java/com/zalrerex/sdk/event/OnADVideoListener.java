/*
 * Pre-roll ad callbacks: the prepared config, status changes with a message, and the countdown in
 * seconds.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.config.ADConfig;

/**
 * 片头广告视频监听
 */
public interface OnADVideoListener {
    void onADPrepare(ADConfig adConfig);

    void onADVideoStatusChange(int status, String msg);

    /**
     * 广告剩余秒数
     */
    void OnADCountDownTime(int seconds);
}
