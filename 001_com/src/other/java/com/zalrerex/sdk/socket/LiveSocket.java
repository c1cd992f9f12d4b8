/*
 * Wraps a socket.io client connection that works through a list of server hosts, and forwards
 * server broadcasts to listeners registered by event name. init stores the token, extra query
 * parameters and host list, and creates a main-thread Handler. connect then builds the socket for
 * the host at hostIndex and attaches the internal listeners. When the connect-error, timeout or
 * error listeners give up on a host, they drop the socket and post message 0, which calls connect
 * again on the next host; once every host has failed, EVENT_RECONNECT_FAIL is dispatched.
 * Broadcast commands reach the listener queues filled by on/off through dispatchEvent, and
 * member-count changes are also dispatched as a synthetic "member:total" event.
 */
package com.zalrerex.sdk.socket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalrerex.sdk.http.ApiClient;
import com.zalrerex.sdk.http.HttpCallback;
import com.zalrerex.sdk.http.RequestManager;
import com.zalrerex.sdk.log.ZalreRexLogger;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播socket
 * 功能: 1、监听各种socket事件，并管理监听者
 *      2、处理发送给服务器的各种事件
 *      3、处理socket连接失败重连时获取服务器地址
 *      4、解析服务器发送的事件并分发给监听者
 */
public class LiveSocket {

    /**
     * 当某个线其遍历所有host，执行相应操作时被触发
     * @params 传递所有失败的host
     */
    public static final String EVENT_RECONNECT_FAIL = "custom:connect:fail";

    private static String TAG = LiveSocket.class.getName();
    private String accessToken;//用来连接socket的token
    private List<String> hosts;//服务器socket地址列表
    private Map<String, String> queryParams;//参数
    /**
     * Maps an event name to its listeners. The concurrent map and queues let callers register or
     * remove listeners on other threads while dispatchEvent iterates.
     */
    private ConcurrentMap<String, ConcurrentLinkedQueue<Emitter.Listener>> eventListeners;//用来保存监听者
    /**
     * The last count sent as "member:total", used to skip repeats. It is reset to 0 whenever the
     * socket is dropped, so the first count after a reconnect is dispatched again.
     */
    private int memberTotal = 0;
    /**
     * Delay in milliseconds before a queued message 0 calls connect. It is static, so it is shared
     * by every instance.
     */
    private static long reconnectDelay = 1000;
    private static int unusedCounter = 0;

    Socket socket;
    /**
     * Set from the attempt number in reconnect_attempt. The error and timeout listeners abandon
     * the host only once it reaches 2, matching reconnectionAttempts below.
     */
    int retryCount = 0;//连接超时 重试次数
    /**
     * -1 means the next connect starts at hosts[0]; otherwise it is the index of the host used
     * last.
     */
    int hostIndex = -1;//连接出错时 重连时使用的host在列表中的下标
    String currentHost;
    /**
     * Static, so it is shared by all instances; only handler message 1 reads and increments it.
     */
    static int globalRetryCount = 0;
    /**
     * Set by onConnect and cleared on disconnect, error or timeout. onError ignores errors while
     * it is true.
     */
    private boolean connectedFlag = false;
    /**
     * Bound to the main looper, so reconnects it triggers run connect on the main thread. Once
     * release sets it to null, failures no longer schedule a reconnect.
     */
    private Handler handler = null;

    public LiveSocket() {
        eventListeners = new ConcurrentHashMap<>();
    }

