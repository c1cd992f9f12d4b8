/*
 * Holds one eagerly created, shared on/off flag for playback list auto-scroll; start and stop only
 * flip it and schedule nothing.
 */
package com.zalrerex.utils;

/**
 * 回放列表自动滚动的开关状态
 */
public class ScrollTimer {
    private static final ScrollTimer instance = new ScrollTimer();

    private volatile boolean running = false;

    public static ScrollTimer getInstance() {
        return instance;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
