/*
 * Passes the debuggable flag and version-name lookups for a context on to the stats package's
 * Utils.
 */
package com.zalrerex.media.player.utils;

import android.content.Context;

import com.zalrerex.media.player.stats.Utils;

public class AppInfoUtil {
    public static boolean isDebuggable(Context context) {
        return Utils.isDebuggable(context);
    }

    public static String getAppVersionName(Context context) {
        return Utils.getVersionName(context);
    }
}
