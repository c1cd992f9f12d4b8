/*
 * Formats each log call as a timestamped line with a one-letter level and buffers it in memory.
 * The buffer is flushed by appending it to a per-day file under folderPath/log. log decides when
 * to flush from handlerConfig, while commit, which release also runs, does the write and restarts
 * the timer.
 */
package com.zalrerex.sdk.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 缓存日志：行先进入队列，队列达到 queueSize 条或距上次写入超过 queueTime 毫秒时，
 * 追加写入 folderPath/log/yyyyMMdd.log；commit() 立即写入。
 */
public class CacheLogPrinter implements ILogPrinter {
    /**
     * Indexed by log level 0..5; any other level is written as its number.
     */
    private static final String[] LEVELS = {"A", "D", "I", "W", "E", "F"};

    private final LogConfig config;
    private final List<String> queue = new ArrayList<>();
    private long lastWriteTime = System.currentTimeMillis();

    public CacheLogPrinter(LogConfig config) {
        this.config = config;
    }

    @Override
    public LogConfig getConfig() {
        return config;
    }

    @Override
    public synchronized void log(int logLevel, String msg, Throwable throwable) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String level = logLevel >= 0 && logLevel < LEVELS.length ? LEVELS[logLevel] : String.valueOf(logLevel);
        queue.add(time + " " + level + " " + msg + (throwable == null ? "" : "\n" + Log.getStackTraceString(throwable)));
        LogConfig.HandlerConfig hc = config.handlerConfig;
        // With no handlerConfig every line is written at once. The time check runs only when a
        // line arrives, so an idle queue waits for the next log or commit.
        if (hc == null || queue.size() >= hc.queueSize || System.currentTimeMillis() - lastWriteTime >= hc.queueTime) {
            commit();
        }
    }

    public synchronized void commit() {
        // The timer restarts even when nothing gets written.
        lastWriteTime = System.currentTimeMillis();
        if (queue.isEmpty() || config.folderPath == null) {
            return;
        }
        File dir = new File(config.folderPath, "log");
        dir.mkdirs();
        File file = new File(dir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
        try {
            FileWriter writer = new FileWriter(file, true);
            try {
                for (String line : queue) {
                    writer.write(line);
                    writer.write('\n');
                }
            } finally {
                writer.close();
            }
            // Cleared only after a successful write, so after an IO error the lines stay queued
            // for the next commit.
            queue.clear();
        } catch (Exception e) {
            Log.e(LogPrinterFactory.TAG, "write log failed", e);
        }
    }

    @Override
    public void release() {
        commit();
    }
}
