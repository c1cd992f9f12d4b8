/*
 * Picks the log output from config.handler. It returns either the file-buffering CacheLogPrinter
 * or an inline printer that writes each line straight to logcat and has nothing to release.
 */
package com.zalrerex.sdk.log;

import android.util.Log;

/**
 * handler 为 1 时输出到控制台（logcat），否则缓存后写入 folderPath 下的文件
 */
class LogPrinterFactory {
    static final String TAG = "ZalreRexLogger";

    static ILogPrinter create(final LogConfig config) {
        if (config.handler != 1) {
            return new CacheLogPrinter(config);
        }
        return new ILogPrinter() {
            @Override
            public LogConfig getConfig() {
                return config;
            }

            @Override
            public void log(int logLevel, String msg, Throwable throwable) {
                // 1..5 = d, i, w, e, f; Log priorities DEBUG..ASSERT are 3..7
                Log.println(logLevel + 2, TAG, throwable == null ? msg : msg + '\n' + Log.getStackTraceString(throwable));
            }

            @Override
            public void release() {
            }
        };
    }
}
