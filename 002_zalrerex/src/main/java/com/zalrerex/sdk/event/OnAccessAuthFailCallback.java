/*
 * Single callback carrying the message when accessKey authentication fails.
 */
package com.zalrerex.sdk.event;

/**
 * accessKey 认证失败回调
 */
public interface OnAccessAuthFailCallback {
    void onAccessAuthFail(String msg);
}
