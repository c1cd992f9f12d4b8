/*
 * A RelativeLayout hosting a single WebView that shows the board page and talks to it in both
 * directions. Native-to-page calls are javascript: URLs loaded into the WebView, mostly SDK.emit
 * with a quoted JSON command. Callbacks and listeners are stored in static maps on
 * PresenterBridge, keyed by ack id or message type, and the page reads the play position through
 * JSInterface. During playback with offline content, MyWebViewClient checks once whether the
 * download entry is in state 5 and, if so, serves requests from offline loaders. Touch handling
 * and layout change with MtConfig mode 1 or 2.
 */
package com.zalrerex.sdk.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zalrerex.media.player.util.ResourceUtil;
import com.zalrerex.media.player.interfaces.OnLocalDataLostListener;
import com.zalrerex.sdk.config.ConfigFlags;
import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtMessageListener;
import com.zalrerex.sdk.event.IMtEventListener;
import com.zalrerex.sdk.offline.loader.OfflineSpecialLoader;
import com.zalrerex.sdk.offline.loader.OfflineLoader;
import com.zalrerex.sdk.offline.loader.OfflineRequestHandler;
import com.zalrerex.sdk.offline.DownloadConfig;
import com.zalrerex.sdk.offline.OfflineConstants;
import com.zalrerex.sdk.offline.http.DownLoadManager;
import com.zalrerex.sdk.offline.mode.DownloadInfoMode;
import com.zalrerex.sdk.offline.mode.OfflineRequest;
import com.zalrerex.sdk.offline.mode.OfflineResponse;
import com.zalrerex.sdk.presenter.PresenterBridge;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义WebView
 */
public class MtWebView extends RelativeLayout {
    /**
     * Built once when the class loads and appended to the default user agent of every instance.
     */
    private static final String userAgentTag;
    /**
     * Static, so the playType of the most recently constructed instance governs the URL checks in
     * every MyWebViewClient.
     */
    private static int playType = HtConfig.TYPE_LIVE;

    static {
        // 先初始化配置实例
        MtConfig.getInstance();
        userAgentTag = "MT-ANDROID-SDK-V" + MtConfig.getVersion();
    }

    private Context context;
    /**
     * Read once at construction; later changes to the global flag do not affect this view.
     */
    private boolean playOffline = MtConfig.isPlayOffline;
    private WebView webView;
    private WebSettings settings;
    /**
     * The client gets this view through a weak reference in its constructor.
     */
    private WebViewClient webViewClient = new MyWebViewClient(this);
    /**
     * Forwards the page load progress (0 to 100) only when a listener is set.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (eventListener != null) {
                eventListener.onLoadingProgress(newProgress);
            }
        }
    };

    private IMtEventListener eventListener;

    /**
     * Seconds. The lock is needed because JavaScript interface methods run on a WebView background
     * thread, while setPlayDuration runs on the caller's thread.
     */
    float playDuration = 0.0f;
    private OnLocalDataLostListener localDataLostListener;
    /**
     * Local copy of the registrations, which on() also writes into PresenterBridge.listeners.
     */
    private Map<String, HtMessageListener> listeners = new HashMap<>();
    /**
     * Ack ids are incremented before use, so the first acknowledged send uses 1.
     */
    private int ackCount = 0;
    /**
     * Interval equals the duration, so onTick does nothing useful; onFinish re-enables flower
     * sending 3 seconds after start.
     */
    private CountDownTimer flowerTimer = new CountDownTimer(3 * 1000, 3 * 1000) {
        @Override
        public void onTick(long l) {
            //do nothing
        }

        @Override
        public void onFinish() {
            flowerReady = true;
        }
    };
    private boolean flowerReady = true;
    private final Object lock = new Object();

    public MtWebView(Context context) {
        this(context, null);
    }

    public MtWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public MtWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        playType = MtConfig.getInstance().playType;
        // CookieManager is process-wide, so removing all cookies here clears them for every
        // WebView in the app each time one of these views is built.
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        webView = new WebView(getContext());
        addView(webView);

        // Color 0 is fully transparent, so whatever lies beneath the layout shows through.
        webView.setBackgroundColor(0);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        JSInterface jsi = new JSInterface();
        // The page sees this object under the name JSInterface; only methods annotated
        // @JavascriptInterface, here getPlayDuration, can be called from script.
        webView.addJavascriptInterface(jsi, "JSInterface");

        // Down and up events pull focus to the WebView so key input reaches it. Returning false
        // leaves the touch for the WebView's own handling.
        webView.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        //设置是否支持缩放
        settings.setSupportZoom(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Appends the SDK tag to the existing agent rather than replacing it, so the page can
        // detect the SDK.
        String userAgent = settings.getUserAgentString();
        String newUa = userAgent + " " + userAgentTag;
        settings.setUserAgentString(newUa);
    }

