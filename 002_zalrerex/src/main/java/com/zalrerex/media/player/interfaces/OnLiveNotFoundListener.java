/*
 * Reports, with a message, that the requested live stream was not found.
 */
package com.zalrerex.media.player.interfaces;

/**
 * 直播未开始回调
 */
public interface OnLiveNotFoundListener {
    void OnLiveNotFound(String msg);
}
