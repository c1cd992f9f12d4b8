/*
 * Exposes the server's REST endpoints as static methods. Each one builds a Retrofit call from a
 * lazily built Service, runs it on the RxJava io scheduler, and delivers the result on the Android
 * main thread. service() rebuilds the client whenever baseUrl or the proxy has changed since the
 * last build, so setProxy, clearProxy or a new baseUrl take effect on the next request, not on
 * requests already sent. Every request passes through an interceptor that moves on to the other
 * hosts of a configured group when a host fails with an IOException. Some endpoints take a token
 * argument, some read MtConfig.token when called, and a few send none.
 */
package com.zalrerex.sdk.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.module.NetWorkEntity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * 服务端接口。所有路径都在 baseUrl 之下，access_token 取 MtConfig.token。
 * 请求在 io 线程执行，结果回到主线程（调用方会直接操作界面）。
 */
public class HttpApi {
    /**
     * 服务端地址，应用可修改；默认指向本机
     */
    public static String baseUrl = "http://127.0.0.1:8360";

    /**
     * Each inner list is one group of interchangeable host names; null means no fallback.
     */
    private static List<List<String>> hostGroup;
    /**
     * The proxy requested by setProxy. It is compared by reference with serviceProxy to decide
     * when service must be rebuilt.
     */
    private static Proxy proxy;
    private static Service service;
    /**
     * baseUrl and proxy as they were when service was last built, kept for the change check.
     */
    private static String serviceBaseUrl;
    private static Proxy serviceProxy;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A scheduler that runs work by posting to the main-looper Handler; observeOn uses it to
     * return results to the UI thread.
     */
    static final Scheduler MAIN = Schedulers.from(mainHandler::post);

    interface Service {
        @GET
        Observable<ResponseBody> get(@Url String url);

        /**
         * Returns Response<Void>, so the caller sees the status code without reading a body.
         */
        @GET
        Observable<Response<Void>> ping(@Url String url);

        @GET("live/init")
        Observable<ResponseBody> initLive(@Query("access_token") String token);

        /**
         * status is a query parameter; a null value leaves it out of the URL, which getLiveEvents
         * relies on.
         */
        @GET("live/events")
        Observable<ResponseBody> getLiveEvents(@Query("access_token") String token, @Query("type") String type, @Query("time") int time, @Query("status") String status);

        @GET("live/vote/detail")
        Observable<ResponseBody> getVoteDetail(@Query("access_token") String token, @Query("vid") String vid, @Query("broadcast_id") String broadcastId);

        @FormUrlEncoded
        @POST("live/vote")
        Observable<ResponseBody> vote(@Query("access_token") String token, @Field("vid") String vid, @Field("option") String option, @Field("type") String type);

        @POST("live/flower")
        Observable<ResponseBody> sendFlower(@Query("access_token") String token);

        @GET("live/cdn/operators")
        Observable<ResponseBody> getCdnOperators(@Query("host") String host, @Query("uid") String uid);

        @FormUrlEncoded
        @POST("live/cdn/operator")
        Observable<ResponseBody> setCdnOperator(@Field("host") String host, @Field("source_name") String sourceName, @Field("uid") String uid);

        @FormUrlEncoded
        @POST("live/draw")
        Observable<ResponseBody> postDraw(@Query("access_token") String token, @Field("content") String content);

        @FormUrlEncoded
        @POST("live/rtc/action")
        Observable<ResponseBody> rtcAction(@Query("access_token") String token, @Field("job") String job, @Field("state") int state);

        @FormUrlEncoded
        @POST("live/rtc/respond")
        Observable<ResponseBody> rtcRespond(@Query("access_token") String token, @Field("job") String job, @Field("type") String type);

        /**
         * Sends no token, because this is the call that obtains one.
         */
        @FormUrlEncoded
        @POST("auth/access")
        Observable<ResponseBody> accessAuth(@Field("access_key") String accessKey);

        @FormUrlEncoded
        @POST("auth/download")
        Observable<ResponseBody> reportDownload(@Query("access_token") String token, @Field("id") String id, @Field("event") String event);

        @GET("live/commands")
        Observable<ResponseBody> getCommands(@Query("access_token") String token, @Query("start") int start);

        @FormUrlEncoded
        @POST("live/question")
        Observable<ResponseBody> askQuestion(@Query("access_token") String token, @Field("msg") String msg);
    }

    /**
     * baseUrl 或代理变化后重建
     */
    private static synchronized Service service() {
        // Rebuilds when there is no service yet, when baseUrl has a different value, or when proxy
        // is a different object. The method is synchronized, so two threads never build at the
        // same time.
        if (service == null || !baseUrl.equals(serviceBaseUrl) || proxy != serviceProxy) {
            // Timeouts are 10 s to connect and 20 s to read; the host-group interceptor applies to
            // every call made through this client.
            OkHttpClient.Builder client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(HttpApi::proceedInHostGroup);
            // With no proxy set, the client keeps OkHttp's default proxy selection.
            if (proxy != null) client.proxy(proxy);
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                    .client(client.build())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(Service.class);
            // Recorded after the build, so the next check compares against what this service
            // actually uses.
            serviceBaseUrl = baseUrl;
            serviceProxy = proxy;
        }
        return service;
    }

