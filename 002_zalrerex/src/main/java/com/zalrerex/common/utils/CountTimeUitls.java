/*
 * Runs a task again and again on a Timer's background thread, first after delay milliseconds and
 * then every period milliseconds, until stopTime cancels it.
 */
package com.zalrerex.common.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时器：延迟 delay 毫秒后每 period 毫秒在后台线程执行一次任务
 */
public class CountTimeUitls {
    private final long delay;
    private final long period;
    private Timer timer;

    public CountTimeUitls(long delay, long period) {
        this.delay = delay;
        this.period = period;
    }

    public synchronized void startTime(final Runnable task) {
        // Starting again cancels the running timer first, so each instance has at most one active
        // schedule.
        stopTime();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, delay, period);
    }

    public synchronized void stopTime() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
