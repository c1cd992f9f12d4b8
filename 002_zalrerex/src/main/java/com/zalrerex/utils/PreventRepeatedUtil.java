/*
 * Throttles repeated actions per key, letting each key through at most once per INTERVAL ms.
 */
package com.zalrerex.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 防重复操作：同一个 key 在 INTERVAL 毫秒内只放行第一次
 */
public class PreventRepeatedUtil {
    static final long INTERVAL = 1000;

    private static final Map<String, Long> lastTimes = new HashMap<>();

    public static synchronized boolean canClickable(String key) {
        long now = System.currentTimeMillis();
        Long last = lastTimes.get(key);
        // Blocked calls keep the old time, so the window counts from the last allowed call: a key
        // passes at 0 ms, fails at 500 and passes at 1200.
        if (last != null && now - last < INTERVAL) {
            return false;
        }
        lastTimes.put(key, now);
        return true;
    }
}
