/*
 * Turns room messages of the form {cmd, args} into entity objects and passes each one to the
 * matching typed listener. It also keeps a RoomInfo snapshot and the global
 * ConfigFlags.classStarted flag up to date. onInitData builds the RoomInfo from the room's init
 * reply, and it must run first: while roomInfo is null, notice, roll and live:cmd messages do not
 * update the snapshot. dispatch picks one branch by cmd and calls that branch's listener only if
 * it is non-null. It then gives cmd and the parsed entity, or the raw args when no entity was
 * built, to the catch-all message listener. Each setter replaces one listener, and setting null
 * silences that path.
 */
package com.zalrerex.sdk.data;

import android.content.Context;

import com.zalrerex.sdk.config.ConfigFlags;
import com.zalrerex.sdk.event.HtLotteryListener;
import com.zalrerex.sdk.event.HtVoteListener;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.dispatchEvent.BasicDispatchListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchChatMessageListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchFlowerListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchMessageListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchNoticeListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchQuestionListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchRollAnnounceListener;
import com.zalrerex.sdk.event.dispatchEvent.HtDispatchRoomMemberNumListener;
import com.zalrerex.sdk.module.LotteryResult;
import com.zalrerex.sdk.module.NoticeEntity;
import com.zalrerex.sdk.module.RollEntity;
import com.zalrerex.sdk.module.RoomInfo;
import com.zalrerex.sdk.module.VoteEntity;
import com.zalrerex.sdk.module.VotePubEntity;
import com.zalrerex.sdk.module.livein.ChatEntity;
import com.zalrerex.sdk.module.livein.QuestionEntity;
import com.zalrerex.sdk.module.system.HtKickSystemEntity;
import com.zalrerex.sdk.module.system.HtLotteryStartSystemEntity;
import com.zalrerex.sdk.module.system.HtLotteryStopSystemEntity;
import com.zalrerex.sdk.module.system.HtShutUpSystemEntity;

import org.json.JSONObject;

/**
 * 消息解析分发：网页直播间转来的房间消息 {cmd, args}(同 socket 的 _broadcast)解析成 module.livein /
 * module.system 实体，交给 dispatchEvent 监听、抽奖/投票监听和 LiveInListener。HtDispatchMessageListener
 * 收到每条消息：cmd 与解析出的实体(没有实体时为 args)。
 */
public class MessageDispatcher {
    /**
     * Receives room-level events: being kicked, being forced out, and class start or stop from
     * live:cmd.
     */
    private LiveInListener listener;
    private HtLotteryListener lotteryListener;
    private HtVoteListener voteListener;
    /**
     * Declared as the base interface, but dispatch calls it only when the object also implements
     * HtDispatchMessageListener. A listener set here that lacks that interface is never called.
     */
    private BasicDispatchListener messageListener;
    private HtDispatchChatMessageListener chatListener;
    private HtDispatchQuestionListener questionListener;
    private HtDispatchFlowerListener flowerListener;
    private HtDispatchNoticeListener noticeListener;
    private HtDispatchRollAnnounceListener rollListener;
    private HtDispatchRoomMemberNumListener memberNumListener;
    /**
     * Stays null until onInitData receives non-null data. Until then, notice, roll and live:cmd
     * changes are not recorded anywhere.
     */
    private RoomInfo roomInfo;

    public MessageDispatcher(Context context) {
    }

