/*
 * Generic async result: success with a value, or failure with a message.
 */
package com.zalrerex.sdk.event;

/**
 * 异步操作结果回调
 */
public interface Callback<T> {
    void success(T result);

    void failed(String msg);
}
