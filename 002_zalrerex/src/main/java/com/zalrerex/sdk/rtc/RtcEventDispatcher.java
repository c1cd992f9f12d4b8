/*
 * Routes RTC events received as an action string plus an optional JSON body to up to four
 * listeners. dispatchEvent first decides whether the event's xid refers to the current user by
 * comparing it with MtConfig.xid. It then switches on the action, parsing the body into entity
 * objects where a listener needs one. Stopping RTC, and the current user going down or being
 * kicked, revoke draw power through revokeDrawPower. The listeners are independent fields set one
 * by one and nulled together by clearListeners. An unset listener means events of that kind are
 * dropped.
 */
package com.zalrerex.sdk.rtc;

import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.rtc.consts.DrawPowerStatus;
import com.zalrerex.sdk.rtc.consts.MediaStatus;
import com.zalrerex.sdk.rtc.entity.RtcInviteEntity;
import com.zalrerex.sdk.rtc.entity.RtcRespondInviteEntity;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;

import org.json.JSONObject;

/**
 * 该类用于对音视频事件进行分发
 */
public final class RtcEventDispatcher {
    /**
     * Any of these may be null. Each dispatch branch checks its listener before calling it.
     */
    private LifecycleListener lifecycleListener;
    private UserListener userListener;
    private MediaListener mediaListener;
    private DrawPowerListener drawPowerListener;

    public final void setLifecycleListener(LifecycleListener listener) {
        this.lifecycleListener = listener;
    }

    public final void setUserListener(UserListener listener) {
        this.userListener = listener;
    }

    public final void setMediaListener(MediaListener listener) {
        this.mediaListener = listener;
    }

    /**
     * An empty action returns at once. Unknown actions reach the empty default branch and have no
     * effect.
     */
    public final void dispatchEvent(String action, JSONObject jsonObject) {
        if (TextUtils.isEmpty(action)) return;
        // isMe is true only when the event carries a non-empty xid equal to MtConfig.xid. Without
        // a JSON body it stays false.
        boolean isMe = false;
        if (null != jsonObject) {
            // optString returns "" when xid is absent, which keeps isMe false.
            String id = jsonObject.optString("xid");
            //事件对象是否为当前用户
            isMe = !TextUtils.isEmpty(id) && MtConfig.xid.equals(id);
        }
        switch (action) {
            case "rtc:start":
                if (lifecycleListener != null)
                    lifecycleListener.onOpen();
                break;
            // Draw power is revoked before onClose, so the draw power listener hears about it
            // first.
            case "rtc:stop":
                //收回画笔权限
                revokeDrawPower();
                if (lifecycleListener != null)
                    lifecycleListener.onClose();
                break;
            case "rtc:up":
                if (null != jsonObject) {
                    // Without a JSON body, rtc:up is dropped entirely, even when a listener is
                    // set.
                    RtcUserEntity rtcUserEntity = RtcUserEntity.parseData(jsonObject.toString());
                    if (userListener != null) userListener.onUp(isMe, rtcUserEntity);
                }
                break;
            case "rtc:down":
                //如果是当前用户下台，需要把画笔权限也回收
                if (isMe) {
                    // For the current user the event ends after revoking draw power, so onDown is
                    // only ever called with isMe false.
                    revokeDrawPower();
                    return;
                }
                if (userListener != null && jsonObject != null) {
                    RtcUserEntity rtcUserEntity = RtcUserEntity.parseData(jsonObject.toString());
                    userListener.onDown(isMe, rtcUserEntity);
                }
                break;
            case "rtc:kick":
                //如果是当前用户被踢下台，需要把画笔权限也回收
                if (isMe)
                    revokeDrawPower();
                // Unlike rtc:down, a kick still reaches onKicked for the current user, with isMe
                // true.
                if (userListener != null && jsonObject != null) {
                    RtcUserEntity rtcUserEntity = RtcUserEntity.parseData(jsonObject.toString());
                    userListener.onKicked(isMe, rtcUserEntity);
                }
                break;
            case "rtc:invite":
                // parseData receives null when there is no body. The null check below skips such
                // invites.
                RtcInviteEntity rtcInvite = RtcInviteEntity.parseData(jsonObject == null ? null : jsonObject.toString());
                // Invite events are delivered only when the user listener also implements
                // InviteListener. Otherwise they are dropped, as are events without a body.
                if (userListener instanceof InviteListener && rtcInvite != null) {
                    ((InviteListener) userListener).onInvite(isMe, rtcInvite);
                }
                break;
            case "rtc:respondinvite":
                RtcRespondInviteEntity rtcRespondInvite = RtcRespondInviteEntity.parseData(jsonObject == null ? null : jsonObject.toString());
                if (userListener instanceof InviteListener && rtcRespondInvite != null) {
                    ((InviteListener) userListener).onRespondInvite(isMe, rtcRespondInvite);
                }
                break;
            case "rtc:power":
                if (null != jsonObject) {
                    // Both fields default to -1 when absent. The flag is true here, while
                    // revokeDrawPower passes false with xid -1 and DrawPowerStatus.CLOSE.
                    int xid = jsonObject.optInt("xid", -1);
                    int job = jsonObject.optInt("job", -1);
                    if (drawPowerListener != null)
                        drawPowerListener.receiveDrawPower(xid, job, true);
                }
                break;
            case "rtc:media":
                if (mediaListener != null && jsonObject != null) {
                    // A missing or unknown job matches none of the cases below, so the event is
                    // dropped.
                    int job = jsonObject.optInt("job", -1);
                    // Gives -1 when xid is absent or not numeric, while isMe compares the string
                    // form.
                    int userId = jsonObject.optInt("xid", -1);
                    int status = jsonObject.optInt("status", 0);
                    if (isMe && (status == MediaStatus.CLOSE_FOR_USER || status == MediaStatus.OPEN_FOR_USER)) {
                        //操作对象是当前用户且状态为10或11时不分发
                        return;
                    }
                    // These job values mirror the state numbers RtcController2 sends with its
                    // "media" requests.
                    switch (job) {
                        case 1:
                            mediaListener.onOpenVideo(userId, isMe, status);
                            break;
                        case 2:
                            mediaListener.onCloseVideo(userId, isMe, status);
                            break;
                        case 3:
                            mediaListener.onOpenAudio(userId, isMe, status);
                            break;
                        case 4:
                            mediaListener.onCloseAudio(userId, isMe, status);
                            break;
                    }
                }
                break;
            default:
        }
    }

