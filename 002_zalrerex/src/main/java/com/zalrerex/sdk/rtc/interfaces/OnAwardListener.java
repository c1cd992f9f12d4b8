/*
 * Callback that receives one AwardEntity per award event.
 */
package com.zalrerex.sdk.rtc.interfaces;

import com.zalrerex.sdk.rtc.entity.AwardEntity;

/**
 * 收到奖励回调（award:send）
 */
public interface OnAwardListener {
    void receiveAward(AwardEntity awardEntity);
}
