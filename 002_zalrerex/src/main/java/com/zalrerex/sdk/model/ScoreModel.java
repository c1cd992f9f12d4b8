/*
 * Reports a quiz score by building a GET URL that holds the access token plus one query parameter
 * per non-null map entry, then passes the parsed response to a Callback. The typed overload packs
 * its arguments into such a map, so both paths share the same request and result handling. On
 * success the callback receives the data value; on failure it receives a message.
 */
package com.zalrerex.sdk.model;

import android.net.Uri;

import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 上报答题得分：GET {baseUrl}/live/score，参数为access_token和各得分字段，应答 {code, msg, data}
 */
public class ScoreModel {

    /**
     * @param scoreType   0：分数累加，1：取本次与上次中较高的分数(需答题数)
     * @param score       分数
     * @param answerCount 答题数
     * @param otherData   其他答题数据(json)
     */
    public void sendScore(String token, int scoreType, int score, int answerCount, String otherData, Callback callback) {
        // A HashMap keeps no fixed order, so the order of the query parameters may differ from
        // call to call.
        Map<String, Object> params = new HashMap<>();
        params.put("type", scoreType);
        params.put("score", score);
        params.put("answer_count", answerCount);
        // A null otherData is put into the map but dropped when the URL is built, so the data
        // parameter is then left out.
        params.put("data", otherData);
        sendScore(token, params, callback);
    }

    public void sendScore(String token, Map<String, Object> params, final Callback callback) {
        Uri.Builder builder = Uri.parse(HttpApi.baseUrl + "/live/score").buildUpon().appendQueryParameter("access_token", token);
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Values are turned into text with String.valueOf, so a score of 85 becomes "85";
                // Uri.Builder then encodes each one.
                if (entry.getValue() != null) builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        HttpApi.get(builder.build().toString(), new ApiObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody body) {
                // Without a callback the response body is neither read nor parsed.
                if (callback == null) return;
                try {
                    JSONObject result = new JSONObject(body.string());
                    // A missing code counts as -1, which is a failure. On success data may be an
                    // object, an array, a plain value, or null when it is absent.
                    if (result.optInt("code", -1) == 0) {
                        callback.success(result.opt("data"));
                    } else {
                        callback.failed(result.optString("msg", "上报失败"));
                    }
                } catch (Exception e) {
                    // The message of a parse error may be null.
                    callback.failed(e.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) callback.failed(e.getMessage());
            }
        });
    }
}
