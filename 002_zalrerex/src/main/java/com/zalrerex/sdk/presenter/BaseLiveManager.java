/*
 * Drives one live room session. init stores the callbacks and builds the command dispatcher and
 * the feature presenters. initLive then fetches the room's init data, and handleInitData writes
 * the global config, sets command timing, connects the room socket and reports success. Room
 * commands arrive on the live:cmd socket event and pass through LiveCmdDispatcher, whose class
 * start and stop come back into liveStart and liveStop here before reaching the app's listener.
 * Other socket traffic uses the emit and on helpers, and reset and release end the session for a
 * reload or for good.
 */
package com.zalrerex.sdk.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtDispatchChatMessageListener;
import com.zalrerex.sdk.event.HtDispatchFlowerListener;
import com.zalrerex.sdk.event.HtDispatchNoticeListener;
import com.zalrerex.sdk.event.HtDispatchQuestionListener;
import com.zalrerex.sdk.event.HtDispatchRollAnnounceListener;
import com.zalrerex.sdk.event.HtDispatchRoomMemberNumListener;
import com.zalrerex.sdk.event.HtLotteryListener;
import com.zalrerex.sdk.event.HtMessageListener;
import com.zalrerex.sdk.event.HtVoteListener;
import com.zalrerex.sdk.event.LiveOperatorsDispatcher;
import com.zalrerex.sdk.event.OnMemberForceoutListener;
import com.zalrerex.sdk.event.OnMemberKickListener;
import com.zalrerex.sdk.event.OnSocketConnectListener;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.GetCommandModel;
import com.zalrerex.sdk.model.LiveInitModel;
import com.zalrerex.sdk.module.LiveInitInfo;
import com.zalrerex.sdk.module.ModuleConfig;
import com.zalrerex.sdk.module.ModuleConfigHelper;
import com.zalrerex.sdk.module.RoomInfo;
import com.zalrerex.sdk.module.User;
import com.zalrerex.sdk.module.VoteDetailEntity;
import com.zalrerex.sdk.presenter.live.AnnouncePresenterImpl;
import com.zalrerex.sdk.presenter.live.BroadcastPresenterImpl;
import com.zalrerex.sdk.presenter.live.ChatPresenterImpl;
import com.zalrerex.sdk.presenter.live.FlowerPresenterImpl;
import com.zalrerex.sdk.presenter.live.LiveCmdDispatcher;
import com.zalrerex.sdk.presenter.live.LiveTimeHandler;
import com.zalrerex.sdk.presenter.live.LotteryPresenterImpl;
import com.zalrerex.sdk.presenter.live.MemberPresenterImpl;
import com.zalrerex.sdk.presenter.live.QuestionPresenterImpl;
import com.zalrerex.sdk.presenter.live.VotePresenterImpl;
import com.zalrerex.sdk.socket.LiveSocket;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.HandlerUtil;
import com.zalrerex.whiteboard.config.WBConfig;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 直播管理基类：请求直播初始化数据、连接房间socket，创建直播间各业务presenter(聊天、问答、投票、鲜花、公告、
 * 成员、抽奖、广播)并让它们收到socket事件，上下课和白板/视频指令经LiveCmdDispatcher分发
 */
public class BaseLiveManager {
    /** 房间指令(上下课、白板、视频)的socket事件，args为指令 {t, st, ...} */
    public static final String EVENT_LIVE_CMD = "live:cmd";

    protected Context context;
    /** 直播token */
    protected String liveToken;
    protected WhiteboardDispatcher whiteboardDispatcher;
    protected VideoDispatcher videoPresenter;
    protected LiveOperatorsDispatcher liveListener;
    protected WhiteboardCmdParser whiteboardCmdParser;
    protected LiveCmdDispatcher liveCmdDispatcher;
    protected LiveInitInfo initData;
    /**
     * Room section of the init data; it stays null until initLive succeeds, and the getters check
     * for that.
     */
    protected RoomInfo liveInfo;
    /** 直播状态 wait / start / stop */
    protected String liveAction = "wait";
    /** reset之后的再次加载，不再派发聊天列表和获取问答列表 */
    public boolean isReload = false;

