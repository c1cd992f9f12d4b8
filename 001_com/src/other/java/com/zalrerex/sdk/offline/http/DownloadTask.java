/*
 * Runs one offline-download job on whatever thread executes run(). It walks the job's simple-file
 * URLs followed by its MP4 URLs, starting at index finishNum and, within a file, at the byte
 * length already on disk through an HTTP Range request. Each per-file result from downloadUrl (0
 * stop, 1 done, 2 retry, 3 give up) moves the index, changes the state on the shared
 * DownloadInfoMode and triggers a DBManager progress write. Setting mode.state to 2 or 4 from
 * outside stops the work, since both loops poll it between steps. StateCallback hears progress at
 * most about once a second while bytes flow, plus on start, give-up and completion.
 */
package com.zalrerex.sdk.offline.http;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.http.HttpManager;
import com.zalrerex.sdk.log.LogConfig;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.log.UserConfigLogCache;
import com.zalrerex.sdk.offline.DB.DBManager;
import com.zalrerex.sdk.offline.DownloadKeys;
import com.zalrerex.sdk.offline.OfflineDownloadManager;
import com.zalrerex.sdk.offline.mode.DownloadInfoMode;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 线程下载任务：暂停、下载、完成、等待
 * 状态值：1 下载中，2 暂停，4 等待，5 完成
 */

public class DownloadTask implements Runnable {
    /**
     * Shared with the callback and with DBManager writes; its state, finishNum and finishSize are
     * both read and changed here while the lock on it is held in run().
     */
    private DownloadInfoMode mode;
    private Context context;

    /**
     * Rebuilt on every run in a fixed order, simple files first and then MP4s, because finishNum
     * is used as an index into this combined list.
     */
    private List<String> urlList;

    /**
     * Kept in a field, not a local, so the finally block in downloadUrl can return whatever value
     * the try or catch branch last set.
     */
    private int result = 0;//0 暂停或未执行  1 当前文件下载完成  2 需重试  3 重试超过20次
    /**
     * Counts consecutive failures across all files of this task; only a 200 or 206 response resets
     * it to 0.
     */
    private int retryCount = 0;

    /**
     * Per-id time of the last progress callback, so onUpdate during the read loop fires only when
     * more than 1000 ms have passed.
     */
    private ConcurrentHashMap<String, Long> lastUpdateTimes = new ConcurrentHashMap<String, Long>();
    private StateCallback callback;
    
    // 分片节流相关
    private volatile long bytesSinceCheck = 0;
    /**
     * Per-id time of the last database write; saveProgress stamps it and the read loop compares it
     * against a 5000 ms gap.
     */
    private ConcurrentHashMap<String, Long> lastSaveTimes = new ConcurrentHashMap<String, Long>();

    public DownloadTask(Context context, DownloadInfoMode mode, StateCallback callback) {
        this.mode = mode;
        this.context = context;
        this.callback = callback;
    }

