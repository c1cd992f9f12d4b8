/*
 * Downloads every file of one offline task in turn, resumes partly written cache files with HTTP
 * Range requests, and stores progress in the database. run takes the lock on the shared
 * DownloadInfoMode, walks the combined URL list from finishNum, and calls downloadFile for each
 * entry. The code that call returns (0 stop, 1 done, 2 retry the same index, 3 retries used up)
 * drives the loop. Other threads stop or requeue the task by changing info.state, which
 * downloadFile checks between buffers. Progress goes through saveProgress, limited by per-task
 * time and byte counters, and during a transfer the listener hears about it at most about once per
 * second.
 */
package com.zalrerex.sdk.offline.http;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.http.AccessAuthClient;
import com.zalrerex.sdk.log.LogConfig;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.log.UserConfigLogCache;
import com.zalrerex.sdk.offline.DB.DBManager;
import com.zalrerex.sdk.offline.DownloadConfig;
import com.zalrerex.sdk.offline.PlaybackCacheUtils;
import com.zalrerex.sdk.offline.mode.DownloadInfoMode;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadTask implements Runnable {
    private static final String TAG = DownloadTask.class.getName();

    private DownloadStateListener listener;
    private Context context;
    private DownloadInfoMode downloadInfo;
    /**
     * Rebuilt on every run as the simple file URLs followed by the mp4 URLs, so index j and
     * finishNum both count entries in that combined order.
     */
    private List<String> urlList;
    private int downloadResult = 0;// 0-终止下载 1-下载成功 2-重试 3-失败尝试达最大限制
    /**
     * Counts consecutive failures across all files of this task and is reset only by a 200 or 206
     * response; each failure returns 2 until the count reaches 20, and the next failure after that
     * returns 3.
     */
    private int retryCount = 0;
    
    /**
     * Per-task time of the last listener notification during a transfer; a missing entry reads as
     * 0, so the first buffer always notifies.
     */
    private ConcurrentHashMap<String, Long> lastNotifyTimes = new ConcurrentHashMap<String, Long>();
    
    /**
     * Bytes written since the last saveProgress; once this reaches 10 MiB, a database save is
     * forced.
     */
    private volatile long           bytesSinceSave = 0;
    /**
     * Per-task time of the last saveProgress; as with lastNotifyTimes, a missing entry makes the
     * first buffer trigger a save.
     */
    private ConcurrentHashMap<String, Long> lastSaveTimes  = new ConcurrentHashMap<String, Long>();

    public DownloadTask(Context context, DownloadInfoMode downloadInfo, DownloadStateListener listener) {
        this.downloadInfo = downloadInfo;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Quick return without the lock for a null task or one already complete (state 5).
        if (downloadInfo == null || downloadInfo.state == 5) {
            return;
        }
        // The lock makes runs on the same info object take turns and is held for the whole
        // download, so the state is checked again here in case it changed while waiting.
        synchronized (downloadInfo) {
            if (downloadInfo.state == 2 || downloadInfo.state == 4 || downloadInfo.state == 5) {
                // Saving the current state records a stopped, failed or completed task without
                // downloading anything.
                saveProgress(downloadInfo);
                return;
            }
            // 状态置为正在下载
            AccessAuthClient.getInstance().onDownloadStart(downloadInfo);
            downloadInfo.state = 1;
            listener.onStateChanged(downloadInfo);

            // 文件缓存下载

            String sdCard = Environment.getExternalStorageState();
            // Nothing is downloaded unless external storage is mounted.
            if (sdCard.equals(Environment.MEDIA_MOUNTED)) {
                // finishNum counts finished URLs; if it already reaches totalNum, the task is
                // marked complete straight away.
                if (downloadInfo.finishNum < downloadInfo.totalNum) {
                    ZalreRexLogger.i(getLogUser(getTaskId(downloadInfo)), "开始下载" + downloadInfo.id);

                    if (urlList == null) {
                        urlList = new ArrayList<String>();
                    } else {
                        urlList.clear();
                    }
                    urlList.addAll(downloadInfo.simpleFileUrlList);
                    urlList.addAll(downloadInfo.mp4Urllist);

                    // Starting at finishNum skips files finished in an earlier run; the loop is
                    // bounded by the size of urlList, while completion is judged against totalNum.
                    for (int j = downloadInfo.finishNum; j < urlList.size(); j++) {
                        int result = downloadFile(j, downloadInfo);
                        if (result == 0) { // 终止下载
                            // A resume that queued the task again (3) meanwhile keeps it for the next run.
                            if (downloadInfo.state != 3) {
                                downloadInfo.state = 2;
                            }
                            break;
                        } else if (result == 2) // 重试
                        {
                            // Cancels the loop's j++ so the same file is tried again; retryCount
                            // in downloadFile limits how often this repeats.
                            j--;
                        } else if (result == 1) {
                            downloadInfo.finishNum++;
                        } else if (result == 3) // 失败重试达20次
                        {
                            // Progress is still saved below, and the loop ends on its next pass
                            // because downloadFile returns 0 once it sees state 4.
                            downloadInfo.state = 4;
                            listener.onStateChanged(downloadInfo);
                        }

                        // 记录完成进度
                        saveProgress(downloadInfo);
                    }

                    // Completion is judged by finishNum alone; a stopped run leaves it below
                    // totalNum, and the task then waits for another run.
                    if (downloadInfo.finishNum >= downloadInfo.totalNum) {
                        completeDownload(downloadInfo);
                        ZalreRexLogger.i(getLogUser(getTaskId(downloadInfo)), "下载完成" + downloadInfo.id);
                    }

                } else {
                    completeDownload(downloadInfo);
                }
            }
        }
    }
    
    /**
     * Makes a separate GET only to read Content-Length, asking for identity encoding so the length
     * is that of the raw file. It returns 0 for any non-200 code and -1 when the server sends no
     * length. Any failure is rethrown as a new Exception, which downloadFile turns into a retry.
     */
    private static int fetchContentLength(final String sourceUrl) throws Exception {
        int length = 0;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(sourceUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", MtConfig.userAgent);
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestProperty("Accept-Encoding", "identity");
            int code = conn.getResponseCode();
            if (code == 200) {
                length = conn.getContentLength();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            
        }
        return length;
    }

    /**
     * 带详细信息头的下载函数
     * 
     * @param index
     *            下载文件列表ID
     * @param downloadInfo
     *            下载任务对象
     */
    private int downloadFile(int index, DownloadInfoMode downloadInfo) {

        // Returns 0 (stop) before any network work when the task is stopped (2), has failed (4) or
        // already has all its files.
        if ((downloadInfo.state == 2 || downloadInfo.state == 4) || downloadInfo.finishNum >= downloadInfo.totalNum) {
            return 0;
        }
        // Reset on each call so that paths which set no code, such as a stop inside the read loop,
        // report 0.
        downloadResult = 0;
        int contentLength = 0;
        String fileUrl = urlList.get(index);
        HttpURLConnection conn = null;
        RandomAccessFile accessFile = null;
        InputStream inputStream = null;
        try {
            // 1.预请求文件长度
            contentLength = fetchContentLength(fileUrl);
            // 2.初始化本地文件，无法获取文件长度时不续传
            long downloadSize = 0;
            File localFile = null;
            // An existing cache file for this URL and task holds the bytes of an earlier attempt,
            // and its length becomes the resume offset.
            if ((localFile = PlaybackCacheUtils.buildMd5CacheFile(fileUrl, downloadInfo.id)) != null && localFile.exists()) {
                downloadSize = localFile.length();
            }
            // 3.正式下载
            URL url = new URL(fileUrl);
            conn = (HttpURLConnection) url.openConnection();

            // A known length makes resuming possible; e.g. 4000 bytes on disk of 10000 sends range
            // bytes=4000-, and a 206 answer then carries the last 6000 bytes.
            if (contentLength > 0) {
                // 文件已下载完成
                if (downloadSize >= contentLength) {
                    // The file is already whole, so it counts as done without reading any
                    // response.
                    downloadResult = 1;
                    return downloadResult;
                }

                // 断点续传
                if (downloadSize > 0 && downloadSize < contentLength) {
                    conn.setRequestProperty("range", "bytes=" + downloadSize + "-");
                }
            } else {
                // Without a known length a partial file can't be resumed, so its bytes are taken
                // off finishSize and the download starts again from 0.
                if (downloadSize > 0) {
                    downloadInfo.finishSize -= downloadSize;
                    downloadSize = 0;
                    localFile.delete();
                }
            }

            conn.setRequestProperty("User-Agent", MtConfig.userAgent);
            conn.setConnectTimeout(DownloadConfig.timeout);
            conn.setReadTimeout(DownloadConfig.timeout);
            conn.setRequestMethod("GET");
            conn.connect();

            int code = 0;
            // A stop requested while connecting ends the call before the response is read.
            if (downloadInfo.state == 2 || downloadInfo.state == 4) {
                saveProgress(downloadInfo);
                downloadResult = 0;
                return downloadResult;
            }
            code = conn.getResponseCode();
            // Both a full (200) and a partial (206) answer count as success and clear the count of
            // consecutive failures.
            if (code == 200 || code == 206) {
                retryCount = 0;
                inputStream = conn.getInputStream();

                // 拼接响应头信息
                StringBuilder headBuilder = new StringBuilder();
                Map<String, List<String>> headParams = conn.getHeaderFields();
                Set<String> headKeys = headParams.keySet();
                // Every response header is flattened into key:value pairs joined by commas, which
                // writeHeaderInfo then stores with the cache file.
                for (String key : headKeys) {
                    String headEntry = conn.getHeaderField(key);
                    headBuilder.append(key).append(":")
                            .append(headEntry).append(",");
                }
                // 用以写入文件的数据
                byte buffer[] = new byte[1024];
                accessFile = new RandomAccessFile(localFile, "rw");

                // 写入响应头信息
                PlaybackCacheUtils.writeHeaderInfo(localFile, headBuilder.toString());

                // A server that ignores the range answers 200 with the whole file, which is
                // written again from 0.
                if (code == 200 && downloadSize > 0) {
                    // E.g. with 4000 bytes on disk and a 200 reply, finishSize drops by 4000 and
                    // then grows by the full 10000 as they are written, so no byte is counted
                    // twice.
                    downloadInfo.finishSize -= downloadSize;
                    downloadSize = 0;
                }
                // Writing continues at the resume offset, or at 0 for a new or restarted file.
                accessFile.seek(downloadSize);

                int length = 0;
                while ((length = inputStream.read(buffer)) != -1) {
                    // The state is checked once per buffer of up to 1024 bytes, so a stop takes
                    // effect within one read.
                    if (downloadInfo.state == 2 || downloadInfo.state == 4) {
                        saveProgress(downloadInfo);
                        downloadResult = 0;
                        break;
                    }
                    accessFile.write(buffer, 0, length);
                    downloadInfo.finishSize += length;
                    bytesSinceSave += length;
                    
                    long now = System.currentTimeMillis();
                    long lastNotifyTime = lastNotifyTimes.containsKey(downloadInfo.id) ? lastNotifyTimes.get(downloadInfo.id) : 0L;
                    long lastSaveTime = lastSaveTimes.containsKey(downloadInfo.id) ? lastSaveTimes.get(downloadInfo.id) : 0L;

                    // Notifies at most once per second per task, setting state 1 again each time.
                    if (now - lastNotifyTime > 1000) {
                        downloadInfo.state = 1;
                        listener.onStateChanged(downloadInfo);
                        lastNotifyTimes.put(downloadInfo.id, now);
                    }

                    // 每10M或5秒写入一次数据库
                    if (bytesSinceSave >= 10 * 1024 * 1024 || (now - lastSaveTime) > 5000) {
                        // 10 * 1024 * 1024 is 10485760 bytes; a missing save time reads as 0, so
                        // the first buffer of a task also triggers a save.
                        saveProgress(downloadInfo);
                    }
                }
                // Only a read loop that reached end of stream with state still 1 counts as
                // finished; a stop or requeue during the read leaves the result at 0.
                if (downloadInfo.state == 1) {
                    downloadResult = 1;
                }
            } else if (code == 416) { // 416 Requested Range Not Satisfiable
                // A 416 means the requested range starts outside the file, which is taken here to
                // mean the file is already complete.
                downloadResult = 1;
            } else {
                // With retryCount at 20 this failure is final (3); below that the count rises and
                // 2 tells run to retry the same index.
                if (retryCount >= 20) {
                    downloadResult = 3;
                    ZalreRexLogger.e("retry fail:code:" + code + ",url:" + fileUrl);
                } else {
                    retryCount++;
                    downloadResult = 2;
                }
            }

        } catch (Exception e) {
            ZalreRexLogger.e(e.toString());
            e.printStackTrace();
            // Exceptions, including those from fetchContentLength, use up the same retry budget as
            // bad status codes.
            if (retryCount >= 20) {
                downloadResult = 3;
            } else {
                retryCount++;
                downloadResult = 2;
            }
        } finally {
            // The connection is released on every path, including the early returns above.
            if (conn != null) {
                conn.disconnect();
            }
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return downloadResult;
    }
        
    private void saveProgress(DownloadInfoMode info) {
        // Writes finishNum, finishSize and state into the task's database row; resetting both save
        // counters afterwards also pushes back the next periodic save.
        DBManager.getInstance(context).updateDownLoadInfo(info.id, "" + info.finishNum, "" + info.finishSize, info.state);
        bytesSinceSave = 0;
        lastSaveTimes.put(info.id, System.currentTimeMillis());
    }
    
    private void completeDownload(DownloadInfoMode info) {
        // 状态置为下载完成
        info.finishSize = info.totalSize;
        info.state = 5;
        // The save happens before the listener and auth callbacks run, so the complete state is
        // already in the database when they do.
        saveProgress(info);
        listener.onStateChanged(info);
        AccessAuthClient.getInstance().onDownloadComplete(info);
        AccessAuthClient.getInstance().onTaskComplete(info.id);
    }
    
    private static LogConfig.User getLogUser(String taskId) {
        // Returns null for an empty id, or else the log settings cached under that task id.
        return TextUtils.isEmpty(taskId) ? null : UserConfigLogCache.get(taskId);
    }
    
    private static String getTaskId(DownloadInfoMode info) {
        return info == null ? "" : info.id;
    }
    
    /**
     * 下载状态监听
     *
     */
    public interface DownloadStateListener {
        /**
         * Called on the thread running the task while it holds the lock on info, with the same
         * object that the download keeps updating.
         */
        void onStateChanged(DownloadInfoMode info);
    }
}
