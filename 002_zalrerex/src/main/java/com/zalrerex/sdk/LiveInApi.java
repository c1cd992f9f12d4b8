/*
 * Contract for the web live room: room info, named events sent and received, votes and flowers,
 * listeners for each kind of dispatched room event, and network line choice.
 */
package com.zalrerex.sdk;

import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtLotteryListener;
import com.zalrerex.sdk.event.HtMessageListener;
import com.zalrerex.sdk.event.HtVoteListener;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.VideoConnectListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchChatMessageListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchFlowerListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchMessageListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchNoticeListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchQuestionListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchRollAnnounceListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchRoomMemberNumListener;
import com.zalrerex.sdk.module.RoomInfo;

import org.json.JSONObject;

/**
 * 网页直播间(LiveInSdk)对外接口：消息收发、投票、鲜花、监听设置和网络线路选择
 */
public interface LiveInApi {
    void setHtSdkListener(LiveInListener listener);

    RoomInfo getRoomInfo();

    /**
     * Listeners are registered per event name.
     */
    void on(String evt, HtMessageListener listener);

    /**
     * Takes only the event name, so it cannot remove one listener among several on the same event.
     */
    void off(String evt);

    /**
     * Three emit forms: event name, data and id; event name and data; or a ready JSON message.
     * Each reports through the callback.
     */
    void emit(String evt, String data, String id, Callback callback);

    void emit(String evt, String data, Callback callback);

    void emit(JSONObject msg, Callback callback);

    /**
     * The selected options travel together in one string.
     */
    void sendVote(String fid, String optionIds, Callback callback);

    void getVote(String fid, Callback callback);

    /**
     * Takes no callback, so its result is not reported to the caller.
     */
    void sendFlower();

    void setHtLotteryListener(HtLotteryListener listener);

    void setHtVoteListener(HtVoteListener listener);

    /**
     * Each dispatch listener gets one kind of room event: messages, chat, questions, flowers,
     * notices, rolling announcements or member count.
     */
    void setHtDispatchMessageListener(HtDispatchMessageListener listener);

    void setHtDispatchChatMessageListener(HtDispatchChatMessageListener listener);

    void setHtDispatchQuestionListener(HtDispatchQuestionListener listener);

    void setHtDispatchFlowerListener(HtDispatchFlowerListener listener);

    void setHtDispatchNoticeListener(HtDispatchNoticeListener listener);

    void setHtDispatchRollAnnounceListener(HtDispatchRollAnnounceListener listener);

    void setHtDispatchRoomMemberNumListener(HtDispatchRoomMemberNumListener listener);

    void showNetworkChoiceDialog();

    void setVideoConnectListener(VideoConnectListener listener);
}
