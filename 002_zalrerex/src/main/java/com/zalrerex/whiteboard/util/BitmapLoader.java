/*
 * Fetches a bitmap on a two-thread pool, trying the url and then its sister hosts until one
 * decodes, and reports back on the main thread. load drives the flow: a cache hit skips all tries,
 * each failed try is posted as onItemFail, and one final post gives onLoaded or onFailed.
 * candidates builds the try list, decode does one fetch, and post routes each result to the
 * matching callback method.
 */
package com.zalrerex.whiteboard.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.zalrerex.whiteboard.config.WBConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads page images and pictures off the main thread and answers on the main thread. An http(s)
 * url is tried first as given, then on the other hosts of its WBConfig.hostGroup group; anything
 * else is a local file path. Decoded bitmaps are kept in a memory cache keyed by the url.
 */
public final class BitmapLoader {

    public interface Callback {
        /** One try failed; more may follow */
        void onItemFail(String url, String message);

        void onLoaded(Bitmap bitmap);

        /** Every try failed */
        void onFailed(String message);
    }

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Capacity is an eighth of the maximum heap, measured in bytes through sizeOf, so large
     * bitmaps evict older ones.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public static void load(final String url, final Callback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = CACHE.get(url);
                String error = null;
                // On a cache hit the loop runs over an empty list and goes straight to the final
                // post.
                for (String candidate : bitmap != null ? new ArrayList<String>() : candidates(url)) {
                    try {
                        bitmap = decode(candidate);
                        // The bitmap is stored under the url asked for, even when another host
                        // served it, so the next load of that url hits the cache.
                        CACHE.put(url, bitmap);
                        break;
                    } catch (IOException e) {
                        error = e.toString();
                        post(callback, candidate, error, null);
                    }
                }
                // A later success wins over earlier errors: a non-null bitmap means onLoaded,
                // otherwise onFailed with the last try's message.
                post(callback, null, error, bitmap);
            }
        });
    }

    /**
     * With bitmap null and url set it reports one failed try, with both null the final failure.
     */
    private static void post(final Callback callback, final String url, final String error, final Bitmap bitmap) {
        // A null callback, as in preloading, still fills the cache but posts nothing.
        if (callback == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    callback.onLoaded(bitmap);
                } else if (url != null) {
                    callback.onItemFail(url, error);
                } else {
                    callback.onFailed(error);
                }
            }
        });
    }

    private static List<String> candidates(String url) {
        List<String> list = new ArrayList<>();
        list.add(url);
        String host = Uri.parse(url).getHost();
        if (host != null && WBConfig.hostGroup != null) {
            for (List<String> hosts : WBConfig.hostGroup) {
                if (hosts != null && hosts.contains(host)) {
                    for (String other : hosts) {
                        if (!host.equals(other)) {
                            list.add(url.replace(host, other));
                        }
                    }
                    break;
                }
            }
        }
        return list;
    }

    private static Bitmap decode(String url) throws IOException {
        InputStream in;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 fails this try, so the next host is tried.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                throw new IOException("HTTP " + code);
            }
            in = conn.getInputStream();
        } else {
            in = new FileInputStream(url.startsWith("file://") ? url.substring(7) : url);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null for data that is not an image; throwing turns that into a
            // failed try, like a network error.
            if (bitmap == null) {
                throw new IOException("not an image");
            }
            return bitmap;
        } finally {
            in.close();
        }
    }
}
