/*
 * Exchanges an accessKey for an access token through HttpApi.accessAuth, and reports offline
 * download start and completion to the auth service. A set of running task ids, guarded by
 * synchronized methods, lets a start be reported once per task until onTaskComplete removes the
 * id. onDownloadStart can therefore be called again on resume without sending a second report.
 * Both the token exchange and the download reports run through HttpApi, so their results arrive on
 * the main thread.
 */
package com.zalrerex.sdk.http;

import android.text.TextUtils;

import com.zalrerex.sdk.event.OnAccessAuthCallback;
import com.zalrerex.sdk.offline.mode.DownloadInfoMode;

import java.util.HashSet;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 用 accessKey 换取 access_token；离线下载的开始与完成也上报给鉴权服务
 */
public final class AccessAuthClient {
    private static final AccessAuthClient instance = new AccessAuthClient();
    /**
     * 已上报开始、尚未结束的下载任务，暂停后继续不再重复上报
     */
    private final Set<String> runningTasks = new HashSet<>();

    public static AccessAuthClient getInstance() {
        return instance;
    }

    /**
     * 服务端拒绝（code 非 0 或没有 token）和请求失败都回调 onFail
     */
    public static void requestAccess(String accessKey, final OnAccessAuthCallback callback) {
        HttpApi.accessAuth(accessKey, new ApiObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody body) {
                try {
                    JSONObject object = new JSONObject(body.string());
                    JSONObject data = object.optJSONObject("data");
                    String token = data == null ? "" : data.optString("access_token");
                    // Success needs both code 0 and a non-empty token. A missing code is read as
                    // -1, and a missing data object gives an empty token, so both cases fail.
                    if (object.optInt("code", -1) == 0 && !TextUtils.isEmpty(token)) {
                        callback.onSuccess(token);
                    } else {
                        callback.onFail(object.optString("msg", "鉴权失败"));
                    }
                } catch (Exception e) {
                    // Errors while reading the body or parsing the JSON are also passed to onFail,
                    // with the exception's message.
                    callback.onFail(e.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                // super.onError logs the failure before the callback is told.
                super.onError(e);
                callback.onFail(e.getMessage());
            }
        });
    }

    public synchronized void onDownloadStart(DownloadInfoMode info) {
        // add returns false for an id that is already present, which suppresses a repeated start
        // report.
        if (runningTasks.add(info.id)) {
            HttpApi.reportDownload(info.token, info.id, "start", new ApiObserver<ResponseBody>());
        }
    }

    public void onDownloadComplete(DownloadInfoMode info) {
        // Completion is reported on every call and does not remove the id; onTaskComplete does
        // that separately.
        HttpApi.reportDownload(info.token, info.id, "complete", new ApiObserver<ResponseBody>());
    }

    public synchronized void onTaskComplete(String id) {
        runningTasks.remove(id);
    }
}