    public void loadMainBoard(String url) {
        webView.requestFocus();
        webView.loadUrl(url);
    }

    /**
     * Loading about:blank replaces the shown content; onReceivedError uses this to wipe a failed
     * page.
     */
    public void clear() {
        if (webView != null) {
            webView.clearView();
            webView.loadUrl("about:blank");
        }
    }

    public void reload() {
        webView.reload();
    }

    /**
     * Also stored in the static PresenterBridge field so bridge code can reach it; passing null,
     * as destroy does, clears both.
     */
    public void setMtEventListener(IMtEventListener listener) {
        eventListener = listener;
        PresenterBridge.eventListener = eventListener;
    }

    public void setOnLocalDataLostListener(OnLocalDataLostListener listener) {
        this.localDataLostListener = listener;
        PresenterBridge.localDataLostListener = localDataLostListener;
    }

    /**
     * Listeners, including the static bridge ones, are cleared and clients detached before
     * stopLoading and destroy, so no callbacks arrive during teardown. Afterwards clear is a
     * no-op, while calls that use webView without a check would throw.
     */
    public void destroy() {
        if (webView != null) {
            ResourceUtil.releaseWebView(webView);

            setOnKeyListener(null);
            setMtEventListener(null);
            setOnLocalDataLostListener(null);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * In mode 2 the layout claims every touch, so the WebView never receives it. onTouchEvent then
     * returns false, passing the gesture to views underneath.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (MtConfig.getInstance().mode == 2) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (MtConfig.getInstance().mode == 2) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * offlineReady and checkPending make the download check run only on the first eligible
     * request; checkPending is cleared afterwards even if no entry was found.
     */
    class MyWebViewClient extends WebViewClient {
        private final WeakReference<MtWebView> viewRef;
        private boolean offlineReady = false;
        private boolean checkPending = true;

        public MyWebViewClient(MtWebView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            MtWebView view = viewRef.get();
            if (view != null) {
                view.onReceivedError(errorCode, description, failingUrl);
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Navigation is handed to PresenterBridge only when the current page URL is allowed;
            // otherwise returning true stops the WebView from loading it.
            if (ResourceUtil.isAllowedUrl(playType, view.getUrl())) {
                return PresenterBridge.handleUrl(url, context);
            }

            return true;

        }

        @Override
        @TargetApi(11)
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            // An empty response stands in for a disallowed URL, so nothing is fetched.
            if (!ResourceUtil.isAllowedUrl(playType, url)) {
                return new WebResourceResponse(null, null, null);
            }

            if (playType == HtConfig.TYPE_PLAYBACK) {
                // Pre-21 path: once the download is in state 5 and the local page exists, the
                // WebView is routed through the local proxy port.
                if (!offlineReady && checkPending && playOffline) {
                    DownloadInfoMode infomode = DownLoadManager.mDownLoadInfoMaps.get(DownloadConfig.downloadKey);
                    if (infomode != null) {
                        if (infomode.state == 5) {
                            // 本地 .php 文件是否存在
                            File pageHtml = ResourceUtil.getLocalFile(url);
                            // A missing local file notifies the listener and returns empty, but
                            // checkPending has not been cleared, so a later request repeats the
                            // check.
                            if (pageHtml == null || !pageHtml.exists()) {
                                if (localDataLostListener != null) {
                                    localDataLostListener.onLocalDataLost(url);
                                }
                                return new WebResourceResponse(null, null, null);
                            } else {
                                ResourceUtil.setProxy(webView, OfflineConstants.LOCAL_HOST, DownloadConfig.proxyPort, null);
                                offlineReady = true;
                            }
                        }
                    }
                    checkPending = false;
                }

                // On this path only .php URLs go to the offline loader; other URLs continue
                // through the proxy set above.
                if (offlineReady && url.contains(".php")) {
                    OfflineLoader loader = new OfflineLoader(context);
                    OfflineRequest request = new OfflineRequest();
                    request.setUrl(url);

                    OfflineResponse loaderResponse = loader.load(request);

                    if (loaderResponse != null) {
                        return new WebResourceResponse(
                                loaderResponse.getMimeType(),
                                "UTF-8",
                                loaderResponse.getData()
                        );
                    }
                }
            }

            return super.shouldInterceptRequest(view, url);
        }

        /**
         * API 21+ path: here offlineReady is set before the file check and no proxy is used, so
         * once ready every allowed request is answered from offline data.
         */
        @Override
        @TargetApi(21)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            if (!ResourceUtil.isAllowedUrl(playType, url)) {
                return new WebResourceResponse(null, null, null);
            }

            if (playType == HtConfig.TYPE_PLAYBACK) {
                if (checkPending && playOffline) {
                    DownloadInfoMode infoMode = DownLoadManager.mDownLoadInfoMaps.get(DownloadConfig.downloadKey);
                    if (infoMode != null) {
                        if (infoMode.state == 5) {
                            offlineReady = true;

                            // 本地 .php 文件是否存在
                            File pageHtml = ResourceUtil.getLocalFile(url);
                            if (pageHtml == null || !pageHtml.exists()) {
                                if (localDataLostListener != null) {
                                    localDataLostListener.onLocalDataLost(url);
                                }
                                return new WebResourceResponse(null, null, null);
                            }
                        }
                    }
                    checkPending = false;
                }

                if (offlineReady) {
                    // Rewrites one host name to another before the offline lookup.
                    if (url.contains("open.0.com")) {
                        url = url.replace("open.0.com", "open.talk-fun.com");
                    }

                    OfflineRequestHandler loader = null;

                    // URLs containing the special path use OfflineSpecialLoader; all others use
                    // the plain OfflineLoader.
                    if (url.contains(OfflineConstants.SPECIAL_PATH)) {
                        loader = new OfflineSpecialLoader(context);
                    } else {
                        loader = new OfflineLoader(context);
                    }

                    OfflineRequest offlineRequest = new OfflineRequest();
                    offlineRequest.setUrl(url);

                    OfflineResponse loaderResponse = loader.load(offlineRequest);

                    if (loaderResponse != null) {
                        WebResourceResponse response = new WebResourceResponse(
                                loaderResponse.getMimeType(),
                                "UTF-8",
                                loaderResponse.getData()
                        );
                        // Copies the loader's headers, which only this newer response API accepts.
                        response.setResponseHeaders(loaderResponse.getHeaders());

                        return response;
                    } else {
                        // When offline data is missing the request gets an empty response instead
                        // of going to the network.
                        return new WebResourceResponse(null, null, null);
                    }
                }
            }

            // Null lets the WebView load the request normally.
            return null;
        }
    }


    /**
     * Wipes the page before telling the listener, so a broken page is never left visible.
     */
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        clear();
        if (eventListener != null) {
            eventListener.onReceivedError(errorCode, description, failingUrl);
        }
    }

