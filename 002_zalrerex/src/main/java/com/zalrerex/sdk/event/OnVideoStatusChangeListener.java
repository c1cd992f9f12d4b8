/*
 * Receives player status changes as an int code together with a message.
 */
package com.zalrerex.sdk.event;

/**
 * 播放器状态变化
 */
public interface OnVideoStatusChangeListener {
    void onVideoStatusChange(int status, String msg);
}
