/*
 * Builds a GET URL for the load-error log endpoint, with the failing resource address, the message
 * and the identifiers as query parameters. It then sends that URL through UrlRequestUtil with the
 * given host group and no callback. reportError only forwards its arguments to report.
 */
package com.zalrerex.sdk.http;

import android.net.Uri;

import java.util.List;

/**
 * 上报资源（视频、白板页）加载失败
 */
public class LoadErrorReporter {

    /**
     * @param type 4 直播, 5 点播
     */
    public static void report(String url, String msg, String cid, String type, String pid, String rid, String xid, List<List<String>> hostGroup) {
        // Uri.Builder percent-encodes each value, so a resource URL or message containing '&' or
        // '?' stays inside its own parameter.
        String reportUrl = Uri.parse(HttpApi.baseUrl + "/log/load-error").buildUpon()
                .appendQueryParameter("url", url)
                .appendQueryParameter("msg", msg)
                .appendQueryParameter("cid", cid)
                .appendQueryParameter("type", type)
                .appendQueryParameter("pid", pid)
                .appendQueryParameter("rid", rid)
                .appendQueryParameter("xid", xid)
                .build().toString();
        UrlRequestUtil.doRequest(reportUrl, hostGroup, null);
    }

    public static void reportError(String url, String msg, String cid, String type, String pid, String rid, String xid, List<List<String>> hostGroup) {
        report(url, msg, cid, type, pid, rid, xid, hostGroup);
    }
}
