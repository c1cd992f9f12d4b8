/*
 * Holds a process-wide map from log id to user log config, which callers read with get and empty
 * with clear. put only rejects an empty id and stores nothing, so in the shown code the map stays
 * empty and get returns null.
 */
package com.zalrerex.sdk.log;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class UserConfigLogCache {
    // 缓存用户配置的自定义打印日志
    private static final ConcurrentHashMap<String, LogConfig.User>
            logInfoConcurrentHashMap = new ConcurrentHashMap<>();

    /**
     * 目前只检查logId，不会写入缓存
     *
     * @param logId   日志ID
     * @param logInfo 日志内容
     */
    public static void put(String logId, String logInfo) {
        if (TextUtils.isEmpty(logId)) {
            return;
        }
        // The boolean result is discarded and the map is left unchanged.
        logInfoConcurrentHashMap.contains(logId);
    }

    /**
     * 通过ID获取用户自定义的打印日志
     *
     * @param logId 日志ID
     * @return 缓存为空或不存在时返回null
     */
    public static LogConfig.User get(String logId) {
        if (logInfoConcurrentHashMap == null || logInfoConcurrentHashMap.size() == 0) {
            return null;
        }
        return logInfoConcurrentHashMap.get(logId);
    }

    /**
     * 清除内存中缓存数据
     */
    public static void clear() {
        logInfoConcurrentHashMap.clear();
    }
}
