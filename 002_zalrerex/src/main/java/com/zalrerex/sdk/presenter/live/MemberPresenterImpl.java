/*
 * Turns member socket events into callbacks. The constructor subscribes this one object to four
 * member events on the shared SocketManager. call() reads each message's "cmd" and passes the work
 * to HandlerUtil.runOnUiThread. Head-count events update the actual or robot total held in
 * MtConfig.roomInfoBean and report the sum of both to the member-count listener. Kick and
 * force-out events reach their listeners only when the message's xid matches MtConfig.xid.
 * destroy() unsubscribes the same four events and drops every reference.
 */
package com.zalrerex.sdk.presenter.live;

import android.content.Context;
import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.HtDispatchRoomMemberNumListener;
import com.zalrerex.sdk.event.OnMemberForceoutListener;
import com.zalrerex.sdk.event.OnMemberKickListener;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.HandlerUtil;

import io.socket.emitter.Emitter;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

/**
 * 用户信息通用接口实现
 *
 */
public class MemberPresenterImpl implements Emitter.Listener{
    private SoftReference<Context> contextRef;
    private SocketManager socketManager;

    /**
     * Receives the combined total from both member:total and member:robots, so it always gets
     * actual plus robots rather than either count alone.
     */
    private HtDispatchRoomMemberNumListener memberNumListener;
    private OnMemberKickListener kickListener;
    private OnMemberForceoutListener forceoutListener;

    public MemberPresenterImpl(Context context){
        this.contextRef = new SoftReference<>(context);
        this.socketManager = SocketManager.getInstance();
        if(socketManager != null) {
            // The same instance handles all four events, and call() tells them apart by the "cmd"
            // field inside each message, not by the event it was registered under.
            socketManager.on("member:forceout", this);
            socketManager.on("member:kick", this);
            socketManager.on("member:total", this);//实际人数
            socketManager.on("member:robots", this);//设置虚拟用户数
        }
    }

    public void setHtDispatchRoomMemberNumListener(HtDispatchRoomMemberNumListener listener){
        this.memberNumListener = listener;
    }

    public void setOnMemberKickListener(OnMemberKickListener listener){
        this.kickListener = listener;
    }

    public void setOnMemberForceoutListener(OnMemberForceoutListener listener){
        this.forceoutListener = listener;
    }

    @Override
    public void call(Object... args) {
        if (args == null || args.length == 0) return;
        for(int i = 0; i < args.length; i++) {
            final JSONObject message = (JSONObject) args[i];
            final String cmd = message.optString("cmd");
            final JSONObject data = message.optJSONObject("args");
            // member:total carries a plain integer in "args", so optJSONObject gives null for it
            // and it must not be dropped here; any other command without an object payload is
            // skipped.
            if(data == null && !cmd.equals("member:total")) {
                continue;
            }

            // cmd, message and data are final per loop pass, so each posted runnable handles its
            // own message even when several arrive in one call.
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For member:total the count is read with optInt("args", 1): a message with
                    // "args" 35 gives 35, and one with no "args" gives 1.
                    if (cmd.equals("member:forceout")) {
                        //成员被踢出房间
                        memberForceOut(data);
                    } else if (cmd.equals("member:kick")) {
                        kickMember(data);
                    } else if (cmd.equals("member:total")) {
                        //实际人数，整型
                        setMemberTotal(message.optInt("args", 1));
                    } else if (cmd.equals("member:robots")) {
                        // The virtual count sits at args.robots.total; a message without a
                        // "robots" object changes nothing, and one without "total" sets the robot
                        // count to 0.
                        JSONObject robots = data.optJSONObject("robots");
                        if(robots != null) {
                            //虚拟用户数
                            setRobotTotal(robots.optInt("total"));
                        }
                    }
                }
            });
        }
    }

    /**
     * 设置实际用户数，并通知总用户数（实际+虚拟）
     *
     * @param memberTotal 实际用户数
     */
    public void setMemberTotal(int memberTotal){
        // The actual count is stored before summing so a later member:robots event can add it to
        // its own count.
        if (MtConfig.roomInfoBean != null){
            //实际人数
            MtConfig.roomInfoBean.setActualTotal(memberTotal);
        }
        if (null != memberNumListener){
            // With no roomInfoBean the robot count is taken as 0. For example, 20 actual members
            // and 100 stored robots report 120.
            int robotTotal = MtConfig.roomInfoBean != null ? MtConfig.roomInfoBean.getRobotTotal() : 0;
            memberNumListener.updateMemberTotal(memberTotal + robotTotal);
        }
    }

    /**
     * 虚拟用户数
     *
     * @param robotTotal 虚拟用户数
     */
    public void setRobotTotal(int robotTotal){
        if (MtConfig.roomInfoBean != null){
            MtConfig.roomInfoBean.setRobotTotal(robotTotal);
        }
        if (null != memberNumListener){
            // Mirrors setMemberTotal: 100 robots plus a stored actual count of 20 reports 120, and
            // with no roomInfoBean only the robot count is reported.
            int actualTotal = MtConfig.roomInfoBean != null ? MtConfig.roomInfoBean.getActualTotal() : 0;
            memberNumListener.updateMemberTotal(robotTotal + actualTotal);
        }
    }

    //被踢出房间的成员为当前用户时通知
    public void memberForceOut(JSONObject args){
        String xid = args.optString("xid");
        // Only a non-empty xid equal to the local MtConfig.xid triggers the callback; force-outs
        // of other members are ignored.
        if (!TextUtils.isEmpty(xid) && xid.equals(MtConfig.xid)) {
            if (null != forceoutListener) forceoutListener.OnMemberForceout();
        }
    }

    //被踢的成员为当前用户时通知
    public void kickMember(JSONObject args){
        String xid = args.optString("xid");
        // Same matching rule as memberForceOut, so kicks of other members never reach
        // kickListener.
        if (!TextUtils.isEmpty(xid) && xid.equals(MtConfig.xid)) {
            if (null != kickListener) kickListener.onMemberKick();
        }
    }

    /**
     * 注销成员相关的监听并释放引用
     */
    public void destroy(){
        if(socketManager != null) {
            // off() is given the same instance and event names that the constructor passed to
            // on(), so exactly those four subscriptions are removed.
            socketManager.off("member:forceout", this);
            socketManager.off("member:kick", this);
            socketManager.off("member:total", this);
            socketManager.off("member:robots", this);
        }
        // A runnable posted before destroy still runs, but it finds null listeners and notifies no
        // one. setMemberTotal and setRobotTotal still write the counts into MtConfig.roomInfoBean.
        memberNumListener = null;
        forceoutListener = null;
        kickListener = null;
        socketManager = null;
        if(contextRef != null) {
            contextRef.clear();
        }

        contextRef = null;
    }
}
