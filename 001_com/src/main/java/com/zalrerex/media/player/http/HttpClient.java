/*
 * Sends GET requests and form POST requests through one shared OkHttp client, and passes each
 * answer's body text to an optional callback. Both public methods build a Request and hand it to
 * enqueue. enqueue runs it asynchronously and reports a failed request as null.
 */
package com.zalrerex.media.player.http;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 播放器的HTTP请求. Requests run on OkHttp's threads; the callback, when given, gets the body text,
 * or null when the request failed.
 */
public class HttpClient {
    /**
     * One client serves every request, so all calls share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface HttpCallback {
        void onResponse(String res);
    }

    public static void get(String url, HttpCallback callback) {
        enqueue(new Request.Builder().url(url).build(), callback);
    }

    /**
     * The parameters are sent as a form; a null value is sent empty.
     */
    public static void post(String url, Map<String, String> params, HttpCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        enqueue(new Request.Builder().url(url).post(form.build()).build(), callback);
    }

    private static void enqueue(Request request, final HttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) callback.onResponse(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // The body is read fully into a string before the response is closed. If reading
                // throws, the exception leaves onResponse before the callback line, so the
                // callback is not called.
                String text = body != null ? body.string() : null;
                response.close();
                if (callback != null) callback.onResponse(text);
            }
        });
    }
}
