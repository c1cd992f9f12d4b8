/*
 * Holds two lazily created, process-wide TaskExecutor pools: a default one with 3 core threads,
 * and a second one sized by whoever calls getPool first.
 */
package com.zalrerex.sdk.offline.http;

import java.util.concurrent.TimeUnit;

public class DownloadExecutors {
    private static TaskExecutor defaultPool;
    private static TaskExecutor customPool;

    private DownloadExecutors() {

    }

    public static TaskExecutor getDefaultPool() {
        if (defaultPool == null) {
            synchronized (DownloadExecutors.class) {
                if (defaultPool == null) {
                    defaultPool = new TaskExecutor(3, 5, 60L, TimeUnit.SECONDS);
                }
            }
        }
        return defaultPool;
    }

    /**
     * Only the first call's corePoolSize takes effect, and later calls get that same pool whatever
     * size they pass; e.g. getPool(2) then getPool(8) both return a pool with 2 core threads and a
     * maximum of Math.max(2, 5) = 5.
     */
    public static TaskExecutor getPool(int corePoolSize) {
        if (customPool == null) {
            synchronized (DownloadExecutors.class) {
                if (customPool == null) {
                    customPool = new TaskExecutor(corePoolSize, Math.max(corePoolSize, 5), 60L, TimeUnit.SECONDS);
                }
            }
        }
        return customPool;
    }
}
