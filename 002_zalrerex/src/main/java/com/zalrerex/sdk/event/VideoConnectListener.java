/*
 * Single callback carrying the error message when video connection fails.
 */
package com.zalrerex.sdk.event;

/**
 * 视频连接失败
 */
public interface VideoConnectListener {
    void connectVideoError(String errorMsg);
}
