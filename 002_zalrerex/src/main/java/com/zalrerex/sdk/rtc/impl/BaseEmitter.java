/*
 * The constructor takes the SocketManager singleton and calls subscribe at once. Subclass
 * subscribe therefore runs before the subclass's own fields are set. destroy unsubscribes first
 * and then drops the manager reference.
 */
package com.zalrerex.sdk.rtc.impl;

import com.zalrerex.sdk.socket.SocketManager;

import io.socket.emitter.Emitter;

/**
 * socket事件触发器基类：创建时向 SocketManager 订阅子类的事件，destroy 时取消订阅
 */
public abstract class BaseEmitter implements Emitter.Listener {
    protected SocketManager emitter;

    public BaseEmitter() {
        emitter = SocketManager.getInstance();
        subscribe();
    }

    /**
     * 订阅事件
     */
    protected abstract void subscribe();

    /**
     * 取消订阅事件
     */
    protected abstract void unsubscribe();

    public void destroy() {
        // Must come before clearing emitter; in the other order, unsubscribe would see null and
        // leave the listener registered.
        unsubscribe();
        emitter = null;
    }
}