    protected ChatPresenterImpl chatPresenter;
    protected QuestionPresenterImpl questionPresenter;
    protected VotePresenterImpl votePresenter;
    protected AnnouncePresenterImpl announcePresenter;
    protected FlowerPresenterImpl flowerPresenter;
    protected MemberPresenterImpl memberPresenter;
    protected LotteryPresenterImpl lotteryPresenter;
    protected BroadcastPresenterImpl broadcastPresenter;

    /**
     * Last class-start command from the socket, passed on by liveStart; it is null when the class
     * was already running at entry and no start command has arrived.
     */
    private JSONObject startCmd;
    /**
     * Maps each app connection listener to its two socket wrappers, index 0 for connect and index
     * 1 for reconnect failure, so they can be removed later.
     */
    private final Map<OnSocketConnectListener, Emitter.Listener[]> connectListeners = new HashMap<>();

    /** LiveCmdDispatcher的上下课指令先经管理类处理 */
    private final LiveOperatorsDispatcher cmdOperators = new LiveOperatorsDispatcher() {
        // Keeps the command before calling liveStart, which forwards it to the app listener.
        @Override
        public void liveStart(JSONObject jsonObject) {
            startCmd = jsonObject;
            BaseLiveManager.this.liveStart();
        }

        @Override
        public void liveStop() {
            BaseLiveManager.this.liveStop();
        }

        // Init results reach the app through initLive and initRtc, so the dispatcher's init
        // callbacks are ignored.
        @Override
        public void onInitSuccess() {
        }

        @Override
        public void onInitFail(String err) {
        }
    };

