/*
 * Receives "broadcast" socket events and passes each parsed BroadcastEntity to the broadcast
 * listener held by ListenerManager, delivering it on the UI thread. The constructor subscribes
 * this object to the SocketManager singleton, and destroy unsubscribes it. Until destroy is
 * called, every incoming broadcast is forwarded. sendBroadcasts lets callers push a prepared list
 * through the same delivery path.
 */
package com.zalrerex.sdk.presenter.live;

import android.content.Context;

import com.zalrerex.sdk.event.HtBroadcastListener;
import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.BroadcastEntity;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.HandlerUtil;

import io.socket.emitter.Emitter;

import java.util.List;

import org.json.JSONObject;

public class BroadcastPresenterImpl implements Emitter.Listener {
    private java.lang.ref.SoftReference<Context> contextRef;
    private SocketManager socketManager;

    public BroadcastPresenterImpl(Context context) {
        contextRef = new java.lang.ref.SoftReference<>(context);
        socketManager = SocketManager.getInstance();
        if (socketManager != null) {
            socketManager.on("broadcast", this);
        }
    }

    @Override
    public void call(Object... args) {
        if (args == null || args.length == 0) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            // Each element is cast directly, so an element that is not a JSONObject throws
            // ClassCastException.
            JSONObject res = (JSONObject) args[i];
            if (res == null) {
                continue;
            }
            JSONObject data = res.optJSONObject("args");
            // An element without an "args" object ends the whole call, so later elements in the
            // same call are not processed.
            if(data == null) {
                return;
            }
            BroadcastEntity broadcast = BroadcastEntity.objectFromData(data.toString());

            sendBroadcast(broadcast);
        }
    }

    public void sendBroadcasts(List<BroadcastEntity> list) {
        for (BroadcastEntity broadcast : list) {
            // Only entries whose getAuto() is 1 are forwarded; a null list throws
            // NullPointerException.
            if (broadcast.getAuto() == 1) {
                sendBroadcast(broadcast);
            }
        }
    }

    public void sendBroadcast(final BroadcastEntity broadcast) {
        final ListenerManager listenerManager = ListenerManager.getInstance();
        // Nothing is posted when no listener is registered under key 4097 (HtSdk.setHtBroadcastListener). The
        // listener is looked up again on the UI thread, since the registration may change in
        // between.
        if (!listenerManager.isContainsListener(4097)) {
            return;
        }
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HtBroadcastListener listener = (HtBroadcastListener) listenerManager.getListener(4097);
                if (listener != null) {
                    ZalreRexLogger.d("HtBroadcastListener.receiveBroadcast()");
                    listener.receiveBroadcast(broadcast);
                }
            }
        });
    }

    /**
     * Fields are null-checked, so a second call does nothing. Runnables already posted by
     * sendBroadcast still run.
     */
    public void destroy() {
        if (socketManager != null) {
            socketManager.off("broadcast", this);
        }
        socketManager = null;
        if (contextRef != null) {
            contextRef.clear();
        }
        contextRef = null;
    }
}
