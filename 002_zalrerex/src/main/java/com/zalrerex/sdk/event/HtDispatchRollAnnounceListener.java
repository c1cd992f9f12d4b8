/*
 * Listener that receives a rolling announcement as a RollEntity.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.module.RollEntity;

/**
 * 滚动通知监听
 */
public interface HtDispatchRollAnnounceListener {
    void receiveRollAnnounce(RollEntity rollEntity);
}