    /**
     * Sends the fixed revocation triple (-1, CLOSE, false). Nothing happens if no draw power
     * listener is set.
     */
    private void revokeDrawPower() {
        //收回画笔权限
        if (drawPowerListener != null)
            drawPowerListener.receiveDrawPower(-1, DrawPowerStatus.CLOSE, false);
    }

    public final void setDrawPowerListener(DrawPowerListener drawPowerListener) {
        this.drawPowerListener = drawPowerListener;
    }

    /**
     * 清空所有监听器
     */
    public final void clearListeners() {
        // Clears all four listeners, so every later event is dropped until new listeners are set.
        drawPowerListener = null;
        lifecycleListener = null;
        userListener = null;
        mediaListener = null;
    }

    /**
     * 会议生命周期监听
     */
    public interface LifecycleListener {
        void onOpen();

        void onClose();
    }

    /**
     * 画笔权限监听
     */
    public interface DrawPowerListener {
        /**
         * The flag is true for rtc:power events and false for revocations made inside
         * dispatchEvent.
         */
        void receiveDrawPower(int xid, int status, boolean flag);
    }

    /**
     * 会议用户状态改变监听
     */
    public interface UserListener {
        void onUp(boolean isMe, RtcUserEntity rtcUserEntity);

        void onDown(boolean isMe, RtcUserEntity rtcUserEntity);

        void onKicked(boolean isMe, RtcUserEntity rtcUserEntity);
    }

    /**
     * 邀请相关信息监听
     */
    public interface InviteListener extends UserListener {
        /**
         * There is no separate setter for this interface. Invite events reach it only when the
         * object passed to setUserListener also implements InviteListener.
         */
        void onInvite(boolean isMe, RtcInviteEntity rtcInvite);

        void onRespondInvite(boolean isMe, RtcRespondInviteEntity resp);
    }

    /**
     * 音视频操作监听
     */
    public interface MediaListener {
        void onOpenVideo(int xid, boolean isMe, int status);

        void onCloseVideo(int xid, boolean isMe, int status);

        void onOpenAudio(int xid, boolean isMe, int status);

        void onCloseAudio(int xid, boolean isMe, int status);
    }
}
