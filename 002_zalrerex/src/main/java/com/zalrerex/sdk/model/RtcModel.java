/*
 * Requests RTC channel data through HttpApi.requestRtcAction with job init, then hands the
 * callback either a parsed RtcEntity or a failure code with a message.
 */
package com.zalrerex.sdk.model;

import com.google.gson.Gson;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.rtc.entity.RtcEntity;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * rtc频道数据：POST live/rtc/action，job=init，返回 {code, msg, data:{appID, channel, channelKey, xid}}
 */
public class RtcModel {

    /**
     * 请求当前房间的rtc频道信息。房间由 HttpApi 带上的 access_token 确定
     */
    public void initRtcData(String roomId, final OnRtcInitCallback callback) {
        HttpApi.requestRtcAction("init", -1, new ApiObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody responseBody) {
                try {
                    JSONObject object = new JSONObject(responseBody.string());
                    // A missing code reads as -1 and counts as a failure.
                    int code = object.optInt("code", -1);
                    if (code != 0) {
                        callback.onInitFail(code, object.optString("msg", "请求失败"));
                        return;
                    }
                    JSONObject data = object.optJSONObject("data");
                    // A success that has no data object still reports success, with a null entity,
                    // so callers must handle null.
                    callback.onInitSuccess(data == null ? null : new Gson().fromJson(data.toString(), RtcEntity.class));
                } catch (Exception e) {
                    // Parse errors report 10007, which keeps them apart from the 10006 used for
                    // transport errors; the message may be null.
                    callback.onInitFail(10007, e.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                // The base ApiObserver handling runs first, and only then is the callback told
                // about the failure.
                super.onError(e);
                callback.onInitFail(10006, e.getMessage());
            }
        });
    }

    public interface OnRtcInitCallback {
        void onInitSuccess(RtcEntity rtcEntity);

        void onInitFail(int code, String msg);
    }
}
