/*
 * Wraps one ThreadPoolExecutor that uses the default thread factory and an unbounded
 * LinkedBlockingQueue. Because that queue never fills, the pool never starts more than
 * corePoolSize threads, and extra tasks wait in order. maxPoolSize only has to pass the executor's
 * constructor check against corePoolSize.
 */
package com.zalrerex.sdk.offline.http;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {
    private int corePoolSize;
    private int maxPoolSize;
    private long keepAliveTime;
    private TimeUnit timeUnit;
    private ThreadPoolExecutor executor;

    public TaskExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit timeUnit) {

        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveTime = keepAliveTime;
        this.timeUnit = timeUnit;
        ThreadFactory threadFactory = Executors.defaultThreadFactory();
        // AbortPolicy makes execute and submit throw RejectedExecutionException for any task the
        // pool refuses.
        this.executor = new ThreadPoolExecutor(this.corePoolSize, this.maxPoolSize, this.keepAliveTime,
                this.timeUnit, new LinkedBlockingQueue<Runnable>(), threadFactory,
                new ThreadPoolExecutor.AbortPolicy());
    }

    public final void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public final Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);
    }

    /**
     * Removes a task only while it is still queued; submit queues the Runnable wrapped in a
     * Future, so removing the original object doesn't find a submitted task.
     */
    public final void remove(Runnable runnable) {
        executor.remove(runnable);
    }
}
