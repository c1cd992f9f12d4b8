package com.zalrerex.sdk.event;

/**
 * accessKey 换取 token 的结果
 */
public interface OnAccessAuthCallback {
    void onSuccess(String token);

    void onFail(String msg);
}