    /**
     * Mode 1 sizes the WebView to the full screen in pixels, mode 2 to fill the parent, and other
     * modes leave it unchanged. The null check skips resizing after destroy.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        if (webView != null) {
            if (MtConfig.getInstance().mode == 1) {
                int width = MtWebView.this.getResources().getDisplayMetrics().widthPixels;
                int height = MtWebView.this.getResources().getDisplayMetrics().heightPixels;

                webView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                webView.requestLayout();
            } else if (MtConfig.getInstance().mode == 2) {
                webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                webView.requestLayout();
            }
        }
    }

    /**
     * Set on both the layout and the WebView, so keys are handled whichever one has focus; destroy
     * calls this with null while webView is still set.
     */
    @Override
    public void setOnKeyListener(OnKeyListener l) {
        super.setOnKeyListener(l);
        webView.setOnKeyListener(l);
    }

    public void startPollPlayTime() {
        webView.loadUrl("javascript:SDK.playInit()");
    }

    public void stopPollPlayTime() {
        webView.loadUrl("javascript:SDK.stopDurationcall()");
    }

    /**
     * Milliseconds to seconds, for example 90500 becomes 90.5.
     */
    public void setPlayDuration(int duration) {
        synchronized (lock) {
            this.playDuration = (float) duration / 1000;
        }
    }

    public class JSInterface {
        @JavascriptInterface
        public float getPlayDuration() {
            synchronized (lock) {
                return playDuration;
            }
        }
    }

    public void onReconnect() {
        webView.loadUrl("javascript:SDK.onReconnect()");
    }

    /**
     * ts is not used; the page is only told to pause.
     */
    public void pauseCameraPlay(long ts) {
        webView.loadUrl("javascript:MT.jsCall.do('pause')");
    }

    public void resumeCameraPlay(long ts) {
        playbackSeek(ts);
    }

    public void playbackSeek(long ts) {
        // ts is embedded as a quoted string, for example 12000 gives MT.seek('12000').
        webView.loadUrl("javascript:MT.seek('" + ts + "')");
    }

