/*
 * Handles room-membership events from the shared socket: forced logout, kick and the member count.
 * call parses each event and hands the handled ones to ThreadUtils.execute. There the count
 * updates MtConfig.roomInfoBean and a listener, while forceout and kick fire their listener only
 * when the event's xid matches the local MtConfig.xid. The constructor registers the three events
 * and destroy removes them.
 */
package com.zalrerex.sdk.presenter.live;

import android.content.Context;
import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.HtDispatchRoomMemberNumListener;
import com.zalrerex.sdk.event.OnMemberForceoutListener;
import com.zalrerex.sdk.event.OnMemberKickListener;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.ThreadUtils;

import io.socket.emitter.Emitter;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

/**
 * 直播室成员统计相关业务
 */
public class MemberPresenterImpl implements Emitter.Listener {
    private SoftReference<Context> contextRef;
    private SocketManager socketManager;
    private HtDispatchRoomMemberNumListener memberNumListener;
    private OnMemberKickListener kickListener;
    private OnMemberForceoutListener forceoutListener;

    public MemberPresenterImpl(Context context) {
        this.socketManager = SocketManager.getInstance();
        // Stores the passed context as given, not its application context.
        this.contextRef = new SoftReference<Context>(context);
        if (socketManager != null) {
            socketManager.on("member:forceout", this);
            socketManager.on("member:kick", this);
            socketManager.on("member:total", this);
        }
    }

    public void setHtDispatchRoomMemberNumListener(HtDispatchRoomMemberNumListener memberNumListener) {
        this.memberNumListener = memberNumListener;
    }

    public void setOnMemberKickListener(OnMemberKickListener listener) {
        this.kickListener = listener;
    }

    public void setOnMemberForceoutListener(OnMemberForceoutListener listener) {
        this.forceoutListener = listener;
    }

    @Override
    public void call(Object... args) {
        if (args == null || args.length == 0) return;

        for (int i = 0; i < args.length; i++) {
            final JSONObject data = (JSONObject) args[i];

            final String cmd = data.optString("cmd");
            final JSONObject argsObject = data.optJSONObject("args");
            // 数字key特殊处理
            if (argsObject != null || cmd.equals("member:total")) {
                ThreadUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The command is chosen inside the task, using the captured final cmd,
                        // data and argsObject.
                        if (cmd.equals("member:forceout")) {
                            memberForceOut(argsObject);
                        } else if (cmd.equals("member:kick")) {
                            kickMember(argsObject);
                        } else if (cmd.equals("member:total")) {
                            // Falls back to 1 when args is missing or can't be read as an int,
                            // e.g. {"cmd":"member:total","args":42} gives 42.
                            setMemberTotal(data.optInt("args", 1));
                        }

                    }
                });
            }
        }
    }

    /**
     * 设置直室成员统计信息
     *
     * @param memberTotal
     */
    public void setMemberTotal(int memberTotal) {
        // The count is stored on the shared room info before the listener is notified.
        if (MtConfig.roomInfoBean != null) {
            MtConfig.roomInfoBean.setMemberTotal(memberTotal);
        }

        if (memberNumListener != null) {
            ZalreRexLogger.d("HtDispatchRoomMemberNumListener.updateMemberTotal()");
            memberNumListener.updateMemberTotal(memberTotal);
        }
    }

    /**
     * 强制退出
     *
     * @param jsonObject
     */
    public void memberForceOut(JSONObject jsonObject) {
        final String xid = jsonObject.optString("xid");
        // Only an event aimed at this user's xid triggers the callback; an empty xid is ignored.
        if (!TextUtils.isEmpty(xid) && xid.equals(MtConfig.xid)) {
            if (forceoutListener != null) {
                ZalreRexLogger.d("OnMemberForceoutListener.OnMemberForceout()");
                forceoutListener.OnMemberForceout();
            }
        }
    }

    /**
     * 被踢
     *
     * @param jsonObject
     */
    public void kickMember(JSONObject jsonObject) {
        final String xid = jsonObject.optString("xid");
        // Same rule as forceout: only a non-empty xid equal to MtConfig.xid fires the kick
        // callback.
        if (!TextUtils.isEmpty(xid) && xid.equals(MtConfig.xid)) {
            if (kickListener != null) {
                ZalreRexLogger.d("OnMemberKickListener.onMemberKick()");
                kickListener.onMemberKick();
            }
        }
    }

    /**
     * 释放持有对象
     */
    public void destroy() {
        if (socketManager != null) {
            // Removes the three registrations made in the constructor.
            socketManager.off("member:forceout", this);
            socketManager.off("member:kick", this);
            socketManager.off("member:total", this);
        }
        memberNumListener = null;
        socketManager = null;
        if (contextRef != null) contextRef.clear();
        contextRef = null;
    }
}
