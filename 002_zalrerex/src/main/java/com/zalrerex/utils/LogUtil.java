/*
 * Thin wrappers over android.util.Log info and error, plus a shared tag constant.
 */
package com.zalrerex.utils;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "ZalreRexSdk";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
