/*
 * Listens for "announce:notice" and "announce:roll" socket events, parses each payload into a
 * NoticeEntity or RollEntity and hands it to the matching listener on the UI thread. Both events
 * go through the single call method, which dispatches on the payload's "cmd" field rather than on
 * the event that fired. destroy unsubscribes both events.
 */
package com.zalrerex.sdk.presenter.live;

import com.zalrerex.sdk.event.HtDispatchNoticeListener;
import com.zalrerex.sdk.event.HtDispatchRollAnnounceListener;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.NoticeEntity;
import com.zalrerex.sdk.module.RollEntity;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.ThreadUtils;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class AnnouncePresenterImpl implements Emitter.Listener {
    private SocketManager socketManager;
    private HtDispatchNoticeListener noticeListener;
    private HtDispatchRollAnnounceListener rollAnnounceListener;

    public AnnouncePresenterImpl() {
        this.socketManager = SocketManager.getInstance();
        if (socketManager != null) {
            socketManager.on("announce:notice", this);
            socketManager.on("announce:roll", this);
        }
    }

    public void setHtDispatchRollAnnounceListener(HtDispatchRollAnnounceListener rollAnnounceListener) {
        this.rollAnnounceListener = rollAnnounceListener;
    }

    public void setHtDispatchNoticeListener(HtDispatchNoticeListener noticeListener) {
        this.noticeListener = noticeListener;
    }

    @Override
    public void call(Object... args) {
        if (args == null || args.length == 0) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            JSONObject object = (JSONObject) args[i];
            // optString returns "" when "cmd" is absent, so neither branch matches and the payload
            // is dropped on the UI thread.
            final String cmd = object.optString("cmd");
            final JSONObject argsObject = object.optJSONObject("args");

            // Payloads without "args" are skipped, and later elements are still processed.
            if(argsObject == null) {
                continue;
            }

            // The listeners are read when the runnable runs, so setting or clearing a listener
            // after the post affects delivery.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cmd.equals("announce:notice")) {
                        getNotice(argsObject);
                    } else if (cmd.equals("announce:roll")) {
                        getRollAnnounce(argsObject);
                    }
                }
            });

        }
    }

    public void getNotice(JSONObject args) {
        // The entity is parsed even when no listener is set.
        NoticeEntity entity = NoticeEntity.objectFromData(args.toString());
        if (noticeListener != null) {
            ZalreRexLogger.d("HtDispatchNoticeListener.receiveNotice()");
            noticeListener.receiveNotice(entity);
        }
    }

    public void getRollAnnounce(JSONObject args) {
        RollEntity entity = RollEntity.objectFromData(args.toString());
        if (rollAnnounceListener != null) {
            ZalreRexLogger.d("HtDispatchNoticeListener.receiveRollAnnounce()");
            rollAnnounceListener.receiveRollAnnounce(entity);
        }
    }

    /**
     * After this, no new events arrive, but runnables already posted still run.
     */
    public void destroy() {
        if (socketManager != null) {
            socketManager.off("announce:notice", this);
            socketManager.off("announce:roll", this);
        }
        rollAnnounceListener = null;
        socketManager = null;
    }
}
