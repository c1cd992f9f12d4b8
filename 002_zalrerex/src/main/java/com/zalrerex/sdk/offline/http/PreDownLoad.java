/*
 * Manages offline courseware downloads. It loads saved tasks from the database into a shared list,
 * registers new tasks by fetching a preload description from the server and storing it, and
 * forwards start, pause, cancel and observer calls to DownLoadManager. State is split between the
 * static downloadList, the per-instance playbackIdList and DownLoadManager's static
 * mDownLoadInfoMaps, which loadDownloadInfo fills and most lookups read first. The constructor
 * reads the database through init, and later readers call init again only while the initialized
 * flag is false. appendDownloadTask runs its request on a pool thread and reports back through
 * callbackHandler, so a task is normally appended before startDownload is called with the same id.
 */
package com.zalrerex.sdk.offline.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.offline.DB.DBManager;
import com.zalrerex.sdk.offline.DB.FileInfo;
import com.zalrerex.sdk.offline.PlaybackCacheUtils;
import com.zalrerex.sdk.offline.DownloadConfig;
import com.zalrerex.sdk.offline.mode.DownloadInfoMode;
import com.zalrerex.utils.CommonUtil;
import com.zalrerex.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线课件下载管理
 */

public class PreDownLoad {
    /**
     * These are message codes for callbackHandler. OutMemory_Code and IOException_Code are also
     * passed to the listener as the failure code.
     */
    public final static int Success_Code = 1;
    public final static int OutMemory_Code = 2;
    public final static int IOException_Code = 3;

    /**
     * The list is static, so each new instance replaces it, and init clears and refills it from
     * the database records.
     */
    public static List<DownloadInfoMode> downloadList;//全局下载的集合
    /**
     * Holds the ids read from the database in init. startDownload adds to it, and deleteDownload
     * and removeAllTask remove from it.
     */
    private List<String> playbackIdList;
    private Context appContext;//全局上下文
    /**
     * Volatile, so the unsynchronized checks before calling init see the write made inside the
     * synchronized init.
     */
    private volatile boolean initialized = false;
    /**
     * Each constructor call overwrites this, so getInstance returns null until an instance has
     * been created.
     */
    private static PreDownLoad instance;//最近创建的实例（HtSdk、PlaybackManager 由此读取下载信息）

