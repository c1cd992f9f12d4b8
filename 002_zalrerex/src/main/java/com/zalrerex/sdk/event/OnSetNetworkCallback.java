/*
 * Result of switching network line: success, or failure with a message.
 */
package com.zalrerex.sdk.event;

/**
 * 切换网络线路的结果
 */
public interface OnSetNetworkCallback {
    void onSwitchSuccess();

    void onSwitchError(String msg);
}