    /**
     * The unlocked check at the top skips finished jobs cheaply; the check inside the lock catches
     * a pause or wait set before this thread got the lock.
     */
    @Override
    public void run() {

        if (mode.state == 5) {
            return;//该任务已标记为完成，不再执行下载
        }

        synchronized (mode) {//同步任务，防止相同任务同时下载
            if (mode.state == 2 || mode.state == 4 || mode.state == 5) {
                saveProgress(mode);
                return;//该任务已经请求暂停或者处于等待状态，直接将目前进度写入并返回
            }
            ZalreRexLogger.i(getLogUser(getLogTag(mode)), "任务开始下载");

            // The job is registered with HttpManager and marked running, with one callback, before
            // any storage check, so it shows as state 1 even if storage is not mounted and nothing
            // further happens.
            HttpManager.getInstance().startDownload(mode);
            mode.state = 1;
            callback.onUpdate(mode);

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (mode.finishNum < mode.totalNum) {
                    //上次下载进度与总进度不等，继续下载
                    if (urlList == null) {
                        urlList = new ArrayList<>();
                    } else {
                        urlList.clear();
                    }
                    urlList.addAll(mode.simpleFileUrlList);
                    urlList.addAll(mode.mp4Urllist);

                    // Example: with three simple files, two MP4s and finishNum 2, the loop starts
                    // at the third simple file, index 2.
                    for (int i = mode.finishNum; i < urlList.size(); i++) {
                        int result = downloadUrl(i, mode);
                        if (result == 0) {
                            mode.state = 2;//暂停
                            ZalreRexLogger.i(getLogUser(getLogTag(mode)), "任务暂停");
                            break;
                        }
                        // Stepping back one cancels the loop's i++, so the same URL is tried
                        // again; downloadUrl caps this at about twenty failures in a row.
                        if (result == 2) {
                            // 重试：回退索引
                            i = i - 1;
                        } else if (result == 1) {//下载完成
                            mode.finishNum++;
                        } else if (result == 3) {//重试超过20次，转为等待
                            mode.state = 4;
                            callback.onUpdate(mode);
                        }
                        saveProgress(mode);
                    }
                    // A pause, or a list still not fully counted, leaves the job unfinished; only
                    // a full count reaches finishDownload.
                    if (mode.finishNum < mode.totalNum) {//该任务暂停，没有执行完毕
                        return;//该任务暂停，没有执行完毕
                    }
                }
                finishDownload(mode);
                ZalreRexLogger.i(getLogUser(getLogTag(mode)), "任务下载完成");
            }
        }
    }

    /**
     * Probes the size with a separate GET request; any status other than 200 yields 0, and a
     * missing length header yields the -1 that getContentLength reports.
     */
    private static int getContentLength(String downloadUrl) throws Exception {
        int length = 0;

        URL url;
        HttpURLConnection connection = null;
        try {
            url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", MtConfig.userAgent);
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            // Identity encoding keeps the server from compressing the body, so the reported length
            // matches the bytes that will be written to disk.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                length = connection.getContentLength();//文件的总大小
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown with only its message; downloadUrl's catch counts it as
            // one failed attempt.
            throw new Exception(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return length;
    }

    /**
     * 下载相应文件
     *
     * @param position 文件在下载列表中的位置
     * @return 0 暂停或无需下载，1 下载完成，2 需重试，3 重试超过20次
     */

    private int downloadUrl(int position, DownloadInfoMode mode) {
        if (mode.state == 2 || mode.state == 4) {
            return 0;
        }

        if (mode.finishNum >= mode.totalNum) {//该任务已经完成
            return 0;
        }

        // Reset per call so an earlier file's outcome cannot leak into this one.
        result = 0;

        String downloadUrl = urlList.get(position);

        HttpURLConnection connection = null;
        RandomAccessFile raf = null;
        InputStream is = null;

        try {//启动线程下载
            int contentLength = getContentLength(downloadUrl);

            File file = null;
            long lastDownloadLength = 0;//上次下载进度
            // The size of a partial file on disk is the resume offset; a missing file means
            // starting at byte 0.
            if ((file = OfflineDownloadManager.getLocalFile(downloadUrl, mode.id)) != null && file.exists()) {
                lastDownloadLength = file.length();
            }
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            // With no usable size the partial file cannot be checked against an end, so its bytes
            // are removed from finishSize and the file is deleted to restart from 0.
            if (contentLength <= 0) {
                if (lastDownloadLength > 0) {
                    ZalreRexLogger.i(getLogUser(getLogTag(mode)), "出错了");
                    mode.finishSize = mode.finishSize - lastDownloadLength;
                    lastDownloadLength = 0;
                    file.delete(); //已经下载了一部分内容，但获取不到文件大小，重新下载
                }

            } else {
                // Example: contentLength 5000 and 5000 bytes on disk means the file is complete
                // and no request body is read; with 2000 on disk the header becomes "bytes=2000-".
                if (lastDownloadLength >= contentLength) {
                    result = 1;
                    return result;
                }

                if (lastDownloadLength > 0 && lastDownloadLength < contentLength) {//上次下载进度
                    connection.setRequestProperty("range", "bytes=" + lastDownloadLength + "-");
                }
            }

            connection.setRequestProperty("User-Agent", MtConfig.userAgent);
            connection.setConnectTimeout(DownloadKeys.TIMEOUT);
            connection.setReadTimeout(DownloadKeys.TIMEOUT);
            connection.setRequestMethod("GET");
            connection.connect();

            // Checked again after the connect, which can block up to the timeout, so a pause
            // requested meanwhile is honored before any bytes are read.
            if (mode.state == 2 || mode.state == 4) {
                saveProgress(mode);
                result = 0;
                return result;//该任务暂停，没有执行完毕
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_PARTIAL || responseCode == HttpURLConnection.HTTP_OK) {
                retryCount = 0;
                is = connection.getInputStream();

                // Every response header is joined as key:value pairs with trailing commas and
                // saved next to the file.
                StringBuilder headerBuilder = new StringBuilder("");
                Map<String, List<String>> headers = connection.getHeaderFields();
                Set<String> headerSet = headers.keySet();
                Iterator<String> headerSetIter = headerSet.iterator();
                while (headerSetIter.hasNext()) {
                    String headerKey = headerSetIter.next();
                    String headerValue = connection.getHeaderField(headerKey);
                    headerBuilder.append(headerKey).append(":").append(headerValue).append(",");
                }

                byte[] buffer = new byte[1024];
                int len = 0;

                raf = new RandomAccessFile(file, "rw");

                OfflineDownloadManager.saveHeaders(file, headerBuilder.toString());

                // A 200 answer ignored the range and sends the whole file, so it is written from 0
                // and the stored bytes are taken off finishSize.
                if (responseCode == HttpURLConnection.HTTP_OK && lastDownloadLength > 0) {
                    mode.finishSize = mode.finishSize - lastDownloadLength;
                    lastDownloadLength = 0;
                }
                // Writes continue at the resume offset, or at 0 after a full 200 response.
                raf.seek(lastDownloadLength);

                while ((len = is.read(buffer)) != -1) {
                    // Polled once per 1024-byte read, so a pause takes effect within one buffer.
                    if (mode.state == 2 || mode.state == 4) {
                        //该任务暂停，没有执行完毕
                        saveProgress(mode);
                        result = 0;
                        break;
                    }
                    raf.write(buffer, 0, len);
                    mode.finishSize += len;
                    
                    // 分片节流：按时间或字节阈值持久化
                    bytesSinceCheck += len;
                    // The first chunk finds no stored times, so both a callback and a save happen
                    // at once. After that a save happens every 10 MiB (10485760 bytes) or every 5
                    // seconds, whichever comes first; at 1024 bytes per read, 10 MiB is 10240
                    // reads.
                    long now = System.currentTimeMillis();
                    long lastUpdate = lastUpdateTimes.containsKey(mode.id) ? lastUpdateTimes.get(mode.id) : 0L;
                    long lastSave = lastSaveTimes.containsKey(mode.id) ? lastSaveTimes.get(mode.id) : 0L;
                    // 每秒回调一次进度更新
                    if ((now - lastUpdate) > 1000) {
                        mode.state = 1;
                        callback.onUpdate(mode);
                        lastUpdateTimes.put(mode.id, now);
                    }
                    // 超过10MB或距离上次保存>5秒，写一次进度
                    if (bytesSinceCheck >= (long) (10 * 1024 * 1024) || (now - lastSave) > 5000) {
                        saveProgress(mode);
                    }
                }

                // Only a read loop that ended with the stream still in state 1 counts as done; a
                // break for pause leaves result at 0.
                if (mode.state == 1) {
                    result = 1;
                }

            } else if (responseCode == 416) {
                // For a 416 response the caller's finishNum++ cancels this decrement, so finishNum
                // stays the same while the loop index still moves to the next URL.
                mode.finishNum -= 1;
                result = 1;
            } else {
                // Failures 1 through 20 in a row return 2 for a retry; the next one returns 3 and
                // the caller sets state 4.
                if (retryCount >= 20) {
                    result = 3;
                } else {
                    retryCount++;
                    result = 2;
                    ZalreRexLogger.i(getLogUser(getLogTag(mode)), responseCode + "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZalreRexLogger.e(getLogUser(getLogTag(mode)), e.getMessage());
            if (retryCount >= 20) {//超过下载次数超过20次
                result = 3;
            } else {
                retryCount++;
                result = 2;
            }
        } finally {
            // Because this block ends with return result, the caller always gets the field's
            // current value, including for the early returns inside try, which set result first.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ZalreRexLogger.e(getLogUser(getLogTag(mode)), e.getMessage());
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ZalreRexLogger.e(getLogUser(getLogTag(mode)), e.getMessage());
            }
            // 任何情况下都返回当前结果
            return result;
        }
    }

    private void saveProgress(DownloadInfoMode mode) {
        // finishNum and finishSize are stored as strings along with the state, keyed by the job
        // id.
        DBManager.getInstance(context).updateDownLoadInfo(mode.id, mode.finishNum + "", mode.finishSize + "", mode.state);
        // Resetting the byte counter and stamping the time restart both save thresholds after
        // every write, whatever triggered it.
        bytesSinceCheck = 0;
        lastSaveTimes.put(mode.id, System.currentTimeMillis());
    }

    private void finishDownload(DownloadInfoMode mode) {
        // finishSize is forced to totalSize so that counting differences, such as bytes removed
        // for restarted files, do not leave the finished job below 100 percent.
        mode.finishSize = mode.totalSize;
        mode.state = 5;
        saveProgress(mode);
        callback.onUpdate(mode);
        // The final state is persisted and reported before HttpManager updates the job and then
        // removes it by id.
        HttpManager.getInstance().updateDownload(mode);
        HttpManager.getInstance().removeDownload(mode.id);
    }

    /**
     * Called on the thread running run(), with the same mutable DownloadInfoMode this task is
     * changing.
     */
    public interface StateCallback {
        void onUpdate(DownloadInfoMode mode);
    }

    /**
     * 获取日志用户信息
     *
     * @param tag 来自当前对象的日志标记
     * @return 缓存的日志用户信息，没信息返回null
     */
    private static LogConfig.User getLogUser(String tag) {
        // An empty tag skips the cache lookup and gives a null user.
        return TextUtils.isEmpty(tag) ? null : UserConfigLogCache.get(tag);
    }

    /**
     * 获取当前保存日志标记
     *
     * @param downloadInfoMode 来自当前对象
     * @return 当前保存日志标记
     */
    private static String getLogTag(DownloadInfoMode downloadInfoMode) {
        // A null mode gives an empty tag, which getLogUser turns into a null user.
        return downloadInfoMode == null
                ? ""
                : downloadInfoMode.id;
    }
}