    /**
     * Each socket argument is a JSON object whose args field holds one command or an array of
     * them; every non-null command is passed on as text.
     */
    private final Emitter.Listener cmdListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            for (Object item : args) {
                Object cmd = item instanceof JSONObject ? ((JSONObject) item).opt("args") : null;
                // Example: {"args":[a,b]} gives two receiverCmd calls and {"args":a} gives one;
                // entries that opt returns as null are skipped below.
                JSONArray list = cmd instanceof JSONArray ? (JSONArray) cmd : new JSONArray().put(cmd);
                for (int i = 0; i < list.length(); i++) {
                    if (list.opt(i) != null && liveCmdDispatcher != null) {
                        // Socket commands pass true, while page fetches in getPageCommand pass
                        // false.
                        liveCmdDispatcher.receiverCmd(list.opt(i).toString(), true);
                    }
                }
            }
        }
    };

    public BaseLiveManager(Context context) {
        this.context = context;
    }

    /**
     * Must run before initLive succeeds, because handleInitData uses liveCmdDispatcher without a
     * null check.
     */
    public void init(WhiteboardDispatcher whiteboardDispatcher, VideoDispatcher videoDispatcher, LiveOperatorsDispatcher liveListener) {
        this.whiteboardDispatcher = whiteboardDispatcher;
        this.videoPresenter = videoDispatcher;
        this.liveListener = liveListener;
        initModules();
    }

    /** 创建指令分发和直播间各presenter，它们在SocketManager上订阅各自的事件 */
    protected void initModules() {
        whiteboardCmdParser = new WhiteboardCmdParser(whiteboardDispatcher);
        // The dispatcher gets cmdOperators rather than the app listener, so class start and stop
        // update this manager's state first.
        liveCmdDispatcher = new LiveCmdDispatcher(cmdOperators, new VideoCmdParser(videoPresenter), whiteboardCmdParser);
        chatPresenter = new ChatPresenterImpl(context);
        questionPresenter = new QuestionPresenterImpl();
        votePresenter = new VotePresenterImpl(context);
        announcePresenter = new AnnouncePresenterImpl();
        flowerPresenter = new FlowerPresenterImpl();
        memberPresenter = new MemberPresenterImpl(context);
        lotteryPresenter = new LotteryPresenterImpl(context);
        broadcastPresenter = new BroadcastPresenterImpl(context);
        // Subscribed on the shared SocketManager instance, so commands arrive once handleInitData
        // connects the socket.
        SocketManager.getInstance().on(EVENT_LIVE_CMD, cmdListener);
    }

    /** 请求直播初始化数据 */
    public void initLive(String token) {
        liveToken = token;
        // The token is kept here for later requests and socket init, and is also written to
        // MtConfig.
        MtConfig.token = token;
        new LiveInitModel().init(token, new LiveInitModel.OnLiveInitCallback() {
            @Override
            public void onInitSuccess(LiveInitInfo liveInitInfo) throws IllegalAccessException {
                handleInitData(liveInitInfo);
            }

            @Override
            public void onInitFail(int code, String msg) {
                ZalreRexLogger.e("直播初始化失败:" + code + "," + msg);
                // Failures are logged, and only the message is passed to the app listener; the
                // code is dropped.
                if (liveListener != null) liveListener.onInitFail(msg);
            }
        });
    }

    /** 保存初始化数据、设置全局配置和指令时间轴，连接房间socket */
    protected void handleInitData(LiveInitInfo info) throws IllegalAccessException {
        initData = info;
        liveInfo = info.getRoomInfo();
        // Global config is written before the socket is initialized and connected below.
        MtConfig.roomInfoBean = liveInfo;
        User user = liveInfo.getUser();
        if (user != null) {
            MtConfig.xid = user.getXid();
            MtConfig.uid = user.getUid();
        }
        MtConfig.rid = liveInfo.getRoomid();
        WBConfig.hostGroup = MtConfig.hostGroup = info.getHostGroup();
        HttpApi.setHostGroup(info.getHostGroup());
        // Command timing is set before connecting, so commands arriving on the socket are
        // scheduled with this room's delays.
        liveCmdDispatcher.setInitAndMaxDelayTime(info.getDuration(), info.getCmdTimeDelayMax());
        liveCmdDispatcher.setCmdDelay(info.getCmdDelay());
        liveCmdDispatcher.setModeType(liveInfo.getModeType());
        SocketManager.getInstance().init(liveToken, null, info.getWebsocket());
        SocketManager.getInstance().connect();
        // Called right after connect() is issued; a successful connection is reported separately
        // through addSocketConnectionListener.
        initRtc();
    }

    /** 初始化数据处理完成：通知初始化成功，再处理初始状态和聊天列表(RTC直播在此接入RTC) */
    protected void initRtc() throws IllegalAccessException {
        // liveAction must be set here, before afterInitSuccess tests it for "start".
        liveAction = liveInfo.getAction();
        if (liveListener != null) liveListener.onInitSuccess();
        afterInitSuccess();
        // Skipped on a reload after reset, so the initial chat list is not dispatched twice.
        if (!isReload && chatPresenter != null) chatPresenter.dispatchChatList(initData.getChatList());
    }

    /** 鲜花数、自动推送的广播；进入时已在上课则按上课处理 */
    protected void afterInitSuccess() {
        if (flowerPresenter != null) flowerPresenter.initTotalFlowerNum(initData.getFlowerAmount());
        if (broadcastPresenter != null && initData.getBroadcastList() != null) {
            broadcastPresenter.sendBroadcasts(initData.getBroadcastList());
        }
        // Entering mid-class is handled like a received start, but startCmd is still null unless a
        // live:cmd start arrived first.
        if ("start".equals(liveAction)) liveStart();
    }

    /** 上课 */
    public void liveStart() {
        liveAction = "start";
        // The room info is kept in step, so getRoomInfo reports the current action.
        if (liveInfo != null) liveInfo.setAction("start");
        // 已在上课时进入也要开始处理白板指令队列
        if (liveCmdDispatcher != null) liveCmdDispatcher.setIsCmdSync(true);
        if (liveListener != null) liveListener.liveStart(startCmd);
    }

    /** 下课 */
    public void liveStop() {
        liveAction = "stop";
        if (liveInfo != null) liveInfo.setAction("stop");
        if (liveListener != null) liveListener.liveStop();
    }

    public RoomInfo getRoomInfo() {
        return liveInfo;
    }

    public ModuleConfig getModuleConfig() {
        // Both module getters return null until init data has arrived.
        return initData == null ? null : initData.getModuleConfig();
    }

    public ModuleConfigHelper getModuleConfigHelper() {
        return initData == null ? null : initData.getModuleConfigHelper();
    }

    public String getInitLiveStatus() {
        return liveAction;
    }

    /** 已上课时长(毫秒) */
    public long getCurrentPlayTotalTime() {
        // Room times are multiplied by 1000 to give milliseconds, so they are in seconds: nowTime
        // 1800 and startTime 1200 give 600000.
        return liveInfo == null ? 0 : (liveInfo.getNowTime() - liveInfo.getStartTime()) * 1000;
    }

    /** 提问列表地址：初始化返回的appHost下的 /live/questions */
    public void getQuestionList() {
        if (questionPresenter == null || initData == null) return;
        // The address is the init data's appHost plus /live/questions, with the live token as
        // access_token; nothing is requested before init data exists.
        questionPresenter.getQuestionList(initData.getAppHost() + "/live/questions?access_token=" + liveToken);
    }

    /** 白板某页没有画笔数据时取该页的指令 */
    public void getPageCommand(int pid) {
        // The fetched command text goes through the same dispatcher as socket commands; failures
        // are only logged.
        new GetCommandModel().getCommand(liveToken, pid, new GetCommandModel.GetCommandListener() {
            @Override
            public void getCommandSuccess(String cmd) {
                if (liveCmdDispatcher != null) liveCmdDispatcher.receiverCmd(cmd, false);
            }

            @Override
            public void getCommandError(int code, String msg) {
                ZalreRexLogger.e("获取页指令失败:" + msg);
            }
        });
    }

    /**
     * 发送socket消息：聊天和提问交给各自的presenter，其它事件带应答发送，code为0时成功
     */
    public void emit(String event, JSONObject data, final Callback callback) {
        if ("chat:send".equals(event) && chatPresenter != null) {
            // Only the msg field of data is sent; chat and questions go through their presenters
            // rather than a raw socket emit.
            chatPresenter.sendMessage(data.optString("msg"), callback);
            return;
        }
        if ("question:ask".equals(event) && questionPresenter != null) {
            questionPresenter.send(data.optString("msg"), callback);
            return;
        }
        try {
            SocketManager.getInstance().emit(event, data, new Ack() {
                @Override
                public void call(Object... args) {
                    // The ack's first argument is taken as the server result only when it is a
                    // JSON object; anything else counts as failure.
                    final JSONObject result = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : null;
                    // Callbacks are delivered on the UI thread.
                    HandlerUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback == null) return;
                            // A missing code reads as -1, so only an explicit code 0 succeeds:
                            // {"code":0,"data":d} calls success(d), {"code":2,"msg":"m"} calls
                            // failed("m"), and no result gives the default message.
                            if (result != null && result.optInt("code", -1) == 0) {
                                callback.success(result.opt("data"));
                            } else {
                                callback.failed(result == null ? "发送失败" : result.optString("msg", "发送失败"));
                            }
                        }
                    });
                }
            });
        } catch (Throwable e) {
            // Errors thrown while emitting are reported at once on the calling thread, not on the
            // UI thread.
            if (callback != null) callback.failed(e.getMessage());
        }
    }

    public void emit(String event, String data, Callback callback) {
        try {
            // Text that is not a JSON object fails through the callback instead of throwing.
            emit(event, new JSONObject(data), callback);
        } catch (Exception e) {
            if (callback != null) callback.failed(e.getMessage());
        }
    }

    /** HtMessageListener在主线程收到该事件的消息 */
    public void on(String event, final HtMessageListener listener) {
        // The wrapper is not kept, so it cannot be passed to off(event, listener); messages whose
        // first argument is not a JSON object are dropped.
        SocketManager.getInstance().on(event, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.receiveMessage((JSONObject) args[0]);
                    }
                });
            }
        });
    }

    /**
     * The raw listener is called directly, without the UI-thread hop or the argument check of the
     * other overload.
     */
    public void on(String event, Emitter.Listener listener) {
        SocketManager.getInstance().on(event, listener);
    }

    public void off(String event) {
        SocketManager.getInstance().off(event);
    }

    public void off(String event, Emitter.Listener listener) {
        SocketManager.getInstance().off(event, listener);
    }

    public void off() {
        SocketManager.getInstance().off();
    }

    /** 连接成功回调onConnect，所有地址都连接失败回调onDisconnect */
    public void addSocketConnectionListener(final OnSocketConnectListener listener) {
        // A null listener, or one already added, is ignored, so each app listener is wrapped at
        // most once.
        if (listener == null || connectListeners.containsKey(listener)) return;
        // Order matters: removeSocketConnectionListener unsubscribes index 0 from connect success
        // and index 1 from reconnect failure.
        Emitter.Listener[] pair = new Emitter.Listener[]{new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnect();
                    }
                });
            }
        }, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDisconnect();
                    }
                });
            }
        }};
        // Stored before subscribing, so removal can find the pair.
        connectListeners.put(listener, pair);
        SocketManager.getInstance().on("custom:connect:success", pair[0]);
        SocketManager.getInstance().on(LiveSocket.EVENT_RECONNECT_FAIL, pair[1]);
    }

    public void removeSocketConnectionListener(OnSocketConnectListener listener) {
        // Listeners that were never added are ignored.
        Emitter.Listener[] pair = connectListeners.remove(listener);
        if (pair == null) return;
        SocketManager.getInstance().off("custom:connect:success", pair[0]);
        SocketManager.getInstance().off(LiveSocket.EVENT_RECONNECT_FAIL, pair[1]);
    }

    public void vote(String voteId, String option, Callback callback) {
        // Both vote calls here pass null as the third argument.
        if (votePresenter != null) votePresenter.vote(voteId, option, null, callback);
    }

    public void getVoteDetail(String voteId, Callback<VoteDetailEntity> callback) {
        if (votePresenter != null) votePresenter.getVoteDetail(voteId, null, callback);
    }

    public void sendFlower() {
        if (flowerPresenter != null) flowerPresenter.sendFlower();
    }

    public void setOnDispatchChatListener(HtDispatchChatMessageListener listener) {
        if (chatPresenter != null) chatPresenter.setOnDispatchChatListener(listener);
    }

    public void setOnDispatchQuestionListener(HtDispatchQuestionListener listener) {
        if (questionPresenter != null) questionPresenter.setHtDispatchQuestionListener(listener);
    }

    public void setOnDispatchVoteListener(HtVoteListener listener) {
        if (votePresenter != null) votePresenter.setHtVoteListener(listener);
    }

    public void setOnDispatchFlowerListener(HtDispatchFlowerListener listener) {
        if (flowerPresenter != null) flowerPresenter.setHtDispatchFlowerListener(listener);
    }

    public void setHtDispatchNoticeListener(HtDispatchNoticeListener listener) {
        if (announcePresenter != null) announcePresenter.setHtDispatchNoticeListener(listener);
    }

    public void setOnDispatchAnnounceListener(HtDispatchRollAnnounceListener listener) {
        if (announcePresenter != null) announcePresenter.setHtDispatchRollAnnounceListener(listener);
    }

    public void setHtDispatchRoomMemberNumListener(HtDispatchRoomMemberNumListener listener) {
        if (memberPresenter != null) memberPresenter.setHtDispatchRoomMemberNumListener(listener);
    }

    public void setOnDispatchLotteryListener(HtLotteryListener listener) {
        if (lotteryPresenter != null) lotteryPresenter.setHtLotteryListener(listener);
    }

    public void setOnMemberKickListener(OnMemberKickListener listener) {
        if (memberPresenter != null) memberPresenter.setOnMemberKickListener(listener);
    }

    public void setOnMemberForceoutListener(OnMemberForceoutListener listener) {
        if (memberPresenter != null) memberPresenter.setOnMemberForceoutListener(listener);
    }

    /** 断开socket、清空指令，之后initLive按再次加载处理 */
    public void reset() {
        // Marks the next initLive as a reload, so initRtc skips dispatching the chat list;
        // presenters and listeners stay in place.
        isReload = true;
        SocketManager.getInstance().disConnect();
        if (liveCmdDispatcher != null) liveCmdDispatcher.reset();
    }

    /** 注销各presenter并释放socket(presenter引用保留，子类release里可再调用destroy) */
    public void release() {
        // Teardown runs presenters first, then the command dispatcher, then the shared socket and
        // the time handler.
        if (chatPresenter != null) chatPresenter.destroy();
        if (questionPresenter != null) questionPresenter.destroy();
        if (votePresenter != null) votePresenter.destroy();
        if (announcePresenter != null) announcePresenter.destroy();
        if (flowerPresenter != null) flowerPresenter.destroy();
        if (memberPresenter != null) memberPresenter.destroy();
        if (lotteryPresenter != null) lotteryPresenter.destroy();
        if (broadcastPresenter != null) broadcastPresenter.destroy();
        if (liveCmdDispatcher != null) liveCmdDispatcher.release();
        connectListeners.clear();
        SocketManager.getInstance().release();
        LiveTimeHandler.getInstance().release();
        // Clearing the listener means later init, start and stop results go nowhere, since each
        // use checks it for null.
        liveListener = null;
    }
}