    /**
     * 页面的初始化数据(房间的 /live/init 应答)：房间信息、上课状态、公告
     */
    public void onInitData(JSONObject data) {
        // A null reply leaves both the previous roomInfo and classStarted unchanged.
        if (data == null) return;
        // A fresh RoomInfo is filled in and swapped in only at the end. Missing sections therefore
        // keep whatever a new RoomInfo holds, rather than mixing with the old snapshot.
        RoomInfo info = new RoomInfo();
        JSONObject init = data.optJSONObject("InitData");
        if (init != null) {
            info.setAction(init.optString("action"));
            info.setLiveTitle(init.optString("title"));
            // optLong gives 0 when startTime is absent.
            info.setStartTime(init.optLong("startTime"));
        }
        // nowTime is read from the top level of the reply, not from InitData; a missing value
        // gives 0.
        info.setNowTime(data.optLong("nowTime"));
        JSONObject user = data.optJSONObject("user");
        if (user != null) info.setRoomid(user.optString("roomid"));
        JSONObject announce = data.optJSONObject("announce");
        // objectFromData takes text, so the JSON object is turned back into a string before
        // parsing. The same applies to roll below.
        if (announce != null && announce.optJSONObject("notice") != null) {
            info.setNoticeEntity(NoticeEntity.objectFromData(announce.optJSONObject("notice").toString()));
        }
        if (announce != null && announce.optJSONObject("roll") != null) {
            info.setRollEntity(RollEntity.objectFromData(announce.optJSONObject("roll").toString()));
        }
        JSONObject room = data.optJSONObject("room");
        if (room != null) {
            info.setModeType(room.optString("modetype"));
            JSONObject chat = room.optJSONObject("chat");
            // disableall is read as 0 when the chat section has no such key.
            if (chat != null) info.setDisableall(chat.optInt("disableall"));
        }
        roomInfo = info;
        // Class counts as started only when action is exactly "start". Any other value, or a reply
        // with no InitData, sets the flag to false.
        ConfigFlags.classStarted = "start".equals(info.getAction());
    }

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    /**
     * message must be non-null. A missing cmd becomes "" and falls through to default, which still
     * reaches the catch-all listener with an empty cmd.
     */
    public void dispatch(JSONObject message) {
        String cmd = message.optString("cmd");
        // args is read twice. The JSONObject form feeds the parsers. The raw Object keeps
        // non-object args, such as the number sent with member:total, so the catch-all listener
        // still receives them.
        JSONObject args = message.optJSONObject("args");
        Object data = message.opt("args");
        switch (cmd) {
            case "chat:send":
                ChatEntity chat = ChatEntity.onExplainChatMessage(args);
                data = chat;
                if (chatListener != null) chatListener.receiveChatMessage(chat);
                break;
            case "question:ask":
            case "question:reply":
                QuestionEntity question = QuestionEntity.onExplainQuestion(args);
                // Both asking and replying build a QuestionEntity; only a reply marks it as
                // answered, so one listener handles both.
                question.setHasAnswer(cmd.equals("question:reply"));
                data = question;
                if (questionListener != null) questionListener.receiveQuestion(question);
                break;
            case "announce:notice":
                // String.valueOf turns a null args into the text "null" before it reaches the
                // parser, instead of throwing here.
                NoticeEntity notice = NoticeEntity.objectFromData(String.valueOf(args));
                data = notice;
                // The notice is stored in roomInfo before the listener runs, so getRoomInfo
                // already returns it during the callback.
                if (roomInfo != null) roomInfo.setNoticeEntity(notice);
                if (noticeListener != null) noticeListener.receiveNotice(notice);
                break;
            case "announce:roll":
                RollEntity roll = RollEntity.objectFromData(String.valueOf(args));
                data = roll;
                if (roomInfo != null) roomInfo.setRollEntity(roll);
                if (rollListener != null) rollListener.receiveRollAnnounce(roll);
                break;
            case "member:total":
                // member:total carries a bare number as args, so it is read from message rather
                // than from the args object; a value that is not a number gives 0.
                if (memberNumListener != null) memberNumListener.updateMemberTotal(message.optInt("args"));
                break;
            // None of the flower cases builds an entity, so data stays the raw args for the
            // catch-all listener.
            case "flower:send":
                if (flowerListener != null) {
                    flowerListener.sendSuccess(args.optString("xid"), args.optString("nickname"),
                            args.optInt("total"), args.optString("to"));
                }
                break;
            case "flower:total":
                if (flowerListener != null) flowerListener.getTotalFlower(args.optInt("total"));
                break;
            case "flower:num":
                if (flowerListener != null) flowerListener.getFlowerNum(args.optInt("num"));
                break;
            case "flower:lefttime":
                if (flowerListener != null) flowerListener.getFlowerLeftTime(args.optInt("left_time"));
                break;
            case "vote:new":
                // Vote start and vote publish each parse the args text into their own entity
                // before the vote listener is called.
                VoteEntity vote = VoteEntity.objectFromData(String.valueOf(args));
                data = vote;
                if (voteListener != null) voteListener.voteStart(vote);
                break;
            case "vote:pub":
                VotePubEntity votePub = VotePubEntity.objectFromData(String.valueOf(args));
                data = votePub;
                if (voteListener != null) voteListener.voteStop(votePub);
                break;
            // The nickname of lottery:start goes only into data for the catch-all listener, since
            // lotteryStart takes no arguments.
            case "lottery:start":
                HtLotteryStartSystemEntity start = new HtLotteryStartSystemEntity();
                start.setNickname(args.optString("nickname"));
                data = start;
                if (lotteryListener != null) lotteryListener.lotteryStart();
                break;
            case "lottery:stop":
                // The same args feed two objects: LotteryResult goes to the lottery listener, and
                // the stop entity goes to the catch-all listener.
                LotteryResult result = LotteryResult.objectFromData(String.valueOf(args));
                HtLotteryStopSystemEntity stop = new HtLotteryStopSystemEntity();
                // Only the first entry of the result array is taken as the winner. A missing or
                // empty array gives null here, which leaves xid and nickname unset.
                JSONObject winner = args.optJSONArray("result") == null ? null : args.optJSONArray("result").optJSONObject(0);
                if (winner != null) {
                    stop.setXid(winner.optString("xid"));
                    stop.setNickname(winner.optString("nickname"));
                }
                stop.setTime(args.optString("time"));
                stop.setLaunchName(args.optString("launchName"));
                data = stop;
                if (lotteryListener != null) lotteryListener.lotteryStop(result);
                break;
            // The kick entity reaches only the catch-all listener; memberKick receives no details.
            case "member:kick":
                HtKickSystemEntity kick = new HtKickSystemEntity();
                kick.setXid(args.optString("xid"));
                kick.setNickname(args.optString("nickname"));
                data = kick;
                if (listener != null) listener.memberKick();
                break;
            // No entity is built for member:forceout, so data stays the raw args.
            case "member:forceout":
                if (listener != null) listener.memberForceout();
                break;
            // chat:disable has no typed listener; only the catch-all listener sees the shut-up
            // entity.
            case "chat:disable":
                HtShutUpSystemEntity shutUp = new HtShutUpSystemEntity();
                shutUp.setXid(args.optString("xid"));
                shutUp.setNickname(args.optString("nickname"));
                data = shutUp;
                break;
            case "live:cmd":
                // 上下课指令 {t:"start"|"stop", ...}；未上课时 MtWebView 的聊天发送直接失败
                String t = args == null ? "" : args.optString("t");
                // A t other than start or stop changes nothing, but the message still goes on to
                // the catch-all listener.
                if (t.equals("start")) {
                    // The flag and roomInfo are updated before the listener call, so onLiveStart
                    // and onLiveStop already see the new state.
                    ConfigFlags.classStarted = true;
                    if (roomInfo != null) roomInfo.setAction("start");
                    if (listener != null) listener.onLiveStart();
                } else if (t.equals("stop")) {
                    ConfigFlags.classStarted = false;
                    if (roomInfo != null) roomInfo.setAction("stop");
                    if (listener != null) listener.onLiveStop();
                }
                break;
            // Unknown commands are not dropped: data stays the raw args and still reaches the
            // catch-all listener below.
            default:
                break;
        }
        // Runs after every branch, so the catch-all listener hears each message after that
        // message's typed listener has run.
        if (messageListener instanceof HtDispatchMessageListener) {
            ((HtDispatchMessageListener) messageListener).dispatchMessage(cmd, data);
        }
    }

