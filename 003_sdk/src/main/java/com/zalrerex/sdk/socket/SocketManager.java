/*
 * Holds one LiveSocket for the process and passes calls through to it. getInstance builds the
 * manager lazily and takes the lock only while no instance exists. Callers call init with a token,
 * query parameters and server URLs, then connect, and register listeners with on. release clears
 * all app listeners, disconnects, drops the LiveSocket and forgets the singleton, so the next
 * getInstance starts over with a new LiveSocket. Most methods check liveSocket for null and do
 * nothing once it has been released.
 */
package com.zalrerex.sdk.socket;

import android.os.Handler;

import io.socket.emitter.Emitter;

import java.util.List;
import java.util.Map;

/**
 * Socket 管理类
 */
public class SocketManager {
    private static SocketManager instance;
    private static Object lock = new Object();
    private LiveSocket liveSocket;

    private SocketManager() {
        new Handler();
        liveSocket = new LiveSocket();
    }

    /**
     * 获取socket 实例
     *
     * @return
     */
    public static SocketManager getInstance() {
        // Checked again inside the lock so two threads that both saw null create only one manager.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SocketManager();
                }
            }
        }
        return instance;
    }

    /**
     * 底层Socket 初始化
     *
     * @param accessToken
     */
    public void init(String accessToken, Map<String,String> queryParams,List<String> serverUrls) {
        liveSocket.init(accessToken,queryParams,serverUrls);
    }

    /**
     * 创建连接
     */
    public void connect() {
        liveSocket.connect();
    }

    /**
     * 检测是否处于连接状态
     */
    public boolean connected(){
        if (liveSocket == null) {
            return false;
        }
        return liveSocket.connected();
    }
    /**
     * 断开和服务器连接
     */
    public void disConnect() {
        if (liveSocket != null) {
            liveSocket.disConnect();
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        if (liveSocket != null) {
            // App listeners are cleared before the release call disconnects the socket.
            liveSocket.off();
            liveSocket.release();
            liveSocket = null;
        }
        // A later getInstance builds a new manager. References to this one keep a null liveSocket,
        // so the null-checked methods do nothing.
        instance = null;
    }

    /**
     * 绑定监听方法
     *
     * @param eventName
     * @param listener
     */
    public void on(String eventName, Emitter.Listener listener) {
        if (liveSocket != null) {
            liveSocket.on(eventName, listener);
        }
    }

    /**
     * 解绑监听方法
     *
     * @param eventName
     * @param listener
     */
    public void off(String eventName, Emitter.Listener listener) {
        if (liveSocket != null) {
            liveSocket.off(eventName, listener);
        }

    }

    /**
     * 解绑某个事件所有监听
     *
     * @param eventName
     */
    public void off(String eventName) {
        if (liveSocket != null) {
            liveSocket.off(eventName);
        }
    }

    /**
     * 解绑全部监听
     */
    public void off() {
        if (liveSocket != null) {
            liveSocket.off();
        }
    }

    /**
     * 发送消息
     *
     * @param event       事件
     * @param socketEvent 发送数据 可变最后一个参数为回调接口
     */
    public void emit(String event, Object... socketEvent) throws Throwable {
        // As in LiveSocket.emit, the Ack that appears last among socketEvent receives the reply,
        // and "question:ask" goes over HTTP.
        liveSocket.emit(event, socketEvent);
    }
}
