/*
 * Runs submitted tasks one at a time, in submission order, on one background thread that is shared
 * through a single process-wide instance returned by getInstance.
 */
package com.zalrerex.sdk.http;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 按提交顺序逐个执行请求任务（画笔上传）
 */
public final class HttpExecutor implements Executor {
    private static final HttpExecutor instance = new HttpExecutor();
    /**
     * A single-thread executor is what keeps tasks ordered: a task starts only after the one
     * before it has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private HttpExecutor() {
    }

    public static HttpExecutor getInstance() {
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