    /**
     * A Handler built without a Looper argument binds to the creating thread's looper, so that
     * thread must have one, and listener callbacks run on it.
     */
    private Handler callbackHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The listener may be null, so each case checks it before calling.
            OnappendDownloadListener callback = (OnappendDownloadListener) msg.obj;
            switch (msg.what) {
                case Success_Code:
                    if (callback != null) {
                        callback.success();
                    }
                    break;
                case OutMemory_Code:
                    if (callback != null) {
                        callback.fail(OutMemory_Code, "Not enough memory");
                    }
                    break;
                case IOException_Code:
                    if (callback != null) {
                        // The text comes from the Bundle filled in appendDownloadTask's catch
                        // block, and it is empty when the exception had no message.
                        callback.fail(IOException_Code, msg.getData().getString("exception"));
                    }
                    break;
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing on a
            // plain Handler.
            return false;
        }
    });

    public PreDownLoad(Context context) {
        // The application context is kept so that the static instance does not hold a short-lived
        // Activity.
        appContext = context.getApplicationContext();
        // Replacing the static list means a list returned by an earlier instance's getDownloadList
        // is no longer updated.
        downloadList = new ArrayList<>();
        this.init();
        // The instance is published only after init has filled both lists.
        instance = this;
    }

    public static PreDownLoad getInstance() {
        return instance;
    }

    /**
     * 开始下载
     */
    public void startDownload(String playbackId) {
        if (!initialized) {
            init();
        }

        // A cached entry means the task is already known. Only an unknown id is loaded from the
        // database, added to both lists and has its thumbnail fetched.
        DownloadInfoMode downloadInfoMode = DownLoadManager.mDownLoadInfoMaps.get(playbackId);
        if (downloadInfoMode == null) {
            downloadInfoMode = this.getDownLoadInfoMode(playbackId);
            if (downloadInfoMode == null) {
                // Nothing is downloaded when the database has no record for the id or its saved
                // JSON cannot be parsed, so appendDownloadTask must have succeeded for this id
                // first.
                return;
            }
            // The contains checks stop the same id from being listed twice when it is started
            // again.
            if (!playbackIdList.contains(playbackId)) {
                playbackIdList.add(playbackId);
            }
            if (!downloadList.contains(downloadInfoMode)) {
                downloadList.add(downloadInfoMode);
            }
            this.downloadThumbnailImage(downloadInfoMode);
        }

        // This runs for tasks that were already cached and for tasks that were just loaded.
        DownLoadManager.getInstance(appContext).download(playbackId);
    }

    /**
     * 暂停对应id的下载任务
     */
    public void pauseDownload(String playbackId) {
        DownLoadManager.getInstance(appContext).pause(playbackId);
        // Once this task is paused, DownLoadManager is asked to prepare its next task.
        DownLoadManager.getInstance(appContext).prepareDownloadNextTask();
    }

    /**
     * 取消对应id的下载任务
     */
    public void cancelDownload(String playbackId) {
        DownLoadManager.getInstance(appContext).cancel(playbackId);
    }

    /**
     * 暂停全部下载
     */
    public void pauseAllDownload() {
        DownLoadManager.getInstance(appContext).pauseAllTask();
    }

    /**
     * 开始所有下载
     */
    public void startAllDownload() {
        DownLoadManager.getInstance(appContext).startAllTask();
    }

    /**
     * 删除所有下载任务
     */
    public void removeAllTask() {
        DownLoadManager.getInstance(appContext).removeAllTask();
        playbackIdList.clear();
        downloadList.clear();
    }

    /**
     * 从下载任务列表中删除指定id,并删除下载好的离线课件
     */
    public void deleteDownload(String playbackId) {
        // The lookup happens before the map entry is removed at the end. An unknown id gives null,
        // and the list check then normally finds nothing.
        DownloadInfoMode mode = DownLoadManager.mDownLoadInfoMaps.get(playbackId);
        if (playbackIdList.contains(playbackId)) {
            playbackIdList.remove(playbackId);
        }
        if (downloadList.contains(mode)) {
            downloadList.remove(mode);
        }
        // The task folder is the root folder plus the id, the same path appendDownloadTask checks.
        // Files are deleted before the task is cancelled.
        PlaybackCacheUtils.deleteRecursively(DownloadConfig.rootFolderPath + "/" + playbackId);
        DownLoadManager.getInstance(appContext).cancel(playbackId);
        // With the cache entry dropped, a later getDownLoadInfoMode reads the record from the
        // database again.
        DownLoadManager.mDownLoadInfoMaps.remove(playbackId);
    }

    /**
     * 初始化数据
     */
    private synchronized void init() {
        // Together with synchronized, this check makes concurrent first calls load the database
        // only once.
        if (initialized) return;

        // This replaces the list object, so a list handed out earlier by getPlaybackIdList keeps
        // the old contents.
        playbackIdList = DBManager.getInstance(appContext).getAllId();
        downloadList.clear();
        for (int i = 0; i < playbackIdList.size(); i++) {
            // Each loaded record is also registered with DownLoadManager. Records that fail to
            // parse are skipped, so downloadList can be shorter than playbackIdList.
            DownloadInfoMode downloadInfoMode = loadDownloadInfo(playbackIdList.get(i));
            if (downloadInfoMode != null) {
                downloadList.add(downloadInfoMode);
            }
        }
        initialized = true;
    }

    /**
     * 返回当前存在的下载列表
     */
    public List<DownloadInfoMode> getDownloadList() {
        if (!initialized) {
            init();
        }
        /*
         * 初始化日志统计模块
         */
        if (downloadList != null && downloadList.size() > 0) {
            // Logging is set up with the first task's token only, and this repeats on every call
            // while the list is non-empty.
            DownloadInfoMode infoMode = downloadList.get(0);
            if (infoMode != null) {
                String userAgent = CommonUtil.getUserAgent(appContext);
                StringBuilder builder = new StringBuilder();
                if (!TextUtils.isEmpty(userAgent)) {
                    builder.append(userAgent);
                }
                // The fixed SDK suffix is added even when no device user agent is found, so the
                // header is never empty.
                builder.append(" Example-android-sdk/3.4.4");
                // appendDownloadTask sends this value as its User-Agent header.
                MtConfig.userAgent = builder.toString();
                /*
                 * 保存统计信息的token
                 */
                ZalreRexLogger.init(appContext, infoMode.token);
            }
        }
        return downloadList;
    }

    /**
     * 根据 id 返回 DownloadInfoMode 缓存
     */
    public DownloadInfoMode getDownLoadInfo(String id) {
        if (!initialized) {
            init();
        }
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        // Only the cache is consulted, unlike getDownLoadInfoMode, so an id that has not been
        // loaded yet returns null.
        DownloadInfoMode downloadInfoMode = DownLoadManager.mDownLoadInfoMaps.get(id);
        if (downloadInfoMode != null) {
            return downloadInfoMode;
        }
        return null;
    }

    /**
     * 返回下载任务id集合
     */
    public List<String> getPlaybackIdList() {
        if (!initialized) {
            init();
        }
        // Returns the live list, not a copy, so callers see later additions and removals.
        return playbackIdList;
    }

    /**
     * 下载缩略图,封面
     */
    public void downloadThumbnailImage(DownloadInfoMode mode) {
        DownLoadManager.getInstance(appContext).downloadThumbnailImage(mode);
    }

    /**
     * The flag is set inside the pool task and cleared in its finally block. Calls made while a
     * request is running are ignored and get no callback.
     */
    private boolean appending = false;

    /**
     * 追加下载任务,正在追加时重复调用将被忽略
     */
    public void appendDownloadTask(final String token, final String playbackId, @Nullable final String title,@Nullable final String thumb, final OnappendDownloadListener listener) {
        if (appending) return;
        DownloadExecutors.getDefaultPool().execute(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                ByteArrayOutputStream arrayOutputStream = null;
                appending = true;
                try {
                    // The token goes in the query string. The log line below prints only the
                    // protocol, host and path, leaving the query out.
                    URL url = new URL(String.format(HttpApi.baseUrl + "/live/preLoad.php?access_token=%s", new Object[]{token}));
                    LogUtil.e("下载url", url.getProtocol() + "://" + url.getHost() + url.getPath());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent",MtConfig.userAgent);
                    // The same value is used for the connect and read timeouts, in milliseconds as
                    // set by setConnectTimeOut.
                    conn.setConnectTimeout(DownloadConfig.connectTimeout);
                    conn.setReadTimeout(DownloadConfig.connectTimeout);
                    conn.setRequestMethod("GET");
                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        inputStream = conn.getInputStream();
                        arrayOutputStream = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int len;
                        // The whole body is buffered in 1 KB chunks.
                        // ByteArrayOutputStream.toString then decodes it with the platform default
                        // charset.
                        while ((len = inputStream.read(buf)) != -1) {
                            arrayOutputStream.write(buf, 0, len);
                        }
                        arrayOutputStream.flush();
                        String response = arrayOutputStream.toString();
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject info = jsonObject.optJSONObject("info");
                        // filesize is read as a string and parsed just below. A missing or
                        // non-numeric value throws NumberFormatException, which the catch block
                        // reports with IOException_Code.
                        String fileSize = info.optString("filesize");
                        long availableStorage = PlaybackCacheUtils.getAvailableExternalStorage();
                        // For example, with 500 bytes free and a filesize of 300, the task is
                        // stored. With equal values it fails with OutMemory_Code.
                        if (availableStorage > Long.parseLong(fileSize)) {
                            File oldFile = new File(DownloadConfig.rootFolderPath + "/" + playbackId);
                            // A leftover folder with no database record is deleted. A folder that
                            // has a record is kept, so partly downloaded files survive when the
                            // task is appended again.
                            if (oldFile.exists()) {
                                FileInfo savedInfo = DBManager.getInstance(appContext).getDownInfos(playbackId);
                                if(savedInfo == null){
                                   PlaybackCacheUtils.deleteRecursively(DownloadConfig.rootFolderPath + "/" + playbackId);
                                }
                            }
                            if (!TextUtils.isEmpty(response)) {
                                // The raw JSON is stored whole, and loadDownloadInfo later parses
                                // it with parseJson.
                                DBManager.getInstance(appContext).addDownLoadInfo(playbackId, token, response,title,thumb);
                                Message msg = callbackHandler.obtainMessage();
                                msg.obj = listener;
                                msg.what = Success_Code;
                                callbackHandler.sendMessage(msg);
                            }
                        } else {
                            // Too little free storage is reported with OutMemory_Code.
                            Message msg = callbackHandler.obtainMessage();
                            msg.obj = listener;
                            msg.what = OutMemory_Code;
                            callbackHandler.sendMessage(msg);
                        }
                    } else {
                        // A non-200 response reaches the listener on the handler's thread too,
                        // with no null check, so the listener must be non-null here.
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.fail(code, "获取数据失败");
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure lands here, whether a bad URL, an I/O error, a JSON error or a
                    // number format error, and it is reported with IOException_Code.
                    Message msg = callbackHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    msg.obj = listener;
                    msg.what = IOException_Code;
                    if (e.getMessage() == null) {
                        bundle.putString("exception", "");
                    } else {
                        bundle.putString("exception", e.getMessage());
                    }
                    msg.setData(bundle);
                    callbackHandler.sendMessage(msg);
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (arrayOutputStream != null) {
                        try {
                            arrayOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Clearing the flag in finally means a failed request does not block later
                    // append calls.
                    appending = false;
                }
            }
        });
    }

    /**
     * 追加下载,下载是否成功的回调
     */
    public interface OnappendDownloadListener {
        void success();

        /**
         * code is OutMemory_Code, IOException_Code, or the HTTP status of a non-200 response.
         */
        void fail(int code, String msg);
    }

    /**
     * 添加DownLoadObserver
     */
    public void addDownLoadObserver(String playbackId, DownLoadManager.DownLoadObserver observer) {
        DownLoadManager.getInstance(appContext).addObserver(playbackId, observer);
    }

    /**
     * 删除指定 playbackId 的 Observer
     */
    public void removeObserver(String playbackId) {
        DownLoadManager.getInstance(appContext).deleteObserver(playbackId);
    }

    /**
     * 删除所有 Observer
     */
    public void removeAllObserver() {
        DownLoadManager.getInstance(appContext).removeAllObserver();
    }

    /**
     * 释放资源
     */
    public void destroy() {
        // The null check makes repeated calls do nothing. Afterwards, other methods pass a null
        // context to DownLoadManager.getInstance.
        if (appContext != null) {
            DownLoadManager.getInstance(appContext).destroy();
            appContext = null;
        }
    }

    /**
     * 初始化下载线程
     *
     * @param threadNum 下载线程数
     */
    public void initDownLoadThread(int threadNum) {
        DownLoadManager.getInstance(appContext).initDownLoadThread(threadNum);
    }

    public void setRootFolder(String path) {
        if (!TextUtils.isEmpty(path)) {
            DownloadConfig.rootFolderPath = path;
            // The name keeps its leading slash, so "/sdcard/offline" gives "/offline".
            DownloadConfig.rootFolderName = path.substring(path.lastIndexOf("/"), path.length());
        }
    }

    /**
     * 设置网络连接超时时间
     *
     * @param timeout 秒
     */
    public void setConnectTimeOut(int timeout) {
        //这里要转换成毫秒
        if (timeout > 0) {
            // For example, 15 becomes 15000 ms. Zero or a negative value leaves the current
            // timeout unchanged.
            DownloadConfig.connectTimeout = timeout * 1000;
        }
    }

    /**
     * 根据ID返回DownloadInfoMode
     */
    public DownloadInfoMode getDownLoadInfoMode(String id) {
        if (!initialized) {
            init();
        }
        // The cache is checked first and the database second. loadDownloadInfo also caches what it
        // loads, so the next lookup hits the map.
        DownloadInfoMode mode = DownLoadManager.mDownLoadInfoMaps.get(id);
        if (mode == null) {
            mode = loadDownloadInfo(id);
        }
        return mode;
    }

    /**
     * 通过 playbackId 加载当前下载数据承载对象
     */
    private DownloadInfoMode loadDownloadInfo(String playbackId) {
        FileInfo info = DBManager.getInstance(appContext).getDownInfos(playbackId);
        if (info == null) {
            return null;
        }
        String response = info.responseList;
        String token = info.token;
        DownloadInfoMode mode = this.parseJson(playbackId, response, token);
        if (mode == null) return null;
        // The token, state, title, thumbnail and progress come from the database record and
        // override the values parsed from the JSON.
        mode.token = token;
        mode.state = info.state;
        if (!TextUtils.isEmpty(info.title)) {
            mode.title = info.title;
        }
        if (!TextUtils.isEmpty(info.thumbnailImageUrl)) {
            mode.thumbnailImageUrl = info.thumbnailImageUrl;
        }
        //刷新任务，状态 1 或 3 改为 2
        if(mode.state == 1 || mode.state == 3)mode.state = 2;
        // Progress is stored as strings, and an empty value means nothing has finished yet.
        if (!TextUtils.isEmpty(info.finishNum)) {
            mode.finishNum = Integer.parseInt(info.finishNum);
        } else {
            mode.finishNum = 0;
        }
        if (!TextUtils.isEmpty(info.finishSize)) {
            mode.finishSize = Long.parseLong(info.finishSize);
        } else {
            mode.finishSize = 0;
        }
        // Registering here is what makes the mDownLoadInfoMaps lookups elsewhere find this task.
        DownLoadManager.getInstance(appContext).addDownLoadInfo(mode);
        return mode;
    }

    public DownloadInfoMode parseJson(String playbackId, String responseList, String token) {
        DownloadInfoMode mode;
        // Any empty argument yields null without parsing.
        if (TextUtils.isEmpty(playbackId) || TextUtils.isEmpty(responseList) || TextUtils.isEmpty(token))
            return null;
        mode = null;
        List<String> simpleUrls = new ArrayList<>();
        List<String> mp4Urls = new ArrayList<>();
        Map<String, String> playLiveIdList = new HashMap<>();
        String id;
        try {
            JSONObject response = new JSONObject(responseList);
            JSONObject info = response.optJSONObject("info");
            String title = info.optString("title");
            id = info.optString("id");
            String totalDuration = info.optString("totalDuration");
            String filesize = info.optString("filesize");
            String videoType = info.optString("videoType","1");
            mode = new DownloadInfoMode();
            mode.title = title;
            // id is the caller's playbackId, and infoId holds the id the server put in the
            // response.
            mode.id = playbackId;
            mode.infoId = id;
            mode.videoType = videoType;
            // Non-digit values such as "12.5", and an empty or missing value, become 0.
            mode.duration = !TextUtils.isEmpty(totalDuration) && TextUtils.isDigitsOnly(totalDuration) ? Integer.parseInt(totalDuration) : 0;
            // filesize must be numeric. NumberFormatException is not caught here and propagates to
            // the caller.
            mode.totalSize = Long.parseLong(filesize);
            JSONObject user = info.optJSONObject("user");
            mode.pid = user.optString("partner_id");
            mode.uid = user.optString("uid");
            mode.rid = user.optString("roomid");
            mode.xid = user.optString("xid");
            mode.cid = user.optString("asset_id");
            mode.ctype = user.optString("asset_type");

            // The data, ppt and static entries go into one list in that order. For example, 2
            // data, 3 ppt and 1 static entry give 6 URLs.
            JSONArray array = response.optJSONArray("data");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    simpleUrls.add(array.getString(i));
                }
            }
            array = response.optJSONArray("ppt");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    simpleUrls.add(array.getString(i));
                }
            }
            array = response.optJSONArray("static");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    simpleUrls.add(array.getString(i));
                }
            }
            array = response.optJSONArray("playList");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    String access_token = object.optString("access_token");
                    String liveId = object.optString("id");
                    playLiveIdList.put(liveId, access_token);
                }
            }
            mode.simpleFileUrlList = simpleUrls;


            array = response.optJSONArray("video");
            if(array != null){
                for (int i = 0; i<array.length();i++){
                    // Each video entry is itself an array, and only its first element is kept.
                    // Empty inner arrays are skipped.
                    JSONArray jsonArray = array.optJSONArray(i);
                    if(jsonArray.length()>0){
                        mp4Urls.add(jsonArray.getString(0));
                    }
                }
            }
            mode.mp4Urllist = mp4Urls;
            mode.thumbnailImageUrl = response.optString("thumb");
            // The total counts every file to download. For example, 6 simple URLs and 2 mp4 URLs
            // give 8.
            mode.totalNum = simpleUrls.size() + mp4Urls.size();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mode == null) return null;
        return mode;
    }
}
