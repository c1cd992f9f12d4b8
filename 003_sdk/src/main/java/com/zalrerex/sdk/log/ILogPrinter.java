/*
 * Contract for a log output: leveled lines, its config, a release step.
 */
package com.zalrerex.sdk.log;

/**
 * 日志输出端
 */
public interface ILogPrinter {
    LogConfig getConfig();

    void log(int logLevel, String msg, Throwable throwable);

    void release();
}
