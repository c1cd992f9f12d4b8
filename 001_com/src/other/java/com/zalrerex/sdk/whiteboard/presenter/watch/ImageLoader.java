/*
 * Loads a bitmap with Glide from an ordered list of candidate addresses, falling back one by one.
 * loadImage builds that list from one url and the domain groups with MediaUtils.buildUrl, passing
 * whether the url already has an http or https scheme, and starts at index 0. Each failed attempt
 * logs, reports the address through ErrorReporter and recurses to the next index. Only the last
 * failure reaches onLoadFail with code 10008. Instances separately wrap a ThreadPoolExecutor for
 * running arbitrary runnables, which the static loading path does not use.
 */
package com.zalrerex.sdk.whiteboard.presenter.watch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zalrerex.media.player.stats.MediaUtils;
import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.http.ErrorReporter;
import com.zalrerex.sdk.log.ZalreRexLogger;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {
    private ThreadPoolExecutor executor;
    private int corePoolSize;
    private int maxPoolSize;
    private long keepAliveTime;
    private TimeUnit timeUnit;

    public static void loadImage(final Context context, final String url, final List<List<String>> domainGroups, final OnImageLoaderListener listener) {
        if (TextUtils.isEmpty(url)) {
            listener.onLoadFail(10008, "load image url is null", null, null);
            return;
        }

        loadImageAt(context, MediaUtils.buildUrl(url, domainGroups, url.contains("http://") || url.contains("https://")), 0, listener);
    }

    public static void loadImageAt(final Context context, final List<String> urls, final int i, final OnImageLoaderListener listener) {
        // An empty or null list or an out-of-range index returns without any listener callback, so
        // the caller hears nothing.
        if (urls == null || urls.size() == 0 || i < 0 || i > (urls.size() - 1)) {
            return;
        }

        final String url = urls.get(i);

        // Checked again on every fallback attempt, so an Activity destroyed mid-chain ends it with
        // onLoadFail instead of starting another request.
        if (!isContextAlive(context)) {
            if (listener != null) {
                listener.onLoadFail(10008, " activity is destroyed", url, null);
            }
            return;
        }

        Target imageTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                if (listener != null) {
                    listener.onLoadSuccess(resource);
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                ZalreRexLogger.i(String.format("加载图片失败，url:%s", url));
                // Every failed address is reported, not just the last; the play type is sent as
                // "4" when MtConfig.playType is live and "5" otherwise.
                ErrorReporter.report(url, "",MtConfig.cid, MtConfig.playType==HtConfig.TYPE_LIVE?"4":"5", MtConfig.pid, MtConfig.rid, MtConfig.xid, MtConfig.hostGroup);

                // 加载失败时依次尝试下一个地址
                if (i < 0 || i >= (urls.size() - 1)) {
                    // With three addresses, failures at index 0 and 1 recurse to 1 and 2; only the
                    // failure at index 2 ends here, reporting that last url.
                    if (listener != null) {
                        listener.onLoadFail(10008, "", url, errorDrawable);
                    }
                } else {
                    loadImageAt(context, urls, i + 1, listener);
                }
            }
        };

        ZalreRexLogger.i(String.format("加载图片，url:%s", url));

        RequestOptions options = new RequestOptions();
        // Each attempt times out after 2500 ms, so three addresses can take about 7.5 seconds
        // before the final failure.
        options.timeout(2500);
        Glide.with(context)
                .asBitmap()
                .load(urls.get(i))
                .apply(options)
                .into(imageTarget);

        if (listener != null) {
            // Fires right after the request is issued, before its outcome, once per attempted
            // address, handing the caller the target of the current attempt.
            listener.onLoad(imageTarget);
        }
    }

    public static interface OnImageLoaderListener {
        void onLoadSuccess(Bitmap bitmap);

        void onLoad(Target imageTarget);

        void onLoadFail(int errorCode, String errorMsg, String url, Drawable errorDrawable);
    }

    /**
     * A non-null context that is not an Activity always counts as alive.
     */
    public static boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }

        return true;
    }

    public ImageLoader(int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit timeUnit) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveTime = keepAliveTime;
        this.timeUnit = timeUnit;
        // With an unbounded queue, tasks queue rather than spawn threads, so the pool never grows
        // past corePoolSize; AbortPolicy's RejectedExecutionException then only comes from a
        // shut-down executor.
        executor = new ThreadPoolExecutor(this.corePoolSize, this.maxPoolSize, this.keepAliveTime, this.timeUnit, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);
    }

    public void remove(Runnable runnable) {
        // Drops a task only while it is still queued and not yet started.
        executor.remove(runnable);
    }
}
