package com.zalrerex.media.player.util;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalrerex.sdk.offline.DownloadConfig;
import com.zalrerex.sdk.offline.PlaybackCacheUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * 资源工具: resource ids looked up by name (the SDK's layouts, views, drawables and strings live in
 * the app's package), screen size, toasts, and the WebView helpers of MtWebView.
 */
public class ResourceUtil {

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes the WebView out of its parent, so the parent no longer holds it once it is destroyed.
     */
    public static void releaseWebView(WebView webView) {
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
    }

    /**
     * The WebView loads web pages and local files only: http, https and file URLs, in every play
     * type (playback reaches its downloaded pages through the local server, over http).
     */
    public static boolean isAllowedUrl(int playType, String url) {
        if (url == null) return false;
        String scheme = Uri.parse(url).getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /**
     * The downloaded copy of a page of the recording played offline (DownloadConfig.downloadKey).
     */
    public static File getLocalFile(String url) {
        return PlaybackCacheUtils.buildMd5CacheFile(url, DownloadConfig.downloadKey);
    }

    /**
     * Routes the process's HTTP and HTTPS traffic through host:port with the Java proxy properties;
     * they cover the given WebView too, so neither it nor the application class name is needed.
     */
    public static void setProxy(WebView webView, String host, int port, String appClassName) {
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /**
     * Chat text is sent URL-encoded (UTF-8); the receivers decode it with URLDecoder.
     */
    public static String encodeMessage(String msg) {
        try {
            return URLEncoder.encode(msg, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return msg;
        }
    }

    /**
     * As URLDecoder.decode, but text that is no URL encoding (a lone "%", as in "100%") is kept as
     * it came.
     */
    public static String decodeMessage(String msg, String enc) throws UnsupportedEncodingException {
        try {
            return URLDecoder.decode(msg, enc);
        } catch (IllegalArgumentException e) {
            return msg;
        }
    }
}