    /**
     * Passing a null callback sends the command without any acks field.
     */
    public void syncTime() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject argsObject = new JSONObject();
            jsonObject.put("cmd", "live:synctime");
            jsonObject.put("args", argsObject);
            emit(jsonObject, null);
        } catch (JSONException e) {

        }
    }

    public void on(String type, final HtMessageListener listener) {
        listeners.put(type, listener);
        PresenterBridge.listeners.put(type, listener);
    }

    /**
     * Removes the type from both maps; unknown types are ignored.
     */
    public void off(String type) {
        if (listeners.containsKey(type)) {
            listeners.remove(type);
        }

        if (PresenterBridge.listeners.containsKey(type)) {
            PresenterBridge.listeners.remove(type);
        }
    }

    /**
     * type is ignored and the command is always a group chat send to the given group id. The
     * class-started check applies only when a callback exists; without one the message is sent
     * anyway.
     */
    public void emit(String type, final String to, final String msg, final Callback callback) {
        if (!ConfigFlags.classStarted && callback != null) {
            callback.failed("还没上课哦!");
            return;
        }
        JSONObject message = null;
        try {
            message = new JSONObject();
            message.put("cmd", "chat:group:send");
            JSONObject argsObject = new JSONObject();

            argsObject.put("groupid", to);
            // The message text goes through ResourceUtil.encodeMessage before sending; the group
            // id is put as given.
            argsObject.put("msg", ResourceUtil.encodeMessage(msg));

            message.put("args", argsObject);
            if (callback == null) {
                sendWithoutAck(message);
            } else {
                sendWithAck(message, callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same send path as the group version, but type becomes cmd and no group id is included.
     */
    public void emit(String type, final String msg, final Callback callback) {
        if (!ConfigFlags.classStarted && callback != null) {
            callback.failed("还没上课哦!");
            return;
        }
        JSONObject message = null;
        try {
            message = new JSONObject();
            message.put("cmd", type);
            JSONObject argsObject = new JSONObject();


            argsObject.put("msg", ResourceUtil.encodeMessage(msg));

            message.put("args", argsObject);
            if (callback == null) {
                sendWithoutAck(message);
            } else {
                sendWithAck(message, callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * acks 0 marks a message that expects no reply. JSONObject.quote turns the JSON text into a
     * JavaScript string literal, so quotes inside it cannot end the SDK.emit call.
     */
    private void sendWithoutAck(JSONObject message) {
        try {
            message.put("acks", 0);
            webView.loadUrl("javascript:SDK.emit(" + JSONObject.quote(message.toString()) + ")");
        } catch (JSONException e) {
        }
    }

    /**
     * The counter increments first, the callback is stored in PresenterBridge under the new id,
     * and the id goes into acks; the first send uses 1 and the second 2. The non-zero check skips
     * storing when the counter has wrapped to 0.
     */
    private void sendWithAck(JSONObject message, Callback callback) {
        ackCount++;
        if (ackCount != 0) {
            PresenterBridge.ackCallbacks.put(ackCount, callback);
        }
        try {
            message.put("acks", ackCount);
            webView.loadUrl("javascript:SDK.emit(" + JSONObject.quote(message.toString()) + ")");
        } catch (JSONException e) {
        }
    }

    /**
     * Shares ackCount and PresenterBridge.ackCallbacks with sendWithAck, so ids stay unique across
     * both paths, with no class-started check.
     */
    public void emit(JSONObject jsonObj, Callback callback) {
        if (callback == null) {
            webView.loadUrl("javascript:SDK.emit(" + JSONObject.quote(jsonObj.toString()) + ")");
        } else {
            ackCount++;

            if (ackCount != 0) {
                PresenterBridge.ackCallbacks.put(ackCount, callback);
            }

            try {
                jsonObj.put("acks", ackCount);
                webView.loadUrl("javascript:SDK.emit(" + JSONObject.quote(jsonObj.toString()) + ")");
            } catch (JSONException e) {
            }
        }
    }

    /**
     * ops is sent as one string under options; parsing it is left to the receiver.
     */
    public void sendVote(String vid, String ops, Callback callback) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject();

            JSONObject argsObj = new JSONObject();
            argsObj.put("vid", vid);
            argsObj.put("options", ops);
            jsonObj.put("cmd", "vote:post:data");
            jsonObj.put("args", argsObj);
            emit(jsonObj, callback);

        } catch (JSONException e) {
        }
    }

    public void getVote(String vid, Callback callback) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("cmd", "vote:get:data");
            JSONObject argsObj = new JSONObject();
            argsObj.put("vid", vid);
            jsonObj.put("args", argsObj);
            emit(jsonObj, callback);
        } catch (JSONException e) {
        }

    }

    /**
     * After a send the flag stays false until the 3-second timer finishes, so repeated calls in
     * that window send nothing and report nothing.
     */
    public void sendFlower() {
        try {
            if (flowerReady) {
                JSONObject msg = new JSONObject();
                msg.put("cmd", "flower:post:send");
                msg.put("args", new JSONObject());
                emit(msg, null);

                flowerReady = false;
                flowerTimer.start();
            }
        } catch (JSONException e) {
        }
    }

    public void getOperators() {
        webView.loadUrl("javascript:MT.network.getOperators()");
    }

    /**
     * Quoting the operator keeps it a single JavaScript string argument even if it contains
     * quotes.
     */
    public void setOperator(String operator) {
        webView.loadUrl("javascript:MT.network.setOperator(" + JSONObject.quote(operator) + ")");
    }
}