    /**
     * Each setter overwrites the previous listener; passing null turns that callback off.
     */
    public void setListener(LiveInListener listener) {
        this.listener = listener;
    }

    public void setLotteryListener(HtLotteryListener listener) {
        this.lotteryListener = listener;
    }

    public void setVoteListener(HtVoteListener listener) {
        this.voteListener = listener;
    }

    /**
     * Takes the base type; only an object that also implements HtDispatchMessageListener is ever
     * called through this field.
     */
    public void setDispatchMessageListener(BasicDispatchListener listener) {
        this.messageListener = listener;
    }

    public void setDispatchChatMessageListener(HtDispatchChatMessageListener listener) {
        this.chatListener = listener;
    }

    public void setDispatchQuestionListener(HtDispatchQuestionListener listener) {
        this.questionListener = listener;
    }

    public void setDispatchFlowerListener(HtDispatchFlowerListener listener) {
        this.flowerListener = listener;
    }

    public void setDispatchNoticeListener(HtDispatchNoticeListener listener) {
        this.noticeListener = listener;
    }

    public void setDispatchRollAnnounceListener(HtDispatchRollAnnounceListener listener) {
        this.rollListener = listener;
    }

    public void setDispatchRoomMemberNumListener(HtDispatchRoomMemberNumListener listener) {
        this.memberNumListener = listener;
    }
}