    /**
     * 初始化,必须初始化之后才能使用
     * @param accessToken 用来连接socket的token
     * @param queryParams 除token外的参数列表
     * @param hosts 服务器socket地址
     */
    public void init(String accessToken, Map<String, String> queryParams, List<String> hosts){
        this.accessToken = accessToken;
        this.queryParams = queryParams;
        this.hosts = hosts;
        // Calling init again replaces the token, parameters and hosts, but keeps the existing
        // handler.
        hostIndex = -1;//使用主服务器连接
        if(handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // The listener that posted this message has already nulled the socket, so
                        // connect passes its guard and advances to the next host.
                        case 0://断线重连，切换到下一条线路
                            ZalreRexLogger.i("socket正在重连");
                            RequestManager.getInstance().reportSocketEvent(currentHost, socket != null && socket.id() != null ? socket.id() : "undefined", "reconnecting", retryCount);
                            connect();
                            break;
                        case 1://遍历所有线路进行登录
                            // This message is handled only while globalRetryCount is negative.
                            // Each handled message increments the count and restarts from the
                            // first host.
                            if(globalRetryCount >= 0){
                                return;
                            }
                            globalRetryCount++;
                            hostIndex = -1;
                            ZalreRexLogger.i("socket正在重连");
                            RequestManager.getInstance().reportSocketEvent(currentHost, socket != null && socket.id() != null ? socket.id() : "undefined", "reconnecting", retryCount);
                            connect();
                            break;
                    }
                }
            };
        }
    }

    /**
     * 连接socket服务器
     */
    public void connect(){
        ZalreRexLogger.i("socket connect()");
        // Without a token or hosts nothing happens, so init must be called first.
        if(TextUtils.isEmpty(accessToken) || hosts == null || hosts.size()<= 0){
            return;
        }

        //若socket不为空，说明已创建连接
        if(socket != null){
            return;
        }

        // Resetting the count gives each new host its own two reconnect attempts before the
        // listeners move on.
        retryCount = 0;
        // Example with three hosts: -1 becomes 0, then failures move it 0→1→2. At 2 (size-1) the
        // list is exhausted: hostIndex returns to -1, the fail event fires, and no socket is
        // built. With a single host the index stays 0, so the fail event is never dispatched.
        if(hostIndex < 0 || hosts.size() == 1){//首次连接 或者 只有一条线路
            hostIndex = 0;
        }else{
            if(hostIndex >= hosts.size()-1){
                ZalreRexLogger.i("socket超过重连最大次数，连接失败");
                hostIndex = -1;
                // Listeners receive a new ArrayList copy of the host list, not the field itself.
                dispatchEvent(EVENT_RECONNECT_FAIL, new ArrayList(hosts));
                return;
            }
            hostIndex++;
        }

        try{
            IO.Options options = new IO.Options();
            // forceNew makes the client open its own connection rather than reuse a cached manager
            // for the same URL.
            options.forceNew = true;
            options.reconnection = true;//开启自动重连
            options.reconnectionDelay = 1000;//重连时间间隔
            options.reconnectionDelayMax = 3000;//最大重连时间间隔
            // The built-in reconnection retries the same host twice; the retryCount >= 2 checks in
            // the listeners then switch hosts.
            options.reconnectionAttempts = 2;//重连次数
            options.transports = new String[]{"websocket"};//仅使用websocket协议
            // Example: token "abc" and params {room=5} give "access_token=abc&room=5". Parameter
            // order follows the map's iteration order.
            StringBuilder sb = new StringBuilder("access_token=").append(accessToken);
            if (queryParams != null) {
                for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                    sb.append("&").append(entry.getKey()).append("=").append(entry.getValue());
                }
            }
            options.query = sb.toString();
            currentHost = hosts.get(hostIndex);
            ZalreRexLogger.i("socket host:" + currentHost);
            // IO.socket only creates the socket; the connection starts at socket.connect() below.
            socket = IO.socket(currentHost, options);
        }catch (Exception e) {
            ZalreRexLogger.i("socket", e);
            e.printStackTrace();
            RequestManager.getInstance().reportSocketEvent(currentHost, socket == null ? "socket.id is null" : socket.id(), "error", e.toString());
        }

        //socket连接
        socket.on("connect", onConnect);
        socket.on("disconnect", onDisconnect);
        socket.on("reconnect_attempt", onReconnectAttempt);
        socket.on("reconnecting", onReconnecting);
        socket.on("connect_error", onConnectError);
        socket.on("connect_timeout", onConnectTimeout);
        socket.on("_broadcast", onBroadcast);
        socket.on("member:join:me", onMemberJoin);//本人进入消息
        socket.on("error", onError);
        socket.connect();
    }

    /**
     * 是否已连接
     * @return 是否已连接
     */
    public boolean connected(){
        //说明socket未初始化
        if(socket == null){
            return false;
        }

        return socket.connected();
    }

    /**
     * 断开socket连接
     */
    public void disConnect(){
        // Resetting these means the next connect starts at the first host, and the next member
        // count is dispatched again.
        memberTotal = 0;
        hostIndex = -1;
        if(handler!=null){
            // Dropping pending messages stops a queued message 0 from reopening a connection after
            // an explicit disconnect.
            handler.removeCallbacksAndMessages(null);
        }

        //说明socket未初始化
        if(socket == null){
            return;
        }
        RequestManager.getInstance().reportSocketEvent(currentHost, socket == null ? "undefined" : socket.id(), "disconnect", "正常断开连接");
        // Internal handlers are detached before closing, so events raised during this disconnect
        // do not reach them.
        removeListeners();
        socket.disconnect();
        socket = null;
    }

    /**
     * 释放socket资源
     */
    public void release(){
        // After release, failure listeners can no longer schedule reconnects; a later init creates
        // a new handler.
        disConnect();
        handler = null;
    }

    /**
     * Requires a non-null socket, and must mirror the listeners attached in connect. Anything
     * attached there but not removed here stays on the discarded socket.
     */
    private void removeListeners(){
        socket.off("connect", onConnect);
        socket.off("disconnect", onDisconnect);
        socket.off("reconnect_attempt", onReconnectAttempt);
        socket.off("reconnecting", onReconnecting);
        socket.off("connect_error", onConnectError);
        socket.off("connect_timeout", onConnectTimeout);
        socket.off("_broadcast", onBroadcast);
        socket.off("error", onError);
        socket.off("member:join:me", onMemberJoin);
    }

    /**
     * 发送事件
     * @param event 事件名
     * @param args 参数：json、Ack
     */
    public void emit(String event, Object... args) throws Throwable {
        //说明socket未初始化
        if(socket == null){
            // This throws only when no socket was ever created. A socket that exists but is not
            // connected makes emit return silently instead.
            ZalreRexLogger.e("socket未初始化");
            throw new Throwable("socket未初始化");
        }

        //说明socket未连接
        if(!socket.connected()){
            ZalreRexLogger.e("socket未连接");
            return;
        }

        //如果为申请回答，单独处理
        if("question:ask".equals(event)){
            handleReply(args);
            return;
        }

        // Every other event goes out as one "income" event. Example: emit("chat", obj, ack) sends
        // {"cmd":"chat","args":[obj]}, and the Ack stays out of args. If several Acks are passed,
        // the last one wins.
        JSONObject json = new JSONObject();
        json.put("cmd", event);
        JSONArray jsonArray = new JSONArray();
        json.put("args", jsonArray);
        Ack ack = null;
        for(Object arg : args){
            if(arg instanceof Ack){
                ack = (Ack) arg;
                continue;
            }
            jsonArray.put(arg);
        }
        final Ack ackCallback = ack;
        // A wrapper Ack is always passed, so the server is asked for an acknowledgement even when
        // the caller gave none.
        socket.emit("income", json, new Ack() {
            @Override
            public void call(Object... args) {
                if(ackCallback != null){
                    ackCallback.call(args);
                }
            }
        });
    }

    /**
     * Expects a JSONObject plus an optional Ack. Any other non-Ack argument throws
     * ClassCastException at the cast, and the last JSONObject wins.
     */
    private void handleReply(Object... args) throws JSONException {
        Ack ack = null;
        JSONObject json = null;
        for(Object arg : args){
            if(arg instanceof Ack){
                ack = (Ack) arg;
                continue;
            }
            json = (JSONObject) arg;
        }

        if(json != null && json.optString("msg") != null && json.optString("replyid") != null){
            String msg = json.optString("msg");
            json.optString("replyid", "");
            final Ack ackCallback = ack;
            ApiClient.sendQuestion(accessToken, msg, new HttpCallback<ResponseBody>() {
                @Override
                public void onError(Throwable e) {
                    // A failed request reaches the caller's Ack as code -1000 with the exception
                    // message.
                    try {
                        JSONObject result = new JSONObject();
                        result.put("code", -1000);
                        result.put("msg", e.getMessage());
                        if(ackCallback != null){
                            ackCallback.call(result);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        ZalreRexLogger.e(e1.getMessage());
                    }
                }

                @Override
                public void onNext(ResponseBody body) {
                    try {
                        // The response body is parsed as JSON and handed over unchanged. If
                        // reading or parsing fails, it is only logged and the Ack is not called.
                        String result = body.string();
                        JSONObject json = new JSONObject(result);
                        if(ackCallback != null){
                            ackCallback.call(json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ZalreRexLogger.e(e.getMessage());
                    }
                }
            });
        }else if(ack != null){
            JSONObject json1 = new JSONObject();
            json1.put("code", -1001);
            json1.put("msg", "回复内容格式错误");
            ack.call(json1);
        }
    }

    /**
     * Calls listeners synchronously on the calling thread in registration order. Events without a
     * queue are dropped silently.
     */
    private void dispatchEvent(String event, Object... args){
        ConcurrentLinkedQueue<Emitter.Listener> cll = eventListeners.get(event);
        if(cll != null){
            for (Emitter.Listener listener : cll) {
                listener.call(args);
            }
        }
    }

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            connectedFlag = true;
            // Clearing the count after a success means later failures on this host need two fresh
            // attempts before a switch.
            retryCount = 0;
            ZalreRexLogger.i("socke 连接成功");
            RequestManager.getInstance().reportSocketEvent(currentHost, socket != null && socket.id() != null ? socket.id() : "undefined", "connect");
        }
    };

    /**
     * Below 2 attempts, the client's own reconnection keeps retrying the same host. At 2, the
     * socket is discarded and message 0 is posted after reconnectDelay to try the next host.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            connectedFlag = false;
            ZalreRexLogger.i("socket连接失败");
            RequestManager.getInstance().reportSocketEvent(currentHost, socket != null && socket.id() != null ? socket.id() : "undefined", "error", retryCount);
            if(retryCount >= 2){
                memberTotal = 0;
                if(socket != null) {
                    removeListeners();
                    socket.disconnect();
                    socket = null;
                }
                if(handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;//断线重连，切换到下一条线路
                    handler.sendMessageDelayed(msg, reconnectDelay);
                }
            }
        }
    };

    /**
     * Follows the same threshold and host switch as onConnectError.
     */
    private Emitter.Listener onConnectTimeout = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            connectedFlag = false;
            ZalreRexLogger.i("socket连接超时");
            RequestManager.getInstance().reportSocketEvent(currentHost, socket != null && socket.id() != null ? socket.id() : "undefined", "timeout", retryCount);
            if(retryCount >= 2){
                memberTotal = 0;
                if(socket != null) {
                    removeListeners();
                    socket.disconnect();
                    socket = null;
                }
                if(handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;//断线重连，切换到下一条线路
                    handler.sendMessageDelayed(msg, reconnectDelay);
                }
            }
        }
    };



    private Emitter.Listener onReconnecting = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ZalreRexLogger.i("socke正在重连");
            RequestManager.getInstance().reportSocketEvent(currentHost, socket != null && socket.id() != null ? socket.id() : "undefined", "reconnecting", retryCount);
        }
    };

    private Emitter.Listener onReconnectAttempt = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // args[0] is the client's attempt number, which drives the retryCount >= 2 checks.
            retryCount = (Integer) args[0];
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            connectedFlag = false;
            // The first argument is reported as the disconnect reason, or "未知" when none is given.
            RequestManager.getInstance().reportSocketEvent(currentHost, socket != null && socket.id() != null ? socket.id() : "undefined", "disconnect",  (args != null && args.length > 0) ? args[0].toString() : "未知");
            ZalreRexLogger.i("socket断开连接");
        }
    };

    /**
     * Unlike the timeout and connect-error paths, this switches host at once, whatever retryCount
     * is, but only while not connected.
     */
    private Emitter.Listener onError = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            //说明socket已连接
            if(connectedFlag){
                return;
            }
            memberTotal = 0;
            if(socket != null) {
                removeListeners();
                socket.disconnect();
                socket = null;
            }
            ZalreRexLogger.i("socket.io发生错误");
            RequestManager.getInstance().reportSocketEvent(currentHost, socket != null && socket.id() != null ? socket.id() : "undefined", "error", retryCount);
            if(handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = 0;//断线重连，切换到下一条线路
                handler.sendMessageDelayed(msg, reconnectDelay);
            }
        }
    };

    /**
     * A payload is either one JSONObject or a JSONArray of them. Each object with a non-empty cmd
     * is dispatched under that cmd, with the object as its only argument.
     */
    private Emitter.Listener onBroadcast = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if(args != null && args.length > 0){
                for(int i = 0; i < args.length; i ++){
                    if(args[i] instanceof  JSONObject){
                        JSONObject message = (JSONObject) args[i];
                        if(message != null){
                            ZalreRexLogger.d("接收广播数据:" + message.toString());
                            String cmd = message.optString("cmd");
                            if(!TextUtils.isEmpty(cmd)){
                                dispatchEvent(cmd, message);
                            }

                            // Example: memberTotal 10 and args.total 12 set memberTotal to 12 and
                            // dispatch {"cmd":"member:total","args":12}. A second total of 12
                            // dispatches nothing, and a total of 0 or a missing one is ignored.
                            if(cmd.equals("member:join:other") || cmd.equals("member:leave")){
                                JSONObject jsonArgs = message.optJSONObject("args");
                                if(jsonArgs != null) {
                                    int total = jsonArgs.optInt("total", 0);
                                    if (total > 0 && memberTotal != total) {
                                        memberTotal = total;
                                        JSONObject json = new JSONObject();
                                        try {
                                            json.put("cmd", "member:total");
                                            json.put("args", memberTotal);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ZalreRexLogger.e(e.getMessage());
                                        }
                                        dispatchEvent("member:total", json);
                                    }
                                }
                            }
                        }
                    }else if(args[i] instanceof  JSONArray){
                        JSONArray jsonArray = (JSONArray) args[i];
                        int len = jsonArray.length();
                        for(int j = 0; j < len; j ++){
                            // optJSONObject returns null for elements that are not objects, so
                            // those are skipped.
                            JSONObject json = jsonArray.optJSONObject(j);
                            if(json != null){
                                ZalreRexLogger.d("接收广播数据:" + json.toString());
                                String cmd = json.optString("cmd");
                                if(!TextUtils.isEmpty(cmd)){
                                    dispatchEvent(cmd, json);
                                }

                                if(cmd.equals("member:join:other") || cmd.equals("member:leave")){
                                    JSONObject jsonArgs = json.optJSONObject("args");
                                    if(jsonArgs != null) {
                                        int total = jsonArgs.optInt("total", 0);
                                        if (total > 0 && memberTotal != total) {
                                            memberTotal = total;
                                            JSONObject json1 = new JSONObject();
                                            try {
                                                json1.put("cmd", "member:total");
                                                json1.put("args", memberTotal);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                ZalreRexLogger.e(e.getMessage());
                                            }
                                            dispatchEvent("member:total", json1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * "member:join:me" arrives as its own socket event, not through _broadcast. Its raw args are
     * forwarded unchanged before any count update.
     */
    private Emitter.Listener onMemberJoin = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
            if(args == null || args.length <= 0){
                return;
            }
            int total = 0;
            if(args[0] instanceof JSONObject){
                JSONObject message = (JSONObject)args[0];
                JSONObject online = message.optJSONObject("online");
                if(online!=null) {
                    // The total defaults to 1 when "online" has no total. It stays 0, so nothing
                    // is dispatched, when "online" is absent.
                    total = online.optInt("total", 1);
                }
            }

            dispatchEvent("member:join:me", args);

            // The same de-duplication as in onBroadcast: only a positive total that differs from
            // memberTotal is dispatched.
            if(total > 0 && total != memberTotal){
                memberTotal = total;
                JSONObject json = new JSONObject();
                try {
                    json.put("cmd", "member:total");
                    json.put("args", memberTotal);
                } catch (Exception e) {
                    e.printStackTrace();
                    ZalreRexLogger.e(e.getMessage());
                }
                dispatchEvent("member:total", json);
            }
        }
    };

    /**
     * 添加事件监听
     * @param event 监听事件
     * @param fn 监听事件的回调方法
     */
    public void on(String event, Emitter.Listener fn){
        ConcurrentLinkedQueue<Emitter.Listener> cll = eventListeners.get(event);
        if(cll == null){
            cll = new ConcurrentLinkedQueue<>();
            // putIfAbsent ensures that two threads registering the first listener for an event
            // share one queue. Registering the same listener twice makes it run twice per
            // dispatch.
            ConcurrentLinkedQueue<Emitter.Listener> buffered = eventListeners.putIfAbsent(event, cll);
            if (null != buffered) {
                cll = buffered;
            }
        }
        cll.add(fn);
    }

    /**
     * 取消相关事件的监听
     * @param event 要取消监听的事件
     * @param fn 要取消该事件监听的回调方法
     */
    public void off(String event, Emitter.Listener fn){
        ConcurrentLinkedQueue<Emitter.Listener> cll = eventListeners.get(event);
        if(cll == null){
            return;
        }
        // Removes only the first equal entry, so a listener added twice must be removed twice.
        for (Emitter.Listener listener : cll) {
            if (listener.equals(fn)) {
                cll.remove(listener);
                break;
            }
        }
    }

    /**
     * 取消相关事件的监听
     * @param event 要取消监听的事件
     */
    public void off(String event){
        ConcurrentLinkedQueue<Emitter.Listener> cll = eventListeners.get(event);
        if(cll == null){
            return;
        }
        // Empties the queue but keeps its key, so later on calls reuse the same queue.
        cll.clear();
    }

    /**
     * 移除所有监听
     */
    public void off(){
        // This also drops listeners for EVENT_RECONNECT_FAIL and "member:total".
        eventListeners.clear();
    }
}
