/*
 * Returns the runtime's http.agent system property as the user-agent string.
 */
package com.zalrerex.utils;

import android.content.Context;

/**
 * 系统 User-Agent
 */
public class CommonUtil {
    public static String getUserAgent(Context context) {
        return System.getProperty("http.agent");
    }
}
