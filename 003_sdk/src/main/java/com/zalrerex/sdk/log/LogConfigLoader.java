/*
 * Fetches the log configuration JSON over HTTP with one shared OkHttp client. The parsed LogConfig
 * or an error message reaches the caller only through the callback.
 */
package com.zalrerex.sdk.log;

import com.google.gson.Gson;
import com.zalrerex.sdk.event.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 从日志配置地址取 json，解析成 LogConfig 后交给回调（在网络线程上）
 */
public class LogConfigLoader {
    private static final OkHttpClient client = new OkHttpClient();

    public void loadLogConfig(String url, final Callback<LogConfig> callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            callback.failed("invalid log config url: " + url);
            return;
        }
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.failed(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        callback.failed("http " + response.code());
                        return;
                    }
                    // Gson returns null for an empty body, which is reported as a failure; errors
                    // reading or parsing the body land in the catch.
                    LogConfig config = new Gson().fromJson(response.body().string(), LogConfig.class);
                    if (config == null) {
                        callback.failed("empty log config");
                    } else {
                        callback.success(config);
                    }
                } catch (Exception e) {
                    callback.failed(e.getMessage());
                } finally {
                    // Closes the response on every path, non-2xx codes included, so the connection
                    // is released.
                    response.close();
                }
            }
        });
    }
}