    /**
     * 请求的主机在某个主机组内时，失败后依次换用组内其它主机
     */
    private static okhttp3.Response proceedInHostGroup(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String host = request.url().host();
        // Read once into a local, so a concurrent setHostGroup cannot change the list partway
        // through a request.
        List<List<String>> groups = hostGroup;
        List<String> hosts = new ArrayList<>();
        // The request's own host is always tried first.
        hosts.add(host);
        if (groups != null) {
            for (List<String> group : groups) {
                // Only the first group containing the host is used; its other members follow in
                // group order. For example, host b in group [a, b, c] is tried as b, then a, then
                // c.
                if (group != null && group.contains(host)) {
                    for (String h : group) if (!h.equals(host)) hosts.add(h);
                    break;
                }
            }
        }
        IOException error = null;
        for (String h : hosts) {
            // Only the host is swapped; the scheme, port, path and query stay as in the original
            // request.
            HttpUrl url = request.url().newBuilder().host(h).build();
            try {
                // The first attempt that gets any HTTP response returns it, even one with an error
                // status. Only an IOException moves on to the next host.
                return chain.proceed(request.newBuilder().url(url).build());
            } catch (IOException e) {
                error = e;
            }
        }
        // When every host fails, the last IOException is thrown. hosts always holds at least one
        // entry, so error is set by the time this line is reached.
        throw error;
    }

    private static <T> void subscribe(Observable<T> observable, Observer<T> observer) {
        // subscribeOn io keeps the network call off the main thread, and observeOn MAIN delivers
        // onNext, onError and onComplete on the main thread.
        observable.subscribeOn(Schedulers.io()).observeOn(MAIN).subscribe(observer);
    }

    public static void initLive(String token, Observer<ResponseBody> observer) {
        subscribe(service().initLive(token), observer);
    }

    public static void getLiveEvents(String type, String token, int time, Observer<ResponseBody> observer) {
        // Passing null for status leaves the status parameter out of the request entirely.
        subscribe(service().getLiveEvents(token, type, time, null), observer);
    }

    public static void getLiveEventsByStatus(String type, String token, int time, int[] status, Observer<ResponseBody> observer) {
        // The statuses are joined with commas: {1, 3} becomes "1,3". A null or empty array yields
        // "", which is still sent as an empty status parameter.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; status != null && i < status.length; i++) {
            sb.append(i > 0 ? "," : "").append(status[i]);
        }
        subscribe(service().getLiveEvents(token, type, time, sb.toString()), observer);
    }

    public static void getVoteDetail(String voteId, String broadcastId, Observer<ResponseBody> observer) {
        // MtConfig.token is read at call time, so it must be set before the vote, draw and RTC
        // calls are made.
        subscribe(service().getVoteDetail(MtConfig.token, voteId, broadcastId), observer);
    }

    public static void vote(String vid, String option, String type, Observer<ResponseBody> observer) {
        subscribe(service().vote(MtConfig.token, vid, option, type), observer);
    }

    public static void sendFlower(String token, Observer<ResponseBody> observer) {
        subscribe(service().sendFlower(token), observer);
    }

    public static void getCdnOperators(String host, String uniqueId, Observer<NetWorkEntity> observer) {
        subscribe(service().getCdnOperators(host, uniqueId)
                .map(body -> new Gson().fromJson(body.string(), NetWorkEntity.class)), observer);
    }

    public static void setCdnOperator(String host, String sourceName, String uniqueId, Observer<ResponseBody> observer) {
        subscribe(service().setCdnOperator(host, sourceName, uniqueId), observer);
    }

    public static void get(String url, Observer<ResponseBody> observer) {
        subscribe(service().get(url), observer);
    }

    public static void download(String url, Observer<ResponseBody> observer) {
        // download and getBroadcast send the same plain GET as get, through the same client,
        // host-group fallback and proxy.
        subscribe(service().get(url), observer);
    }

    public static void getBroadcast(String url, Observer<ResponseBody> observer) {
        subscribe(service().get(url), observer);
    }

    public static void ping(String url, Observer<Response<Void>> observer) {
        subscribe(service().ping(url), observer);
    }

    public static void postDraw(String content, Observer<ResponseBody> observer) {
        subscribe(service().postDraw(MtConfig.token, content), observer);
    }

    public static void requestRtcAction(String job, int state, Observer<ResponseBody> observer) {
        subscribe(service().rtcAction(MtConfig.token, job, state), observer);
    }

    public static void requestRtcRespond(String job, String type, Observer<ResponseBody> observer) {
        subscribe(service().rtcRespond(MtConfig.token, job, type), observer);
    }

    public static void accessAuth(String accessKey, Observer<ResponseBody> observer) {
        subscribe(service().accessAuth(accessKey), observer);
    }

    public static void reportDownload(String token, String id, String event, Observer<ResponseBody> observer) {
        subscribe(service().reportDownload(token, id, event), observer);
    }

    public static void getCommands(String token, int startTime, Observer<ResponseBody> observer) {
        subscribe(service().getCommands(token, startTime), observer);
    }

    public static void askQuestion(String token, String msg, Observer<ResponseBody> observer) {
        subscribe(service().askQuestion(token, msg), observer);
    }

    /**
     * 设置主机组（请求失败时换用同组主机）
     */
    public static void setHostGroup(List<List<String>> group) {
        // Takes effect at once without a rebuild, because the interceptor reads hostGroup on every
        // request.
        hostGroup = group;
    }

    /**
     * 离线播放时经本地代理请求
     */
    public static void setProxy(String host, int port) {
        // Always creates a new Proxy object, so service() rebuilds on the next request even when
        // the host and port are unchanged.
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    public static void clearProxy() {
        // Clearing also forces a rebuild on the next request, returning to a client with no
        // explicit proxy.
        proxy = null;
    }

    public static boolean isProxyEnabled() {
        return proxy != null;
    }
}
