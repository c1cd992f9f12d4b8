package com.zalrerex.sdk.rtc.interfaces;

/**
 * 开关状态变化回调
 */
public interface OnRtcStatusListener {
    /**
     * 开启
     */
    void onOpen();

    /**
     * 关闭
     */
    void onClose();

    /***
     * 异常断开
     */
    void onConnectionInterrupted();

    /***
     * 重连成功
     */
    void onReConnectSuccess();

}
