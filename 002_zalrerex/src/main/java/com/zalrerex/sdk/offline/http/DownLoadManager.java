/*
 * Schedules offline download tasks: download puts an id on a waiting list, and
 * prepareDownloadNextTask turns waiting ids into DownloadTasks on the executor while fewer than
 * maxTaskNum run, calling itself again whenever one finishes. Task metadata lives in the static
 * mDownLoadInfoMaps, and its state values drive the rules: 3 waiting, 2 paused, 5 skipped by
 * download and pause, 1 counted as active by pauseAllTask. Each change is posted to the main
 * thread for the observer registered under that id.
 */
package com.zalrerex.sdk.offline.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.offline.DB.DBManager;
import com.zalrerex.sdk.offline.PlaybackCacheUtils;
import com.zalrerex.sdk.offline.mode.DownloadInfoMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ResponseBody;

/**
 * 下载任务调度：同时最多 maxTaskNum 个任务下载，其余等待（state 3）
 */
public class DownLoadManager {
    /**
     * 全部已加载的任务，key 为点播id
     */
    public static Map<String, DownloadInfoMode> mDownLoadInfoMaps = new ConcurrentHashMap<>();

    private static DownLoadManager instance;
    private Context context;
    private TaskExecutor executor = DownloadExecutors.getDefaultPool();
    private int maxTaskNum = 3;
    /**
     * Guarded by this object's monitor; download checks contains first, so an id is queued at most
     * once.
     */
    private final List<String> waitingIds = new ArrayList<>();
    private final Map<String, DownloadTask> runningTasks = new ConcurrentHashMap<>();
    private final Map<String, DownLoadObserver> observers = new ConcurrentHashMap<>();
    /**
     * URLs with a fetch in flight; add returns false for a duplicate, which makes fetchToCache
     * drop the repeat.
     */
    private final Set<String> reloadingUrls = ConcurrentHashMap.newKeySet();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final DownloadTask.DownloadStateListener stateListener = new DownloadTask.DownloadStateListener() {
        @Override
        public void onStateChanged(DownloadInfoMode info) {
            notifyObserver(info);
        }
    };

