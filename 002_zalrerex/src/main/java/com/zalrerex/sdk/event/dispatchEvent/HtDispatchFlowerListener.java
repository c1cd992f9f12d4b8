/*
 * Callback interface, extending the basic dispatch listener, that delivers flower dispatch
 * results: the total flower count, a successful send, and the remaining flowers and remaining
 * sends.
 */
package com.zalrerex.sdk.event.dispatchEvent;

public interface HtDispatchFlowerListener extends BasicDispatchListener{
    /**获取总鲜花数*/
    void getTotalFlower(int total);

    /**派发鲜花成功回调*/
    void sendSuccess(String userId, String userName, int totalFlower, String receiverId);

    /***获取剩余派发鲜花数量*/
    void getFlowerNum(int flowerNum);

    /**
     * 返回剩余派发的鲜花次数
     * @param leftTime 剩余次数
     */
    void getFlowerLeftTime(int leftTime);
}
