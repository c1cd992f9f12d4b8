/*
 * Fetches the playback setup data and the playback command file over HTTP and turns each response
 * into a bean for a listener. initPlayback strips an optional vodCallback(...) wrapper, checks the
 * code field, parses the JSON with Gson and then attaches a ModuleConfigHelper built from the
 * modules object. getPlaybackCommands parses the command file directly into PlaybackCommandBean.
 * Each failure path calls the listener's error and returns, so success is never reached after an
 * error.
 */
package com.zalrerex.sdk.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;
import com.zalrerex.sdk.model.bean.PlaybackInfoBean;
import com.zalrerex.sdk.module.ModuleConfigHelper;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 点播初始化(/live/playback.php)与指令文件(commandsV3)的请求
 */
public class PlaybackInitModel {

    public void initPlayback(String token, OnInitPlaybackListener listener) {
        // Plain playback passes isVodLive 0, so no isVodLive parameter is added to the URL.
        initPlayback(token, 0, listener);
    }

    /**
     * @param isVodLive 伪直播时为 1，随请求带上
     */
    public void initPlayback(String token, int isVodLive, final OnInitPlaybackListener listener) {
        // 与 PlaybackManager 离线缓存的键相同
        String url = HttpApi.baseUrl + "/live/playback.php?callback=vodCallback&access_token=" + token;
        if (isVodLive != 0) url += "&isVodLive=" + isVodLive;
        HttpApi.get(url, new ApiObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody responseBody) {
                PlaybackInfoBean bean;
                try {
                    String result = responseBody.string();
                    // 应答可为 vodCallback({...})
                    int start = result.indexOf('{');
                    // Taking the first '{' and the last '}' keeps nested objects whole:
                    // vodCallback({"code":0,"data":{}}) yields {"code":0,"data":{}}, and plain
                    // JSON passes through unchanged.
                    int end = result.lastIndexOf('}');
                    // A body with no braces, or with its last '}' before its first '{', holds no
                    // object to read.
                    if (start < 0 || end < start) {
                        listener.error(10006, "请求失败");
                        return;
                    }
                    String json = result.substring(start, end + 1);
                    JSONObject jsonObject = new JSONObject(json);
                    // A missing code reads as -1 and therefore counts as a failure; the server's
                    // msg is used when one is present.
                    int code = jsonObject.optInt("code", -1);
                    if (code != 0) {
                        listener.error(code, jsonObject.optString("msg", "请求失败"));
                        return;
                    }
                    // moduleConfigHelper is transient, so Gson skips it; it is filled from the
                    // modules object of the same parsed JSONObject.
                    bean = new Gson().fromJson(json, PlaybackInfoBean.class);
                    bean.moduleConfigHelper = new ModuleConfigHelper(jsonObject.optJSONObject("modules"));
                } catch (Exception e) {
                    listener.error(10006, e.toString());
                    return;
                }
                // success is called outside the try block, so an exception thrown by the listener
                // is not turned into an error callback.
                listener.success(bean);
            }

            @Override
            public void onError(Throwable e) {
                // Transport failures use the same code 10006 as parse failures.
                listener.error(10006, e.toString());
            }
        });
    }

    public void getPlaybackCommands(String url, final OnGetPlaybackCommandsListener listener) {
        HttpApi.get(url, new ApiObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody responseBody) {
                PlaybackCommandBean bean;
                try {
                    String result = responseBody.string();
                    // An empty body yields null, and null is reported below as an empty command
                    // file instead of being passed to Gson.
                    bean = TextUtils.isEmpty(result) ? null : new Gson().fromJson(result, PlaybackCommandBean.class);
                } catch (Exception e) {
                    listener.error(10006, e.toString());
                    return;
                }
                if (bean == null) {
                    listener.error(10006, "点播指令为空");
                    return;
                }
                listener.success(bean);
            }

            @Override
            public void onError(Throwable e) {
                listener.error(10006, e.toString());
            }
        });
    }

    /**
     * Error codes are either the server's own code or 10006, which covers both transport and parse
     * failures.
     */
    public interface OnInitPlaybackListener {
        void success(PlaybackInfoBean bean);

        void error(int code, String msg);
    }

    public interface OnGetPlaybackCommandsListener {
        void success(PlaybackCommandBean bean);

        void error(int code, String msg);
    }
}
