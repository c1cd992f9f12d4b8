package com.zalrerex.utils;

import android.net.Uri;

public class StringUtil {
    /** url 的主机名，如 http://a.b.c:80/x 得到 a.b.c */
    public static String getHost(String url) {
        return Uri.parse(url).getHost();
    }
}
