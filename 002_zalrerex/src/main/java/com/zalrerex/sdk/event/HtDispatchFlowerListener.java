/*
 * Flower callbacks: send success as a raw string, the remaining flower count, and seconds until
 * the next flower.
 */
package com.zalrerex.sdk.event;

/**
 * 鲜花监听：送花成功、剩余鲜花数、距下一朵鲜花的剩余时间（秒）
 */
public interface HtDispatchFlowerListener {
    void sendFlowerSuccess(String data);

    void setFlowerNum(int num);

    void setFlowerLeftTime(int leftTime);
}
