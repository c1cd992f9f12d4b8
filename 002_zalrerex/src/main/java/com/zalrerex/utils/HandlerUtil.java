/*
 * Runs a task on the main thread: inline when already there, so it finishes before the call
 * returns, otherwise posted to the main looper's queue.
 */
package com.zalrerex.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程执行：已在主线程时直接执行，否则投递到主线程
 */
public class HandlerUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
