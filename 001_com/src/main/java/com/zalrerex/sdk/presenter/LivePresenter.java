/*
 * Declares what a live-room presenter offers to UI code. It exposes read access to room info,
 * module configuration and live status, and event messaging where emit sends a named request with
 * JSON data and a Callback. The on and off forms add and remove Emitter.Listener subscriptions for
 * each event name. It also has requests for votes, flowers and quiz scores, single-slot listener
 * setters, and setters for two View objects. Only signatures are fixed here, so threading and when
 * each Callback fires depend on the implementation.
 */
package com.zalrerex.sdk.presenter;

import android.view.View;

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
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.OnSocketConnectListener;
import com.zalrerex.sdk.event.VideoConnectListener;
import com.zalrerex.sdk.module.ModuleConfig;
import com.zalrerex.sdk.module.ModuleConfigHelper;
import com.zalrerex.sdk.module.RoomInfo;
import com.zalrerex.sdk.module.VoteDetailEntity;

import io.socket.emitter.Emitter;

import java.util.Map;

import org.json.JSONObject;

public interface LivePresenter {

    RoomInfo getRoomInfo();

    ModuleConfig getModuleConfig();

    ModuleConfigHelper getModuleConfigHelper();

    /**
     * Boolean form of the live state; getInitLiveStatus gives a status as a String instead, so
     * callers choose the form they need.
     */
    boolean isLiving();

    /**
     * ( 事件名,  data, )   eg: ("question:add",  questionJson,);
     *
     * @param action    请求事件名
     * @param data      请求数据,json字符串
     * @param listeners
     */
    void emit(String action, String data, Callback listeners);

    /**
     * Overload of the String form for callers that already hold the payload as a JSONObject rather
     * than a serialized JSON string.
     */
    void emit(String action, JSONObject data, Callback listeners);

    /**
     * 监听业务逻辑事件，不会因添加新监听移除回调<p>
     * 注意：需通过<code>off(event)</code>或<code> off() </code>主动移除，否则注册的Objct可能会持有某个Activity引用<p>
     * 改用 <code>on(String event, Emitter.Listener listeners)</code>
     */
    @Deprecated
    void on(String event, HtMessageListener listeners);

    /**
     * 监听业务逻辑事件，不会因添加新监听移除回调<p>
     *
     * @param event 请求事件名
     * @param listeners
     */
    void on(String event, Emitter.Listener listeners);

    /**
     * 撤销事件所有监听
     *
     * @param event 请求事件名
     */
    void off(String event);

    /**
     * 撤销事件指定监听,其他同事件注册的监听不受影响
     * @param event 请求事件名
     * @param listener
     */
    void off(String event, Emitter.Listener listener);

    /**
     * 撤销所有监听
     */
    void off();

    /**
     * 提交投票
     * @param voteId VoteBean的voted
     * @param item VoteItemBean的item
     * @param callback
     */
    void sendVote(String voteId, String item, Callback callback);

    /**
     * 获取投票详情
     */
    void getVoteDetail(String voteId, Callback<VoteDetailEntity> callback);

    /**
     * 监听socket连接(连接成功、所有地址都连接失败)
     */
    void addSocketConnectionListener(OnSocketConnectListener listener);

    /**
     * Counterpart of addSocketConnectionListener; pass the same listener object that was
     * registered so the implementation can find the one to drop.
     */
    void removeSocketConnectionListener(OnSocketConnectListener listener);

    /**
     * 发送鲜花
     */
    void sendFlower();

    /* 以下设置监听器会覆盖之前的监听器，使用时注意内存泄漏问题 */
    void setLiveListener(LiveInListener listener);

    /**
     * Each dispatch setter below takes one listener of its own type, so chat, question, flower,
     * notice, roll announcement, member count, lottery and vote events can each be routed to a
     * different handler.
     */
    void setHtDispatchChatMessageListener(HtDispatchChatMessageListener listener);

    void setHtDispatchQuestionListener(HtDispatchQuestionListener listener);

    void setHtDispatchFlowerListener(HtDispatchFlowerListener listener);

    void setHtDispatchNoticeListener(HtDispatchNoticeListener listener);

    void setHtDispatchRollAnnounceListener(HtDispatchRollAnnounceListener listener);

    void setHtDispatchRoomMemberNumListener(HtDispatchRoomMemberNumListener listener);

    void setHtLotteryListener(HtLotteryListener listener);

    void setHtVoteListener(HtVoteListener listener);

    /**
     * Same single-slot pattern as the dispatch setters, for video connection events.
     */
    void setVideoConnectListener(VideoConnectListener listener);

    /**
     * A View keeps a reference to its Context, so if an implementation stores this View it also
     * keeps that Activity alive until the view is replaced.
     */
    void setLiveWaitView(View view);

    void setLiveOverView(View view);

    /**
     * Returned as a String rather than the boolean of isLiving, so callers compare it as text.
     */
    String getInitLiveStatus();

    /**
     * 上报答题得分
     * @param scoreType 得分类型 0:为空或者0，将本次的分数进行累加，1：本次的分数与上次的分数哪个高，使用哪个分数，要求answerCount必须传入
     * @param score 分数
     * @param answerCount 答题数，scoreType选择1时，答题数是必须的
     * @param otherData 其他答题数据，json格式
     * @param callback 上报答题得分结果回调
     */
    void sendScore(int scoreType, int score, int answerCount, String otherData, Callback callback);

    /**
     * 上报答题得分，参数由调用者给出
     */
    void sendScore(Map<String, Object> params, Callback callback);
}
