/*
 * Rolling-announcement listener that MessageDispatcher calls with the RollEntity parsed from
 * announce:roll.
 */
package com.zalrerex.sdk.event.dispatchEvent;

import com.zalrerex.sdk.module.RollEntity;

/**
 * 滚动通知
 */
public interface HtDispatchRollAnnounceListener extends BasicDispatchListener {
    void receiveRollAnnounce(RollEntity rollEntity);
}
