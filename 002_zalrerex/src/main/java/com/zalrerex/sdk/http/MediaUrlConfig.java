/*
 * Picks the next playback address for a live stream on each fetchUrl call, cycling through phases
 * kept in state. The cycle runs from a plain RTMP address built from the stream's own host, to
 * RTMP addresses fetched from a resolver chosen by the stream type, to an FLV-over-HTTPS address,
 * and then to the next stream in the list. fetchUrl first advances the phase unless fresh is set,
 * then builds the URL. When a resolver call is needed it returns early, and the reply observer
 * calls fetchUrl again after parseResponse fills urls. markUrlFailed moves selection to the next
 * resolved address, while setStream, setStreamList and reset restart selection.
 */
package com.zalrerex.sdk.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrerex.sdk.consts.MtConsts;
import com.zalrerex.sdk.model.bean.StreamBean;

import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaUrlConfig {
    private StreamBean currentStream;
    private static MediaUrlConfig instance;
    private static int TYPE_RTMP = 0, TYPE_FLV = 1;
    private static String rtmpPrefix = "rtmp://", httpsPrefix = "https://";

    /**
     * urlType picks both the scheme and the host field when the URL is built; streamIndex is the
     * position of currentStream in streams.
     */
    private int state = STATE_IDLE, urlType = TYPE_RTMP,streamIndex;
    /**
     * IDLE builds a plain RTMP URL, FE_FAILED walks urls or asks a resolver, INGB builds the FLV
     * URL, and FAILED_SELECTED follows markUrlFailed.
     */
    private static final int STATE_FE_FAILED = 1, STATE_IDLE = 3, STATE_INGB = 4, STATE_FAILED_SELECTED = 5;
    private String currentUrl = null;
    /**
     * -1 means no entry of urls has been chosen yet; the FE_FAILED and FAILED_SELECTED branches
     * treat it as 0.
     */
    private int urlIndex = -1;
    private List<String> urls = new ArrayList<>();
    private List<StreamBean> streams;
    /**
     * While true, the next fetchUrl keeps the current phase instead of advancing it; the setters
     * and reset set it, and it is cleared when a URL is delivered.
     */
    private boolean fresh = true;
    /**
     * Counts fetchUrl calls that reached URL delivery; setStream and setStreamList clear it.
     */
    private volatile int attemptCount = 0;

    /**
     * Creates the shared instance lazily; the second null check inside the class lock stops two
     * threads that both saw null from each building one.
     */
    public static MediaUrlConfig getInstance() {
        if (instance == null) {
            synchronized (MediaUrlConfig.class) {
                if (instance == null) {
                    instance = new MediaUrlConfig();
                }
            }
        }

        return instance;
    }

    public interface GetUrlCallback {
        void onGetUrl(String url);
    }

    /**
     * Selects the first stream and drops resolved addresses; state keeps its value, and because
     * fresh is true the next fetchUrl uses that phase without advancing it.
     */
    public final void setStreamList(List<StreamBean> streamList) {
        this.streams = streamList;
        streamIndex = 0;
        if (this.streams != null)
            this.currentStream = this.streams.get(streamIndex);
        urls.clear();
        urlIndex = -1;
        fresh = true;
        attemptCount = 0;
        cancelPending();
    }

    /**
     * Same restart as setStreamList but keeps streams and streamIndex, so a later INGB step moves
     * on from the old index.
     */
    public final void setStream(StreamBean stream) {
        this.currentStream = stream;
        urls.clear();
        urlIndex = -1;
        fresh = true;
        attemptCount = 0;
        cancelPending();
    }

    /**
     * Observer of the resolver request in flight, or null; a reply handler checks identity with
     * this field to know whether it is still current.
     */
    Observer<ResponseBody> pendingRequest = null;

    /**
     * Delivers one URL to cb, synchronously unless a resolver request is sent, in which case cb is
     * called from the reply handler; a null cb still advances phase and counters.
     */
    public final void fetchUrl(GetUrlCallback cb) {
        cancelPending();
        // First step: move to the next phase or address, based on how the previous attempt ended.
        if (!fresh) {
            switch (state) {
                case STATE_FAILED_SELECTED:
                    //指定地址失败, 重试下一个即可
                    if (urls.size() > 0 && urlIndex < urls.size()) {
                        // Can reach urls.size(): with 2 addresses at index 1 it becomes 2, and the
                        // second switch then finds no entry and builds a plain RTMP URL.
                        urlIndex++;
                    }

                    break;
                case STATE_IDLE://空闲
                    // After the plain RTMP attempt, resolved addresses are tried next.
                    this.state = STATE_FE_FAILED;
                    break;
                case STATE_INGB://切换到下一条流
                    boolean needRestart = false;
                    if (streams != null && streams.size() > 1) {
                        int prevIndex = streamIndex;
                        // Only moves forward; on the last stream streamIndex stays put,
                        // needRestart stays false, and the same stream starts over from IDLE.
                        if (streamIndex >= 0 && streamIndex < streams.size() - 1) {
                            streamIndex++;
                        }

                        if (streamIndex != prevIndex) {
                            currentStream = streams.get(streamIndex);
                            needRestart = true;
                        }
                    }

                    if (needRestart) {
                        // A new stream gets addresses from its own resolver, so the old list is
                        // dropped.
                        urls.clear();
                        urlIndex = -1;
                    }
                    //设置状态为IDLE
                    state = STATE_IDLE;
                    break;
                case STATE_FE_FAILED://使用地址列表中的下一个地址
                    // With 3 addresses, index 1 moves to 2; at index 2 the list is used up and the
                    // phase becomes INGB.
                    if (urls.size() > 0 && urlIndex < urls.size() - 1) {
                        urlIndex++;
                        break;
                    }


                    //地址列表已用完，切换到INGB
                    state = STATE_INGB;
                    break;
            }
        }

        // Second step: build the target for the phase now in state.
        switch (state) {
            case STATE_FE_FAILED://从地址列表或解析接口获取地址
            {
                //先看地址列表是否可用
                if (urls.size() > 0 && urlIndex < urls.size()) {//有可用的，获取
                    urlType = TYPE_RTMP;
                    // -1 means nothing was chosen yet, so selection starts at the first entry.
                    urlIndex = urlIndex >= 0 ? urlIndex : 0;
                    currentUrl = urls.get(urlIndex);
                    break;
                }

                //无可用地址，请求解析接口 (the resolvers are served under HttpApi.baseUrl, a setting)
                String url = null;
                if (currentStream != null) {
                    // Types 4, 1 and 7 each have their own resolver path; any other type, or a
                    // null stream, leaves url null.
                    switch (currentStream.type) {
                        case 4://InGB
                            url = HttpApi.baseUrl + "/live/channel?get_url=0";
                            // String.replace puts the stream path in place of every occurrence of
                            // the text channel in the whole URL.
                            url = url.replace("channel", currentStream.path);
                            break;
                        case 1://厂商fastcdn
                            url = HttpApi.baseUrl + "/dnget";
                            break;
                        case 7://阿里云
                            // The queried name is the RTMP host joined to the domain;
                            // parseResponse looks up the same key in the reply.
                            String dns = currentStream.hosts.rtmp + currentStream.domain;
                            url = HttpApi.baseUrl + "/dns_resolve_details?dns=" + dns;
                            break;
                    }
                }
                // With no resolver the block ends without a break, so control falls into the INGB
                // case and this same call yields the FLV URL.
                if (TextUtils.isEmpty(url)) {
                    //没有解析接口，按INGB处理
                    state = STATE_INGB;
                } else {
                    // Both handlers call fetchUrl again with the same callback, so cb gets exactly
                    // one URL per call, unless setStream, reset or a later fetchUrl cancelled the
                    // request first. Because fresh is not cleared before the return below, a
                    // first call re-enters without advancing and takes list entry 0.
                    pendingRequest = new ApiObserver<ResponseBody>(){
                        @Override
                        public void onError(Throwable throwable) {
                            throwable.printStackTrace();
                            // A reply to a request that was cancelled or replaced is ignored.
                            if (pendingRequest != this) return;
                            // If fresh is already false, the re-entry advances from INGB to IDLE
                            // (moving to the next stream when there is one) and builds a plain
                            // RTMP URL; otherwise it builds the FLV URL.
                            state = STATE_INGB;
                            fetchUrl(cb);

                            //清理请求引用
                            pendingRequest = null;
                        }

                        @Override
                        public void onNext(ResponseBody body) {
                            if (pendingRequest != this) return;
                            //清理请求引用
                            pendingRequest = null;

                            try {
                                String result = body.string();
                                // An empty body leaves urls and state unchanged, so the re-entry
                                // decides from the old list.
                                if (!TextUtils.isEmpty(result)) {
                                    parseResponse(result);
                                    // With fresh cleared, the re-entry's FE_FAILED step moves this
                                    // -1 to entry 0.
                                    urlIndex = -1;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                state = STATE_INGB;
                            } finally {
                                // Runs after both success and failure, so this reply always leads
                                // to another fetchUrl with cb.
                                fetchUrl(cb);
                            }
                        }
                    };
                    HttpApi.get(url, pendingRequest);

                    //等待请求结果后再次获取url
                    return;
                }
            }
            case STATE_INGB://INGB, 使用flv地址
                urlType = TYPE_FLV;
                // FLV uses the stream's own host, so no resolved address is kept.
                urlIndex = -1;
                currentUrl = null;
                break;
            case STATE_IDLE://空闲
                urlType = TYPE_RTMP;
                urlIndex = -1;
                currentUrl = null;
                break;
            case STATE_FAILED_SELECTED:
                //指定地址失败,获取下一个地址
                if (urls.size() > 0 && urlIndex < urls.size()) {//有可用的，获取
                    urlType = TYPE_RTMP;
                    urlIndex = urlIndex >= 0 ? urlIndex : 0;
                    currentUrl = urls.get(urlIndex);
                    break;
                }

                urlType = TYPE_RTMP;
                urlIndex = -1;
                currentUrl = null;
                break;
        }

        // Cleared only here, so a call that returned early for a resolver request leaves fresh as
        // it was.
        fresh = false;
        attemptCount++;
        if (cb != null) {
            String url = null;
            int type = urlType;
            StreamBean stream = currentStream;
            String resolvedAddress = currentUrl;

            if (stream != null) {
                String prefix = type == TYPE_RTMP ? rtmpPrefix : httpsPrefix;
                String host = type == TYPE_RTMP ? stream.hosts.rtmp : stream.hosts.flv;

                String domain = stream.domain;
                // MtConsts.host carries this host and domain into QualityStatistical's reports.
                MtConsts.host = host + stream.domain;
                String app = stream.app;

                MtConsts.host = host + domain;
                // FLV paths get the stream's FLV extension appended.
                String path = stream.path + (type == TYPE_RTMP ? "" : stream.ext.flv);
                String query = stream.query;

                if (!TextUtils.isEmpty(resolvedAddress)) {
                    url = prefix + resolvedAddress + "/" + host + domain + "/" + app + "/" + path + (TextUtils.isEmpty(query) ? "" : "?" + query);
                } else {
                    url = prefix + host + domain + "/" + app + "/" + path + (TextUtils.isEmpty(query) ? "" : "?" + query);
                }
            }

            // cb receives null when there is no current stream.
            cb.onGetUrl(url);
        }
    }

    /**
     * Only clears the reference; the forgotten observer's handlers compare themselves with
     * pendingRequest and return, so its reply changes nothing.
     */
    private void cancelPending() {
        if(null == pendingRequest){
            return;
        }

        pendingRequest = null;
    }

    /**
     * Fills urls from a resolver reply according to currentStream.type, then falls back to INGB
     * when the list is empty; currentStream must be set.
     */
    public final void parseResponse(String result) {
        if (TextUtils.isEmpty(result)) {
            state = STATE_INGB;
            return;
        }

        if(currentStream.type == 4){//ingb interface
            // Type 4 replies list one address per line.
            setUrls(Arrays.asList(result.split("\n")));
        }else if(currentStream.type ==  1){//二级厂商
            Gson gson = new Gson();
            DNNGBGson data = gson.fromJson(result, DNNGBGson.class);
            if (data != null) {
                List<String> tmpUrls = new ArrayList<>();
                if(data.sug != null && data.sug.size() > 0){
                    tmpUrls.addAll(data.sug);
                }

                if(data.bak != null && data.bak.size() > 0){
                    tmpUrls.addAll(data.bak);
                }

                //最多取前4个即可
                int count = tmpUrls.size();
                while (count > 4) {
                    count--;
                    tmpUrls.remove(count);
                }

                //保存到地址列表
                setUrls(tmpUrls);
            }
        }else if (currentStream.type == 7){//阿里云
            try {
                JSONObject object = new JSONObject(result);
                JSONObject data = object.optJSONObject("data");

                if(data != null){//有数据
                    String dns = currentStream.hosts.rtmp + currentStream.domain;
                    // The reply's data object is keyed by the queried name; that entry holds the
                    // ips list.
                    JSONObject ipsObject = data.optJSONObject(dns);
                    AliNGBGson ips = null;

                    if(ipsObject != null && (ips = AliNGBGson.objectFromData(ipsObject.toString())) != null && ips.ips != null&& ips.ips.size() > 0){
                        setUrls(ips.ips);
                    }
                }
            } catch (JSONException e) {
                state = STATE_INGB;
                e.printStackTrace();
            }
        }

        //地址列表空
        if (this.urls == null || this.urls.size() == 0) {
            state = STATE_INGB;
        }
    }

    /**
     * Copies the entries into this object's own list, so later changes to the argument are not
     * seen here.
     */
    public final void setUrls(List<String> list) {
        urls.clear();
        urls.addAll(list);
    }

    /**
     * Only marks the phase; the next fetchUrl moves urlIndex forward one entry.
     */
    public final void markUrlFailed(int urlType) {
        state = STATE_FAILED_SELECTED;
    }

    static class DNNGBGson{
        public String type;
        public List<String> sug;
        public List<String> bak;
    }

    static class AliNGBGson{
        public int ttl;
        public List<String> ips;

        public static AliNGBGson objectFromData(String str) {
            return new Gson().fromJson(str, AliNGBGson.class);
        }
    }

    /**
     * Returns to the initial phase with no stream, so a following fetchUrl delivers null.
     */
    public final void reset() {
        //清理网络请求
        cancelPending();

        urls.clear();
        currentStream = null;
        this.streams = null;
        fresh = true;
        urlIndex = -1;
        state = STATE_IDLE;
        urlType = TYPE_RTMP;
    }

    public final void release() {
        reset();
        // The next getInstance then builds a new instance with initial field values.
        instance = null;
    }
}
