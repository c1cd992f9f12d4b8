/*
 * Reports network connectivity and remembers the application context from each check, so the
 * no-argument form can repeat the check later.
 */
package com.zalrerex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络是否可用。无参版本使用最近一次传入的 Context；从未传入时视为可用
 */
public class NetMonitor {
    private static Context appContext;

    public static boolean isNetworkAvailable(Context context) {
        appContext = context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        // Before any context has been seen, this answers true without checking.
        return appContext == null || isNetworkAvailable(appContext);
    }
}
