/*
 * Reports a failed parameter check with an error code and a message.
 */
package com.zalrerex.media.player.interfaces;

/**
 * 参数校验失败回调
 */
public interface ValidateFailListener {
    void onValidataFail(int code, String msg);
}
