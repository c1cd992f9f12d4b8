/*
 * Lottery callbacks: start with no data, and stop with the parsed LotteryResult.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.module.LotteryResult;

/**
 * 抽奖监听
 */
public interface HtLotteryListener {
    void lotteryStart();

    void lotteryStop(LotteryResult result);
}
