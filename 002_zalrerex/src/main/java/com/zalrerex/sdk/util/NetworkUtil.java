/*
 * Reports whether a network is available by passing the Context to NetMonitor.isNetworkAvailable.
 */
package com.zalrerex.sdk.util;

import android.content.Context;

import com.zalrerex.utils.NetMonitor;

public class NetworkUtil {
    public static boolean isNetworkConnected(Context context) {
        return NetMonitor.isNetworkAvailable(context);
    }
}
