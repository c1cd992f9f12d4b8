/*
 * Notified when the socket connects and when it disconnects.
 */
package com.zalrerex.sdk.event;

/**
 * socket 连接状态监听
 */
public interface OnSocketConnectListener {
    void onConnect();

    void onDisconnect();
}
