package com.zalrerex.sdk.rtc.interfaces;

import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;

/**
 * 登台操作事件接口
 * @param <T> 返回的泛型，可自定义
 */
public interface IRtcOperator<T> {
    /**
     * 举手
     * @param callback callback
     */
    void apply(Callback<T> callback);
    /**
     * 下麦
     * @param callback callback
     */
    void down(Callback<RtcUserEntity> callback);
    /**
     * 取消举手
     * @param callback callback
     */
    void cancel(Callback<T> callback);
}
