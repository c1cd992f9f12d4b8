/*
 * Wraps a socket.io client for one live room and turns its traffic into app-level events. init
 * stores the access token, query parameters and server URL list, and creates a handler on the main
 * looper. connect builds a websocket-only socket for the next URL in the list and registers the
 * internal listeners. When the client's own two retries are spent, or an error arrives while not
 * connected, the socket is torn down and connect runs again after reconnectDelay on the next URL.
 * Broadcast and join payloads are forwarded to listeners kept in listenerMap by event name, and
 * emit wraps outgoing commands as "income" packets.
 */
package com.zalrerex.sdk.socket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.log.ZalreRexLogger;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter.Listener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveSocket {
    /**
     * Dispatched with a copy of the URL list once every URL has been tried without a successful
     * connect.
     */
    public static final String EVENT_RECONNECT_FAIL = "custom:connect:fail";

    /**
     * App-level listeners keyed by event name, filled by on and fed by dispatchEvent. They are
     * separate from socket.io's own registrations, so they survive socket teardown and reconnects.
     */
    private ConcurrentMap<String, ConcurrentLinkedQueue<Listener>> listenerMap;
    private Socket socket;
    private String accessToken;
    /**
     * Last online count sent upstream as "member:total". It is reset to 0 on teardown so the first
     * count after reconnecting is announced again.
     */
    private int memberTotal = 0;
    /**
     * Wait in milliseconds between a teardown and the handler's next call to connect.
     */
    private static long reconnectDelay = 1000;
    private static int counter = 0;
    static int reconnectRounds = 0;//每连接完一轮，会+1，用于做重试连接index遍历
    private int reconnectCount = 0;//连接中重连次数
    private Handler handler = null;
    private List<String> serverUrls;
    /**
     * Index into serverUrls of the URL in use. A value of -1 makes the next connect start from the
     * first URL. Package-private so LiveSocketHandler can reset it.
     */
    int serverIndex = -1;

    private Map<String, String> queryParams;

    /**
     * Set by the connect and disconnect listeners and read by errorListener to decide whether to
     * tear down.
     */
    private boolean isConnected = false;

    /**
     * 连接成功
     */
    private Listener connectListener = new Listener() {
        @Override
        public void call(Object... args) {
            // Resetting reconnectCount here means a later connection failure starts counting
            // attempts from zero again.
            isConnected = true;
            reconnectCount = 0;//重连次数（连接中）置0
            ZalreRexLogger.i("socke 连接成功");
            dispatchEvent("custom:connect:success");
        }
    };

    /**
     * Registered for both connect_error and connect_timeout. reconnectCount holds the last attempt
     * number reported by reconnect_attempt. Because connect sets reconnectionAttempts to 2,
     * reaching 2 means the client has stopped retrying on its own, so this code takes over and
     * moves to the next URL.
     */
    private Listener connectErrorListener = new Listener() {
        @Override
        public void call(Object... args) {
            isConnected = false;
            ZalreRexLogger.i("socket连接失败，正在重连");
            if (reconnectCount >= 2) {//底层重连已达上限，断开后延迟重新连接
                memberTotal = 0;
                if (socket != null) {
                    // Listeners come off before disconnect so the events this socket raises while
                    // closing do not re-enter these handlers. Nulling the socket lets connect's
                    // socket != null guard build a new one.
                    removeListeners();
                    socket.disconnect();
                    socket = null;
                }

                if (handler != null) {
                    // Message 0 makes LiveSocketHandler call connect after reconnectDelay. After
                    // release the handler is null and no retry is scheduled.
                    Message message = handler.obtainMessage();
                    message.what = 0;
                    handler.sendMessageDelayed(message, reconnectDelay);
                }
            }
        }
    };

    /**
     * 底层Socket重连监听
     */
    private Listener reconnectAttemptListener = new Listener() {
        @Override
        public void call(Object... args) {
            // The first argument of reconnect_attempt is the attempt number, as
            // connectErrorListener expects.
            reconnectCount = (Integer) args[0];
        }
    };

    private Listener disconnectListener = new Listener() {
        @Override
        public void call(Object... args) {
            isConnected = false;
            ZalreRexLogger.i("socket断开连接");
        }
    };

    //连接失败回调
    private Listener errorListener = new Listener() {
        // This does the same teardown and delayed reconnect as connectErrorListener, but at once
        // rather than after the attempt limit. It only acts while no connection is up.
        @Override
        public void call(Object... args) {
            if (!isConnected) {
                memberTotal = 0;
                if (socket != null) {
                    removeListeners();
                    socket.disconnect();
                    socket = null;
                }
                if (handler != null) {
                    Message message = handler.obtainMessage();
                    message.what = 0;
                    handler.sendMessageDelayed(message, reconnectDelay);
                }
            }
        }
    };

    //用户加入直播间回调
    private Listener memberJoinListener = new Listener() {
        @Override
        public void call(Object... args) {
            // The total is taken from online.total in the first argument. It defaults to 1 when
            // "online" exists without a total, and stays 0 when "online" is missing.
            if (args == null || args.length <= 0) {
                return;
            }
            int total = 0;
            if (args[0] instanceof JSONObject) {
                JSONObject object = (JSONObject) args[0];
                JSONObject online = object.optJSONObject("online");
                if (online != null) {
                    total = online.optInt("total", 1);
                }
            }
            // The raw join payload is always forwarded, even when the count is unchanged.
            dispatchEvent("member:join:me", args);
            // Example: with memberTotal at 0 and online.total at 5, listeners get
            // {"cmd":"member:total","args":5}. A later join that still reports 5 sends nothing.
            if (total > 0 && total != memberTotal) {
                //如果人数改变了，发送一条在线人数消息给上层
                memberTotal = total;
                JSONObject event = new JSONObject();
                try {
                    event.put("cmd", "member:total");
                    event.put("args", memberTotal);
                } catch (Exception e) {
                    e.printStackTrace();
                    ZalreRexLogger.e(e.getMessage());
                }
                dispatchEvent("member:total", event);
            }
        }
    };

    //广播回调
    private Listener broadcastListener = new Listener() {
        @Override
        public void call(Object... args) {
            // Each argument may be a single JSONObject or a JSONArray of them. Every object with a
            // non-empty "cmd" is dispatched under that command's own name.
            if (args == null || args.length <= 0)
                return;
            for (Object item : args) {
                if (item instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) item;
                    if (jsonObject == null) continue;
                    ZalreRexLogger.d("接收广播数据:" + jsonObject.toString());
                    String cmd = jsonObject.optString("cmd");
                    if (!TextUtils.isEmpty(cmd)) {
                        dispatchEvent(cmd, jsonObject);
                    }
                    // optString returns an empty string for a missing "cmd", so these comparisons
                    // run without a null check.
                    if (cmd.equals("member:join:other") || cmd.equals("member:leave")) {
                        JSONObject data = jsonObject.optJSONObject("args");
                        if (data != null) {
                            int total = data.optInt("total", 0);
                            // A total of 0 or less is ignored, so a payload without args.total
                            // leaves memberTotal unchanged.
                            if (total > 0) {
                                //人数变了，发送一条在线人数消息给上层
                                if (memberTotal != total) {
                                    memberTotal = total;
                                    JSONObject event = new JSONObject();
                                    try {
                                        event.put("cmd", "member:total");
                                        event.put("args", memberTotal);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        ZalreRexLogger.e(e.getMessage());
                                    }
                                    dispatchEvent("member:total", event);
                                }
                            }
                        }
                    }
                } else if (item instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) item;
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        // Array elements that are not JSON objects are skipped.
                        if (jsonObject == null)
                            continue;
                        ZalreRexLogger.d("接收广播数据:" + jsonObject.toString());
                        String cmd = jsonObject.optString("cmd");
                        if (!TextUtils.isEmpty(cmd)) {
                            dispatchEvent(cmd, jsonObject);
                        }
                        if (cmd.equals("member:join:other") || cmd.equals("member:leave")) {
                            JSONObject data = jsonObject.optJSONObject("args");
                            if (data != null && data.optInt("total", 0) > 0) {
                                //人数变了，发送一条在线人数消息给上层
                                if (memberTotal != data.optInt("total", 0)) {
                                    memberTotal = data.optInt("total", 0);
                                    JSONObject event = new JSONObject();
                                    try {
                                        event.put("cmd", "member:total");
                                        event.put("args", memberTotal);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        ZalreRexLogger.e(e.getMessage());
                                    }
                                    dispatchEvent("member:total", event);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    public LiveSocket() {
        listenerMap = new ConcurrentHashMap<>();
    }

    /**
     * 初始化底层Socket
     *
     * @param accessToken
     */
    public void init(final String accessToken, final Map<String, String> queryParams, final List<String> serverUrls) {
        // This only stores settings and does not connect. Resetting serverIndex makes the next
        // connect start at the first URL.
        this.accessToken = accessToken;
        this.queryParams = queryParams;
        this.serverUrls = serverUrls;
        serverIndex = -1;
        // The handler is created once and kept across later init calls. It runs on the main
        // looper, so scheduled reconnects call connect on the main thread.
        if (handler == null) {
            handler = new LiveSocketHandler(this, Looper.getMainLooper());
        }
    }

    /**
     * socket 进行连接
     */
    public void connect() {
        ZalreRexLogger.i("socket 连接");
        // Without a token or any URL, connect returns quietly and schedules nothing.
        if (TextUtils.isEmpty(accessToken) || serverUrls == null || serverUrls.size() <= 0) {
            return;
        }
        // While a socket exists, connect does nothing. Every teardown path nulls the socket first
        // so a retry can proceed.
        if (socket != null) {
            return;
        }
        reconnectCount = 0;
        // Example with three URLs: the first call sets the index from -1 to 0, and retries raise
        // it to 1, then 2. A retry at 2 resets it to -1, dispatches EVENT_RECONNECT_FAIL and does
        // not connect. With a single URL the index stays 0, so retries repeat that URL and the
        // fail event never fires.
        if (serverIndex >= 0 && serverUrls.size() != 1) {
            if (serverIndex >= serverUrls.size() - 1) {//已经是数组最后一个了
                serverIndex = -1;
                dispatchEvent(EVENT_RECONNECT_FAIL, new ArrayList<String>(serverUrls));
                return;
            } else {//++了不超出数组最后一个，可以用
                ++serverIndex;
            }
        } else {//第一次进入
            serverIndex = 0;
        }

        try {
            IO.Options options = new IO.Options();
            // forceNew gives each call its own manager, so a torn-down socket shares no state with
            // the new one. reconnectionAttempts of 2 is the limit connectErrorListener waits for.
            options.forceNew = true;
            options.reconnection = true;//是否开启重连机制
            options.reconnectionDelay = 1000;//重连的基时时长，毫秒
            options.reconnectionDelayMax = 3000;//重连的最大时长，毫秒
            options.reconnectionAttempts = 2;//最多重连次数
            options.transports = new String[]{"websocket"};
            // The query is access_token followed by each queryParams entry as &key=value, appended
            // exactly as given.
            StringBuilder sb = new StringBuilder();
            sb.append("access_token=").append(accessToken);
            if (queryParams != null) {
                for (Map.Entry<String, String> item : queryParams.entrySet()) {
                    sb.append("&").append(item.getKey()).append("=").append(item.getValue());
                }
            }
            options.query = sb.toString();
            socket = IO.socket(serverUrls.get(serverIndex), options);
        } catch (Exception e) {
            e.printStackTrace();
            ZalreRexLogger.i("socket", e);
            // No socket could be made of this URL: move to the next one, as a failed connect does.
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.what = 0;
                handler.sendMessageDelayed(message, reconnectDelay);
            }
            return;
        }

        // Listeners are attached before socket.connect so that the first connect or error event is
        // not missed.
        socket.on("connect", connectListener);
        socket.on("disconnect", disconnectListener);
        socket.on("reconnect_attempt", reconnectAttemptListener);
        socket.on("connect_error", connectErrorListener);
        socket.on("connect_timeout", connectErrorListener);
        socket.on("_broadcast", broadcastListener);
        socket.on("member:join:me", memberJoinListener);
        socket.on("error", errorListener);
        socket.connect();
    }

    /**
     * 是否已连接
     *
     * @return
     */
    public boolean connected() {
        // This reports socket.io's own state, not the isConnected flag, and gives false when there
        // is no socket.
        return socket == null ? false : socket.connected();
    }

    /**
     * socket断开连接
     */
    public void disConnect() {
        // Resetting serverIndex makes the next connect start from the first URL again.
        memberTotal = 0;
        serverIndex = -1;
        if (handler != null) {
            // Dropping queued messages stops a pending delayed reconnect from creating a socket
            // after this call.
            handler.removeCallbacksAndMessages(null);
        }
        if (socket == null) {
            return;
        }
        removeListeners();
        socket.disconnect();
        socket = null;
    }

    /**
     * 释放资源
     */
    public void release() {
        // The handler is dropped only after disConnect has cleared its queue. After this, errors
        // no longer schedule reconnects, and a later init creates a fresh handler.
        disConnect();
        handler = null;
    }


    private void removeListeners() {
        // This must list the same event and listener pairs that connect registers. Callers check
        // that socket is non-null first.
        socket.off("connect", connectListener);//关闭连接监听
        socket.off("disconnect", disconnectListener);
        socket.off("reconnect_attempt", reconnectAttemptListener);
        socket.off("connect_error", connectErrorListener);
        socket.off("connect_timeout", connectErrorListener);
        socket.off("_broadcast", broadcastListener);
        socket.off("error", errorListener);
        socket.off("member:join:me", memberJoinListener);
    }


    /**
     * Throws when there is no socket, and returns without sending when the socket is not
     * connected. Each Ack among the message items becomes the reply callback, and the last one
     * wins. All other items become the args array. Example: emit("chat", "hi", ack) sends "income"
     * with {"cmd":"chat","args":["hi"]}, and ack receives the server's acknowledgement arguments.
     */
    public void emit(String event, Object... message) throws Throwable {
        if (socket == null) {
            ZalreRexLogger.e("socket未初始化");
            throw new Throwable("socket未初始化");
        }
        if (!socket.connected()) {
            ZalreRexLogger.e("socket未连接");
            return;
        }

        // "question:ask" does not travel over the socket; sendReply posts it over HTTP instead.
        if ("question:ask".equals(event)) {//问答
            sendReply(message);
        } else {
            JSONObject data = new JSONObject();
            data.put("cmd", event);
            JSONArray array = new JSONArray();
            data.put("args", array);
            Ack backEvent = null;
            for (Object item : message) {
                if (item instanceof Ack)
                    backEvent = (Ack) item;
                else
                    array.put(item);
            }

            // A final copy is needed for the anonymous Ack. When no Ack was given, the server's
            // acknowledgement is dropped.
            final Ack callback = backEvent;
            socket.emit("income", data, new Ack() {
                @Override
                public void call(Object... args) {
                    if (callback != null) {
                        callback.call(args);
                    }
                }
            });
        }
    }

    /**
     * The last Ack becomes the callback and the last other item becomes the argument. An item that
     * is neither an Ack nor a JSONObject throws ClassCastException.
     */
    private void sendReply(Object... message) throws JSONException {
        Ack backEvent = null;
        JSONObject argument = null;
        for (Object item : message) {
            if (item instanceof Ack)
                backEvent = (Ack) item;
            else
                argument = (JSONObject) item;
        }
        if (argument == null || argument.optString("msg") == null || argument.optString("replyid") == null) { //错误的发送指令格式
            if (backEvent != null) {//发送不能为空，必须有回复的msg，和回复对应的replyid
                // A bad format reports code -1001 to the callback, an HTTP failure reports -1000
                // with the error message, and a success passes the parsed response body.
                JSONObject error = new JSONObject();
                error.put("code", -1001);
                error.put("msg", "回复内容格式错误");
                backEvent.call(error);
            }
            return;
        }
        String msg = argument.optString("msg");
        String replyId = argument.optString("replyid", "");
        final Ack callback = backEvent;
        // The message is posted with the same access token the socket uses.
        HttpApi.askQuestion(accessToken, msg, new ApiObserver<ResponseBody>() {
            @Override
            public void onError(Throwable e) {
                JSONObject backEvent = new JSONObject();
                try {
                    backEvent.put("code", -1000);
                    backEvent.put("msg", e.getMessage());
                    if (callback != null) {
                        callback.call(backEvent);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    ZalreRexLogger.e(e1.getMessage());
                }
            }

            @Override
            public void onNext(ResponseBody body) {
                try {
                    // A body that is not valid JSON is only logged, so the callback is not called.
                    String response = body.string();
                    JSONObject event = new JSONObject(response);
                    if (callback != null) {
                        callback.call(event);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ZalreRexLogger.e(e.getMessage());
                }
            }
        });

    }

    /**
     * Listeners run on the caller's thread in the order they were registered. The concurrent queue
     * lets on and off change it during the loop. An event with no listeners is dropped.
     */
    private void dispatchEvent(String event, Object... args) {
        ConcurrentLinkedQueue<Listener> queue = listenerMap.get(event);
        if (queue != null) {
            for (Listener listener : queue) {
                listener.call(args);
            }
        }
    }

    /**
     * putIfAbsent settles a race between two first registrations for one event, since the loser
     * adopts the queue already stored. Adding the same listener twice makes it run twice.
     */
    public void on(String event, Listener listener) {
        ConcurrentLinkedQueue<Listener> queue = listenerMap.get(event);
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<>();
            ConcurrentLinkedQueue<Listener> listeners = listenerMap.putIfAbsent(event, queue);
            if (listeners != null) {
                queue = listeners;
            }
        }
        queue.add(listener);
    }

    /**
     * Only the first equal entry is removed, so a listener added twice needs two calls.
     */
    public void off(String event, Listener listener) {
        ConcurrentLinkedQueue<Listener> queue = listenerMap.get(event);
        if (queue != null) {
            for (Iterator<Listener> it = queue.iterator(); it.hasNext(); ) {
                Listener item = it.next();
                if (item.equals(listener)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * The queue is emptied but its key stays in the map.
     */
    public void off(String event) {
        ConcurrentLinkedQueue<Listener> queue = listenerMap.get(event);
        if (queue != null) {
            queue.clear();
        }
    }

    public void off() {
        listenerMap.clear();
    }
}