    private DownLoadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DownLoadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownLoadManager(context);
        }
        return instance;
    }

    public void addDownLoadInfo(DownloadInfoMode mode) {
        mDownLoadInfoMaps.put(mode.id, mode);
    }

    /**
     * 加入等待队列，有空位时开始下载
     */
    public void download(String id) {
        DownloadInfoMode mode = mDownLoadInfoMaps.get(id);
        // The checks and the state change share one lock so two concurrent calls cannot queue the
        // same id twice.
        synchronized (this) {
            if (mode == null || mode.state == 5 || runningTasks.containsKey(id) || waitingIds.contains(id)) {
                return;
            }
            mode.state = 3;
            waitingIds.add(id);
        }
        // The observer gets the shared mode object when the post runs, so it may already see a
        // later state.
        notifyObserver(mode);
        prepareDownloadNextTask();
    }

    /**
     * 开始等待中的任务，直到占满 maxTaskNum
     */
    public synchronized void prepareDownloadNextTask() {
        while (runningTasks.size() < maxTaskNum && !waitingIds.isEmpty()) {
            final String id = waitingIds.remove(0);
            DownloadInfoMode mode = mDownLoadInfoMaps.get(id);
            // Only ids still in state 3 start; any other state drops the id from the queue without
            // a task.
            if (mode == null || mode.state != 3) {
                continue;
            }
            final DownloadTask task = new DownloadTask(context, mode, stateListener);
            // Registered before execute so the running count includes it at once and a second call
            // cannot start the same id.
            runningTasks.put(id, task);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        // The two-argument remove drops only this exact task, so a newer task for
                        // the same id, started after a pause and download, stays registered.
                        runningTasks.remove(id, task);
                        // Refilling from finally frees the slot even when run throws.
                        prepareDownloadNextTask();
                    }
                }
            });
        }
    }

    /**
     * 暂停：正在下载的任务在下一块数据前停下
     */
    public void pause(String id) {
        DownloadInfoMode mode = mDownLoadInfoMaps.get(id);
        if (mode == null || mode.state == 5) {
            return;
        }
        synchronized (this) {
            waitingIds.remove(id);
            // The task is not interrupted here; removal only drops it from runningTasks.
            runningTasks.remove(id);
            mode.state = 2;
        }
        DBManager.getInstance(context).updateDownLoadInfo(id, "" + mode.finishNum, "" + mode.finishSize, mode.state);
        notifyObserver(mode);
    }

    /**
     * 取消：停止任务并删除数据库记录，已下载的文件留在磁盘上
     */
    public void cancel(String id) {
        // Pausing first stops scheduling and saves progress; after the row is deleted, later
        // updateDownLoadInfo calls for this id change no row.
        pause(id);
        DBManager.getInstance(context).deleteDownLoadInfo(id);
    }

    public void pauseAllTask() {
        for (DownloadInfoMode mode : mDownLoadInfoMaps.values()) {
            if (mode.state == 1 || mode.state == 3) {
                pause(mode.id);
            }
        }
    }

    public void startAllTask() {
        for (DownloadInfoMode mode : mDownLoadInfoMaps.values()) {
            // download skips state 5, running and already waiting ids, so those tasks are left
            // unchanged.
            download(mode.id);
        }
    }

    public void removeAllTask() {
        // Iterates over a copy and clears the map only afterwards, because cancel looks each id up
        // in the map through pause.
        for (String id : new ArrayList<>(mDownLoadInfoMaps.keySet())) {
            cancel(id);
        }
        mDownLoadInfoMaps.clear();
    }

    public void initDownLoadThread(int threadNum) {
        // Only later scheduling uses the new pool and cap; tasks already submitted finish on the
        // previous pool.
        executor = DownloadExecutors.getPool(threadNum);
        maxTaskNum = threadNum;
    }

    /**
     * 封面存到任务目录下，取用 PlaybackCacheUtils.resolveCacheFile(context, url, id)
     */
    public void downloadThumbnailImage(DownloadInfoMode mode) {
        fetchToCache(mode.thumbnailImageUrl, mode.id);
    }

    /**
     * 重新下载本地缺失的文件
     */
    public void reloadPlaybackRes(String url, String vid) {
        fetchToCache(url, vid);
    }

    private void fetchToCache(final String url, String vid) {
        final File file = PlaybackCacheUtils.buildMd5CacheFile(url, vid);
        // 同一地址正在下载时不再请求
        if (file == null || file.exists() || !reloadingUrls.add(url)) {
            return;
        }
        HttpApi.download(url, new ApiObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody body) {
                reloadingUrls.remove(url);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    out.write(body.bytes());
                } catch (Exception e) {
                    // Deleting on failure keeps a broken file from passing the exists check in
                    // later calls.
                    file.delete();
                } finally {
                    try {
                        if (out != null) out.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Released on error too, so a later call can retry the same URL.
                reloadingUrls.remove(url);
            }
        });
    }

    public void addObserver(String id, DownLoadObserver observer) {
        // One observer per id; adding another replaces the previous one.
        observers.put(id, observer);
    }

    public void deleteObserver(String id) {
        observers.remove(id);
    }

    public void removeAllObserver() {
        observers.clear();
    }

    /**
     * 状态与进度在主线程通知观察者
     */
    private void notifyObserver(final DownloadInfoMode mode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownLoadObserver observer = observers.get(mode.id);
                if (observer != null) {
                    observer.onUpdate(mode);
                }
            }
        });
    }

    /**
     * 暂停全部任务并释放
     */
    public void destroy() {
        // Downloads are paused, not cancelled, and the static mDownLoadInfoMaps keeps its entries
        // after the instance is dropped.
        pauseAllTask();
        removeAllObserver();
        synchronized (DownLoadManager.class) {
            instance = null;
        }
    }

    /**
     * 下载状态与进度的观察者
     */
    public interface DownLoadObserver {
        void onUpdate(DownloadInfoMode info);
    }
}
