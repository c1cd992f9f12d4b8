/*
 * Listener that receives a live broadcast message as a BroadcastEntity.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.module.BroadcastEntity;

/**
 * 直播广播消息监听
 */
public interface HtBroadcastListener {
    void receiveBroadcast(BroadcastEntity broadcast);
}
