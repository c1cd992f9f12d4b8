/*
 * Listens on the socket for notice and rolling announcement events, and hands each parsed entity
 * to the matching listener on the UI thread. The constructor subscribes to both events, call
 * parses each payload and posts it, and destroy unsubscribes.
 */
package com.zalrerex.sdk.presenter.live;

import com.zalrerex.sdk.event.HtDispatchNoticeListener;
import com.zalrerex.sdk.event.HtDispatchRollAnnounceListener;
import com.zalrerex.sdk.module.NoticeEntity;
import com.zalrerex.sdk.module.RollEntity;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.HandlerUtil;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class AnnouncePresenterImpl implements Emitter.Listener {
    private HtDispatchRollAnnounceListener rollAnnounceListener;
    private HtDispatchNoticeListener       noticeListener;
    private SocketManager socketManager;
    public AnnouncePresenterImpl() {
        socketManager = SocketManager.getInstance();
        if (socketManager != null) {
            socketManager.on("announce:notice", this);
            socketManager.on("announce:roll", this);
        }
    }
    public void setHtDispatchRollAnnounceListener(HtDispatchRollAnnounceListener listener) {
        this.rollAnnounceListener = listener;
    }
    public void setHtDispatchNoticeListener(HtDispatchNoticeListener listener) {
        this.noticeListener = listener;
    }
    @Override
    public void call(Object... args) {
        if (args == null || args.length == 0) {
            return;
        }
        // Each argument is cast to a JSONObject. The handler is chosen by the message's "cmd"
        // field, not by the event the message arrived on, and messages without an "args" object
        // are skipped.
        for(int i = 0 ; i < args.length ; i++){
            JSONObject message = (JSONObject)args[i];
            final String cmd = message.optString("cmd");
            final JSONObject data = message.optJSONObject("args");
            if (data == null) {
                continue;
            }
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked on the UI thread, so a listener that is set to null after the
                    // message is received but before it is handled is respected.
                    if (rollAnnounceListener == null && noticeListener == null) {
                        return;
                    }
                    if (cmd.equals("announce:notice")) {
                        getNotice(data);
                    }else if (cmd.equals("announce:roll")) {
                        getRollAnnounce(data);
                    }
                }
            });
        }
    }
    public void getNotice(JSONObject data) {
        // The JSON is handed to the entity parser as text.
        NoticeEntity noticeEntity = NoticeEntity.objectFromData(data.toString());
        if (noticeListener != null) {
            noticeListener.receiveNotice(noticeEntity);
        }
    }
    public void getRollAnnounce(JSONObject data) {
        RollEntity entity = RollEntity.objectFromData(data.toString());
        if (rollAnnounceListener != null) {
            rollAnnounceListener.receiveRollAnnounce(entity);
        }
    }
    public void destroy() {
        // Both events are unsubscribed using the same listener object that the constructor
        // registered.
        if (socketManager != null) {
            socketManager.off("announce:notice", this);
            socketManager.off("announce:roll", this);
        }
        this.rollAnnounceListener = null;
        socketManager             = null;
    }
}
