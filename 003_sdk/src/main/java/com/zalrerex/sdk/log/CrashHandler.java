/*
 * Process-wide crash hook. register installs the singleton as the default uncaught exception
 * handler and remembers the one it replaced, which uncaughtException calls after logging.
 */
package com.zalrerex.sdk.log;

/**
 * 未捕获异常：记为 fatal 日志并写入缓存，再交给原来的处理器
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();

    private Thread.UncaughtExceptionHandler previous;
    private boolean registered = false;

    static CrashHandler getInstance() {
        return instance;
    }

    synchronized void register() {
        if (registered) return;
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        registered = true;
    }

    synchronized void unregister() {
        if (!registered) return;
        // Puts the previous handler back only if nobody has replaced this one since.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        previous = null;
        registered = false;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        ZalreRexLogger.f("crash in thread " + t.getName(), e);
        // Flushes queued lines before the previous handler may end the process.
        ZalreRexLogger.commit();
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }
}
